package com.dradania.premium.mrg;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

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
		// Asset folder of the preset air data (DST rules, cities, leap seconds).
		config.mAirDataDirPath = "airdata";
		// The geoid grid is read as a file: the asset is copied to the app's files once.
		File egmFile = new File (getFilesDir (), "egm30.grd");
		if (!egmFile.exists ()) {
			try (InputStream input = getAssets ().open ("egm30.grd")) {
				Files.copy (input, egmFile.toPath ());
			} catch (IOException e) {
				egmFile.delete ();
			}
		}
		if (egmFile.exists ())
			config.mEgmFile = egmFile;
		config.mWatchDataOutputDirName = "watchdata";
		config.mConfigParameterVersionFilePath = "config_parameter_version.txt";
		config.mConfigParameterDataFilePath = "config_parameter_data.txt";
		CasioLib.initialize (this, config);
	}
}
