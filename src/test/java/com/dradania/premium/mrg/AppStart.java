package com.dradania.premium.mrg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import airdataserver.AirDataServer;
import mono.android.Runtime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric: plays the host's part only. It asks the package manager for the
 * manifest's launcher activity, takes it to RESUMED and prints what came up. Run it with the README's
 * start command; the test suite leaves it out (its name ends in no "Test").
 */
@RunWith (RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start () throws Exception
	{
		AirDataServer airData = AirDataServer.start (new File ("stubs/airdataserver/objects"));
		System.out.println ("Air data server: https://127.0.0.1:" + airData.getPort ());
		Context context = RuntimeEnvironment.getApplication ();
		Intent launch = context.getPackageManager ().getLaunchIntentForPackage (context.getPackageName ());
		Class<? extends Activity> launcher = Class.forName (launch.getComponent ().getClassName ()).asSubclass (Activity.class);
		Activity activity = Robolectric.buildActivity (launcher, launch).setup ().get ();

		System.out.println ("Application: " + context.getApplicationContext ().getClass ().getName ());
		System.out.println ("Activity: " + activity.getClass ().getName ());
		if (activity instanceof AppCompatActivity)
			System.out.println ("State: " + ((AppCompatActivity) activity).getLifecycle ().getCurrentState ());
		System.out.println ("Peers registered with the runtime:");
		for (Runtime.Registration r : Runtime.getRegistrations ())
			System.out.println ("  " + r.managedType + " <- " + r.javaClass.getName ());
	}
}
