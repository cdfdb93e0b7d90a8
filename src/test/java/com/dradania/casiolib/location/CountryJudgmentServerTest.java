/*
 * Starts a CountryJudgmentServer that reports on a main-looper handler and asks for the country of
 * one coordinate. It polls up to 50 times at 20 ms, idling the main looper each time, until a
 * result arrives, and expects UNKNOWN. After close() a second request must add nothing within 100
 * ms and an idle.
 */
package com.dradania.casiolib.location;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CountryJudgmentServerTest {

    @Test
    public void aStartedServerReportsOnItsHandlerAndAClosedOneNothing() throws Exception {
        CountryJudgmentServer server = new CountryJudgmentServer(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()));
        List<CountryJudgmentServer.CountryType> results = new ArrayList<>();
        // start() comes before the request. The closed case below shows that a server that is not
        // running reports nothing.
        server.start();
        server.requestCountryType(35.0, 139.0, results::add);
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            TimeUnit.MILLISECONDS.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Robolectric's geocoder knows no address, so the country cannot be told.
        assertEquals(List.of(CountryJudgmentServer.CountryType.UNKNOWN), results);

        server.close();
        server.requestCountryType(35.0, 139.0, results::add);
        TimeUnit.MILLISECONDS.sleep(100);
        ShadowLooper.idleMainLooper();
        // Still one result: the request after close() never called back.
        assertEquals(1, results.size());
    }
}
