/*
 * Runs the expansion file downloader service and its alarm receiver under Robolectric, with
 * shadows in place of their n_* methods. The service test resolves the service from the merged
 * manifest, then builds and starts it. It expects the managed type the service was activated as,
 * exactly one public key request, and the service stopping itself, which the test name ties to a
 * refused licence. The receiver test finds the receiver in the manifest, sends it a broadcast and
 * checks that the intent reached the managed onReceive.
 */
package elrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

@RunWith (RobolectricTestRunner.class)
@Config (shadows = { ApkExpansionFileDownloaderServiceTest.ManagedService.class, ApkExpansionFileDownloaderServiceTest.ManagedReceiver.class })
public class ApkExpansionFileDownloaderServiceTest
{
	/** The managed peer of the service: answers with a key and salt of its own. */
	@Implements (ApkExpansionFileDownloaderService.class)
	public static class ManagedService extends ShadowService
	{
		// Counts calls so the test can expect exactly one key request per start. It is static and
		// never reset, so a second test that starts the service would see a higher count.
		static int sKeyRequests;

		@Implementation
		protected String n_getPublicKey ()
		{
			sKeyRequests++;
			return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";
		}

		@Implementation
		protected byte[] n_getSALT ()
		{
			return new byte[] { 1, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84 };
		}
	}

	/** The managed peer of the alarm receiver: keeps the intent it is handed. */
	@Implements (ApkExpansionFileDownloadAlarmReceiver.class)
	public static class ManagedReceiver extends ShadowBroadcastReceiver
	{
		static Intent sIntent;

		@Implementation
		protected void n_onReceive (Context context, Intent intent)
		{
			sIntent = intent;
		}
	}

	// The application context, whose package manager sees the service and receiver declared in the
	// manifest.
	private final Context context = RuntimeEnvironment.getApplication ();

	@Test
	public void serviceStartsFromTheManifestAsksForTheLicenceAndStopsWhenRefused ()
	{
		Intent intent = new Intent (context, ApkExpansionFileDownloaderService.class);
		ResolveInfo resolved = context.getPackageManager ().resolveService (intent, 0);
		assertEquals (ApkExpansionFileDownloaderService.class.getName (), resolved.serviceInfo.name);

		ApkExpansionFileDownloaderService service = Robolectric.buildService (ApkExpansionFileDownloaderService.class, intent).create ().startCommand (0, 1).get ();
		assertEquals ("CASIO_UI_Kit.Droid.ApkExpansionFileDownloaderService, CASIO_UI_Kit.Droid", TypeManager.find (service).managedType);
		assertEquals (1, ManagedService.sKeyRequests);
		assertTrue (shadowOf (service).isStoppedBySelf ());
	}

	@Test
	public void alarmReceiverStartsFromTheManifestAndForwards ()
	{
		Intent intent = new Intent (context, ApkExpansionFileDownloadAlarmReceiver.class);
		assertEquals (1, context.getPackageManager ().queryBroadcastReceivers (intent, 0).size ());

		context.sendBroadcast (intent);
		// A broadcast sent through the context is delivered on the main looper, so the looper is
		// idled before the recorded intent is read.
		ShadowLooper.idleMainLooper ();
		assertEquals (ApkExpansionFileDownloadAlarmReceiver.class.getName (), ManagedReceiver.sIntent.getComponent ().getClassName ());
	}
}
