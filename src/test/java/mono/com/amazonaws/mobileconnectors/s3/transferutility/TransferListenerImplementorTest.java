/*
 * Checks that the S3 transfer listener peer is registered under its managed type name and records
 * that type when constructed. It also checks that state, progress and error callbacks are
 * forwarded, in order, to the matching n_* methods, whose shadow writes each call as one entry of
 * a shared list.
 */
package mono.com.amazonaws.mobileconnectors.s3.transferutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.util.ArrayList;
import java.util.List;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith (RobolectricTestRunner.class)
@Config (shadows = TransferListenerImplementorTest.ManagedListener.class)
public class TransferListenerImplementorTest
{
	private static final String MANAGED_TYPE = "Com.Amazonaws.Mobileconnectors.S3.Transferutility.ITransferListenerImplementor, BindingLibrary.Droid";

	/** The managed peer: writes down each call it is handed. */
	@Implements (TransferListenerImplementor.class)
	public static class ManagedListener
	{
		// Holds one entry per call, made of the id followed by the state, current/total bytes or
		// exception message, so the whole sequence can be compared as one string.
		static final List<String> sCalls = new ArrayList<> ();

		@Implementation
		protected void n_onStateChanged (int id, TransferState state)
		{
			sCalls.add (id + " " + state);
		}

		@Implementation
		protected void n_onProgressChanged (int id, long current, long total)
		{
			sCalls.add (id + " " + current + "/" + total);
		}

		@Implementation
		protected void n_onError (int id, Exception e)
		{
			sCalls.add (id + " " + e.getMessage ());
		}
	}

	@Test
	public void registersActivatesAndForwardsEachCallback ()
	{
		TransferListenerImplementor listener = new TransferListenerImplementor ();
		assertSame (TransferListenerImplementor.class, Runtime.find (MANAGED_TYPE).javaClass);
		assertEquals (MANAGED_TYPE, TypeManager.find (listener).managedType);

		listener.onStateChanged (3, TransferState.IN_PROGRESS);
		listener.onProgressChanged (3, 512, 1024);
		listener.onError (3, new java.io.IOException ("timed out"));
		// This state comes from a lookup by name and is expected to print as FAILED in the last
		// entry.
		listener.onStateChanged (3, TransferState.getState ("FAILED"));
		// For example, onProgressChanged(3, 512, 1024) becomes the entry "3 512/1024".
		assertEquals ("[3 IN_PROGRESS, 3 512/1024, 3 timed out, 3 FAILED]", ManagedListener.sCalls.toString ());
	}
}
