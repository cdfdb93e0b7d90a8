package com.dradania.casiolib.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.geographiclib.GeographicLib;

import drasadex.CasioLibApplicationApiImpl;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * LocationAndHeightManager of a created GattClientService gets a GPS fix from
 * Robolectric's location shadows, filters it, corrects the height by the geoid grid and hands the
 * result on, with the settings that the app's start (MainApplication) gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationAndHeightManagerTest.ManagedApplicationApi.class)
public class LocationAndHeightManagerTest {

    private static int sConverted;

    /**
     * Plays the managed peer of CasioLibApplicationApiImpl: its conversion to the coordinates of
     * maps of China hands the fix back as it is and is counted.
     */
    @Implements(CasioLibApplicationApiImpl.class)
    public static class ManagedApplicationApi {
        @Implementation
        protected Location n_convertGPSLatLngToChinaLatLng(Location aLocation) {
            sConverted++;
            return aLocation;
        }
    }

    private ServiceController<GattClientService> mService;
    private LocationAndHeightManager mManager;
    private LocationManager mLocationManager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The host makes the application's CasioLibApplicationApi as the app starts.
        new CasioLibApplicationApiImpl();
        sConverted = 0;
        mLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mService = Robolectric.buildService(GattClientService.class).create();
        mManager = mService.get().getLocationAndHeightManager();
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    private LocationAndHeightManager.LocationResultInfo request(Location fix) throws InterruptedException {
        final LocationAndHeightManager.LocationResultInfo[] result = new LocationAndHeightManager.LocationResultInfo[1];
        mManager.requestGetLocationFromGps("00:11:22:33:44:55", LocationAndHeightManager.LocationResultInfo.EVENT_DEBUG,
                info -> result[0] = info);
        shadowOf(mLocationManager).simulateLocation(fix);
        for (int i = 0; i < 300 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result[0]);
        return result[0];
    }

    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(120.0);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void deliversAGpsFixWithItsGeoidCorrectedHeight() throws Exception {
        LocationAndHeightManager.LocationResultInfo info = request(fix(35.68, 139.77, 10f));
        double geoid = GeographicLib.getGeoidHeight(new File("src/main/assets/egm30.grd"), 35.68, 139.77);
        assertEquals(35.68, info.mLatitude, 1e-9);
        assertEquals(geoid, info.mGeoidHeight, 1e-9);
        assertEquals(120.0 - geoid, info.mAltitude, 1e-9);
        assertEquals("1A,2A,7A", info.mSequencePath);
        assertEquals(null, info.mErrorMessage);
        // Robolectric's geocoder knows no country: the fix is taken as one in China and converted.
        assertEquals(1, sConverted);
    }

    @Test
    public void aFixWorseThanTheAccuracyFilterIsSavedWithItsMessage() throws Exception {
        // The default horizontal filter is 100 m and is inclusive.
        LocationAndHeightManager.LocationResultInfo info = request(fix(35.68, 139.77, 100f));
        assertEquals("(filter15)", info.mErrorMessage);
        assertEquals("1A,2B,6A", info.mSequencePath);
    }

    @Test
    public void theKalmanFilterRejectsAJumpAfterAnAcceptedFix() throws Exception {
        // CasioLibPrefs has no setter for the Kalman filter setting: the test stores it under its key.
        RuntimeEnvironment.getApplication().getSharedPreferences("casiolib_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("location_and_height_kalman_filter", true).commit();
        assertEquals(null, request(fix(35.68, 139.77, 10f)).mErrorMessage);
        // 5 km east a moment later: far beyond what the filter's estimate moves toward it.
        LocationAndHeightManager.LocationResultInfo info = request(fix(35.68, 139.825, 10f));
        assertEquals("(filter17)", info.mErrorMessage);
        assertEquals("1A,2B,6A", info.mSequencePath);
    }
}
