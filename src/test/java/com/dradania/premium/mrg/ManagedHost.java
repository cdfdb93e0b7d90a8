package com.dradania.premium.mrg;

import android.os.Bundle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Plays the host's part for the app's Java peers under Robolectric: the managed (C#) half of the app is
 * not in this repository, and each managed override of an activity callback calls its base, so these
 * shadows take a peer's native n_* forward and call the Java base class's method, as the managed peer
 * would. Listed in robolectric.properties.
 */
public final class ManagedHost
{
	private ManagedHost ()
	{
	}

	/** Calls the method of the peer's base class, skipping the peer's own override. */
	static void callBase (Object peer, String name, Class<?>[] types, Object... args)
	{
		Class<?> own = peer.getClass ();
		try {
			MethodHandles.privateLookupIn (own, MethodHandles.lookup ())
					.findSpecial (own.getSuperclass (), name, MethodType.methodType (void.class, types), own)
					.bindTo (peer)
					.invokeWithArguments (args);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new IllegalStateException (t);
		}
	}

	private static final Class<?>[] NONE = {};

	/** The managed peer of "MRG.Droid.SplashActivity". */
	@Implements (SplashActivity.class)
	public static class SplashActivityPeer extends ShadowActivity
	{
		@RealObject
		private SplashActivity mActivity;

		@Implementation
		protected void n_onResume ()
		{
			callBase (mActivity, "onResume", NONE);
		}

		@Implementation
		protected void n_onPause ()
		{
			callBase (mActivity, "onPause", NONE);
		}
	}

	/** The managed peer of "MRG.Droid.MainActivity". */
	@Implements (MainActivity.class)
	public static class MainActivityPeer extends ShadowActivity
	{
		@RealObject
		private MainActivity mActivity;

		@Implementation
		protected void n_onCreate (Bundle savedInstanceState)
		{
			callBase (mActivity, "onCreate", new Class<?>[] { Bundle.class }, savedInstanceState);
		}

		@Implementation
		protected void n_onStart ()
		{
			callBase (mActivity, "onStart", NONE);
		}

		@Implementation
		protected void n_onResume ()
		{
			callBase (mActivity, "onResume", NONE);
		}

		@Implementation
		protected void n_onDestroy ()
		{
			callBase (mActivity, "onDestroy", NONE);
		}
	}

	private static final Map<Class<?>, Intent> sReceived = new HashMap<> ();

	/** The last intent that the managed peer of the given receiver class was handed, or null. */
	static synchronized Intent lastReceived (Class<? extends BroadcastReceiver> receiver)
	{
		return sReceived.get (receiver);
	}

	/** The managed peer of "MRG.Droid.DataTransferNotificationStartBroadcastReceiver". */
	@Implements (DataTransferNotificationStartBroadcastReceiver.class)
	public static class StartReceiverPeer extends ShadowBroadcastReceiver
	{
		@Implementation
		protected void n_onReceive (Context context, Intent intent)
		{
			synchronized (ManagedHost.class) {
				sReceived.put (DataTransferNotificationStartBroadcastReceiver.class, intent);
			}
		}
	}
}
