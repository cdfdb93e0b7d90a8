/*
 * Boots the app under Robolectric and checks what its Application start leaves in the CasioLib
 * singleton. The config must hold the top activity class and the app name resource. The database
 * helper must round-trip an app control record by name. The activity lifecycle callbacks must
 * track whether an activity is in the foreground.
 */
package com.dradania.premium.mrg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dradania.casiolib.application.AppControlInfo;
import com.dradania.casiolib.application.CasioLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith (RobolectricTestRunner.class)
public class MainApplicationTest
{
	@Test
	public void startSetsUpCasioLibWhoseConfigAndDatabaseServeTheApp ()
	{
		assertSame (MainApplication.class, RuntimeEnvironment.getApplication ().getClass ());
		CasioLib lib = CasioLib.getInstance ();
		assertSame (MainActivity.class, lib.getConfig ().mTopClass);
		assertEquals ("MRG", RuntimeEnvironment.getApplication ().getString (lib.getConfig ().mNameOfApplicationResId));

		AppControlInfo info = new AppControlInfo ();
		info.setAppName ("music");
		info.setPackageName ("com.example.player");
		info.setOwner (1);
		// The insert is expected to return true, and the lookup below finds the row by the app
		// name "music", not by the package name.
		assertTrue (lib.getDBHelper ().insertOrUpdateAppControlInfo (info));
		assertEquals ("com.example.player", lib.getDBHelper ().getAppControlInfo ("music").getPackageName ());

		// The library follows the app's activities through the callbacks the start registered.
		assertFalse (lib.getActivityLifecycleCallbacks ().isApplicationInForeground ());
		ActivityController<SplashActivity> controller = Robolectric.buildActivity (SplashActivity.class).setup ();
		assertTrue (lib.getActivityLifecycleCallbacks ().isApplicationInForeground ());
		// The foreground flag is checked only after the activity has been both paused and stopped.
		controller.pause ().stop ();
		assertFalse (lib.getActivityLifecycleCallbacks ().isApplicationInForeground ());
	}
}
