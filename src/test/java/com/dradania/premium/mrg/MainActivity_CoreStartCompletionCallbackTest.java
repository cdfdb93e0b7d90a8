/*
 * Checks that the Adobe start callback peer is registered under its managed type name and that
 * constructing it records that type for activation. It also checks that each value passed to call
 * reaches n_call, which the shadow below replaces by keeping the last value it is handed.
 */
package com.dradania.premium.mrg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.adobe.marketing.mobile.AdobeCallback;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith (RobolectricTestRunner.class)
@Config (shadows = MainActivity_CoreStartCompletionCallbackTest.ManagedCallback.class)
public class MainActivity_CoreStartCompletionCallbackTest
{
	private static final String MANAGED_TYPE = "MRG.Droid.MainActivity+CoreStartCompletionCallback, MRG.Droid";

	/** The managed peer: keeps the value it is handed. */
	@Implements (MainActivity_CoreStartCompletionCallback.class)
	public static class ManagedCallback
	{
		// Starts as a non-null marker, so the later null assertion proves that call(null) really
		// reached the shadow rather than leaving the field untouched.
		static Object sValue = "none";

		@Implementation
		protected void n_call (Object value)
		{
			sValue = value;
		}
	}

	@Test
	public void registersActivatesAndForwardsTheAdobeResult ()
	{
		@SuppressWarnings ("unchecked")
		AdobeCallback<Object> callback = new MainActivity_CoreStartCompletionCallback ();
		assertSame (MainActivity_CoreStartCompletionCallback.class, Runtime.find (MANAGED_TYPE).javaClass);
		assertEquals (MANAGED_TYPE, TypeManager.find (callback).managedType);

		callback.call (null);
		assertEquals (null, ManagedCallback.sValue);
		callback.call (Boolean.TRUE);
		assertSame (Boolean.TRUE, ManagedCallback.sValue);
	}
}
