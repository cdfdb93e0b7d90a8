/*
 * Checks that the AMap location listener peer is registered under its managed type name and
 * records that type when constructed. It also checks that the listener hands the very AMapLocation
 * object it receives to n_onLocationChanged, whose shadow keeps it.
 */
package mono.com.amap.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amap.api.location.AMapLocation;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith (RobolectricTestRunner.class)
@Config (shadows = AMapLocationListenerImplementorTest.ManagedListener.class)
public class AMapLocationListenerImplementorTest
{
	private static final String MANAGED_TYPE = "Com.Amap.Api.Location.IAMapLocationListenerImplementor, CASIO_UI_Kit_BindingLib.Droid";

	/** The managed peer: keeps the location it is handed. */
	@Implements (AMapLocationListenerImplementor.class)
	public static class ManagedListener
	{
		// Static, so it would still hold a location from an earlier test in the same run; this
		// class has only one test.
		static AMapLocation sLocation;

		@Implementation
		protected void n_onLocationChanged (AMapLocation location)
		{
			sLocation = location;
		}
	}

	@Test
	public void registersActivatesAndForwardsTheLocation ()
	{
		AMapLocationListenerImplementor listener = new AMapLocationListenerImplementor ();
		Runtime.Registration registration = Runtime.find (MANAGED_TYPE);
		assertSame (AMapLocationListenerImplementor.class, registration.javaClass);
		// Only the start of the entry is compared: the entry goes on past the colon after the
		// descriptor, and that rest is not checked.
		assertTrue (registration.methods.startsWith ("n_onLocationChanged:(Lcom/amap/api/location/AMapLocation;)V:"));
		assertEquals (MANAGED_TYPE, TypeManager.find (listener).managedType);

		AMapLocation location = new AMapLocation ("gps");
		location.setLatitude (35.68);
		listener.onLocationChanged (location);
		// assertSame checks identity, so the location must arrive as the same object, not as a
		// copy or a rebuilt one.
		assertSame (location, ManagedListener.sLocation);
	}
}
