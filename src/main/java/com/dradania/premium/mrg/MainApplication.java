package com.dradania.premium.mrg;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;

/**
 * The app's Application: sets up the watch library (CasioLib) once, before any activity, service
 * or receiver of the app runs.
 */
public class MainApplication
	extends android.app.Application
{
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		CasioLibConfig config = new CasioLibConfig ();
		config.mTopClass = MainActivity.class;
		config.mNameOfApplicationResId = R.string.app_name;
		CasioLib.initialize (this, config);
	}
}
