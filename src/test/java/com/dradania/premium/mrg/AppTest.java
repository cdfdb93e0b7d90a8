/*
 * Checks the app's Android entry points under Robolectric. The launcher intent resolves to
 * SplashActivity, which reaches RESUMED, has a runtime registration that lists its onResume and
 * onPause handlers, is bound to a managed type and drops to STARTED on pause. MainActivity is
 * taken through its whole lifecycle, with a permission result and an activity result in between. A
 * broadcast to the manifest receiver is checked to resolve and to reach ManagedHost.
 */
package com.dradania.premium.mrg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.lifecycle.Lifecycle;

import java.util.List;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith (RobolectricTestRunner.class)
public class AppTest
{
	@Test
	public void launcherIsSplashActivityWhichRegistersAndResumes ()
	{
		Context context = RuntimeEnvironment.getApplication ();
		Intent launch = context.getPackageManager ().getLaunchIntentForPackage (context.getPackageName ());
		// The launch intent comes from the manifest's launcher entry, so this ties SplashActivity
		// to that entry.
		assertEquals (SplashActivity.class.getName (), launch.getComponent ().getClassName ());

		// The launch intent is handed to the activity, and setup runs create, start and resume in
		// turn.
		ActivityController<SplashActivity> controller = Robolectric.buildActivity (SplashActivity.class, launch).setup ();
		SplashActivity activity = controller.get ();
		assertEquals (Lifecycle.State.RESUMED, activity.getLifecycle ().getCurrentState ());

		// The registration is looked up by managed type name. Each method entry joins the Java
		// method name, its JNI signature and the handler getter with colons.
		Runtime.Registration registration = Runtime.find ("MRG.Droid.SplashActivity, MRG.Droid");
		assertSame (SplashActivity.class, registration.javaClass);
		assertTrue (registration.methods.contains ("n_onResume:()V:GetOnResumeHandler"));
		assertTrue (registration.methods.contains ("n_onPause:()V:GetOnPauseHandler"));
		// TypeManager.find maps the live instance back to the same managed type name that the
		// registration uses.
		assertEquals ("MRG.Droid.SplashActivity, MRG.Droid", TypeManager.find (activity).managedType);

		controller.pause ();
		assertEquals (Lifecycle.State.STARTED, activity.getLifecycle ().getCurrentState ());
	}

	@Test
	public void mainActivityLivesThroughItsLifecycleAndForwardsResults ()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity (MainActivity.class).create ().start ().resume ();
		MainActivity activity = controller.get ();
		assertEquals (Lifecycle.State.RESUMED, activity.getLifecycle ().getCurrentState ());
		TypeManager.Activation activation = TypeManager.find (activity);
		assertEquals ("MRG.Droid.MainActivity, MRG.Droid", activation.managedType);
		assertEquals ("", activation.signature);

		// Grant result 0 is PackageManager.PERMISSION_GRANTED; both result calls only need to
		// return without throwing before teardown.
		activity.onRequestPermissionsResult (1, new String[] { "android.permission.BLUETOOTH_CONNECT" }, new int[] { 0 });
		activity.onActivityResult (2, Activity.RESULT_OK, new Intent ());
		// Pause, stop and destroy run in that order and end in DESTROYED.
		controller.pause ().stop ().destroy ();
		assertEquals (Lifecycle.State.DESTROYED, activity.getLifecycle ().getCurrentState ());
	}

	@Test
	public void startBroadcastReachesTheManifestReceiver ()
	{
		Context context = RuntimeEnvironment.getApplication ();
		// An explicit component lets only that manifest receiver match, so exactly one resolved
		// entry is expected.
		Intent intent = new Intent ().setComponent (new ComponentName (context, DataTransferNotificationStartBroadcastReceiver.class));
		List<ResolveInfo> receivers = context.getPackageManager ().queryBroadcastReceivers (intent, 0);
		assertEquals (1, receivers.size ());
		assertEquals (DataTransferNotificationStartBroadcastReceiver.class.getName (), receivers.get (0).activityInfo.name);

		context.sendBroadcast (intent);
		// Broadcast delivery is posted to the main looper, so the looper is idled before
		// ManagedHost is asked what the receiver last got.
		org.robolectric.shadows.ShadowLooper.idleMainLooper ();
		assertNotNull (ManagedHost.lastReceived (DataTransferNotificationStartBroadcastReceiver.class));
	}
}
