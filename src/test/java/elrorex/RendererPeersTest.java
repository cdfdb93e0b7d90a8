/*
 * Checks two peers under Robolectric: the world-time map renderer, a view that is also the map's
 * gesture listener, and the stopwatch scroll listener. Each test looks up the registration by
 * managed type name and checks the activation data TypeManager recorded for the new instance. It
 * then calls the Java callbacks and expects each argument, in call order, in one shared list that
 * is filled by the shadows replacing the n_* methods.
 */
package elrorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dradania.casiomap.CityInfo;
import com.dradania.casiomap.WorldMapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * A renderer and a listener peer register with the runtime, activate their managed peers and hand
 * their callbacks on; the shadows below play the managed peers and record what reaches them.
 */
@RunWith (RobolectricTestRunner.class)
@Config (shadows = { RendererPeersTest.MapRendererPeer.class, RendererPeersTest.ScrolledListenerPeer.class })
public class RendererPeersTest
{
	// Shared by both tests and both shadows. Each test clears it before calling, so only its own
	// calls are compared, and the order of entries is the order of the calls.
	private static final List<Object> sForwarded = new ArrayList<> ();

	/** The managed peer of "CASIO_UI_Kit.Droid.CasioWorldtimeMapViewRenderer". */
	@Implements (CasioWorldtimeMapViewRenderer.class)
	public static class MapRendererPeer extends ShadowViewGroup
	{
		@Implementation
		protected void n_onTapped (CityInfo city)
		{
			sForwarded.add (city);
		}

		@Implementation
		protected void n_onDragged (WorldMapView.GestureEventStatus status)
		{
			sForwarded.add (status);
		}
	}

	/** The managed peer of "CASIO_UI_Kit.Droid.CasioStopwatchGraphViewRenderer+OnStopwatchScrolledListener". */
	@Implements (CasioStopwatchGraphViewRenderer_OnStopwatchScrolledListener.class)
	public static class ScrolledListenerPeer
	{
		@Implementation
		protected void n_onListScrolled (boolean visible)
		{
			sForwarded.add (visible);
		}
	}

	@Test
	public void mapRendererRegistersAndForwardsTheMapsGestures ()
	{
		Context context = RuntimeEnvironment.getApplication ();
		CasioWorldtimeMapViewRenderer renderer = new CasioWorldtimeMapViewRenderer (context);
		Runtime.Registration registration = Runtime.find ("CASIO_UI_Kit.Droid.CasioWorldtimeMapViewRenderer, CASIO_UI_Kit.Droid");
		assertSame (CasioWorldtimeMapViewRenderer.class, registration.javaClass);
		// The registration's method list holds entries of a name and a JNI descriptor. This one is
		// n_onTapped, taking a CityInfo and returning void.
		assertTrue (registration.methods.contains ("n_onTapped:(Lcom/dradania/casiomap/CityInfo;)V"));
		// The renderer was built with the context alone, so the recorded activation arguments are
		// just that one context.
		assertArrayEquals (new Object[] { context }, TypeManager.find (renderer).arguments);

		sForwarded.clear ();
		WorldMapView.OnMapGestureEventListener listener = renderer;
		CityInfo city = new CityInfo (1, "TOKYO".getBytes (), 540, new CityInfo.LatLng (35.68, 139.69), 0);
		listener.onTapped (city);
		listener.onDragged (WorldMapView.GestureEventStatus.End);
		assertEquals (Arrays.asList (city, WorldMapView.GestureEventStatus.End), sForwarded);
	}

	@Test
	public void scrolledListenerRegistersAndForwards ()
	{
		CasioStopwatchGraphViewRenderer_OnStopwatchScrolledListener listener = new CasioStopwatchGraphViewRenderer_OnStopwatchScrolledListener ();
		assertSame (CasioStopwatchGraphViewRenderer_OnStopwatchScrolledListener.class,
				Runtime.find ("CASIO_UI_Kit.Droid.CasioStopwatchGraphViewRenderer+OnStopwatchScrolledListener, CASIO_UI_Kit.Droid").javaClass);
		// The listener is built with its no-argument constructor, and the test expects an empty
		// constructor signature for its activation.
		assertEquals ("", TypeManager.find (listener).signature);

		sForwarded.clear ();
		listener.onListScrolled (false);
		assertEquals (Arrays.asList (false), sForwarded);
	}
}
