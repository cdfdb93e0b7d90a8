/*
 * Serves objects from the stubs directory on a local server and downloads one of them through the
 * transfer utility that AWSS3Util builds. A listener writes the transfer state into a one-element
 * array, and the test pumps the main looper until the state is final or 30 seconds pass, then
 * checks the file's content.
 */
package com.dradania.casiolib.airdata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import airdataserver.AirDataServer;

@RunWith(RobolectricTestRunner.class)
public class AWSS3UtilTest {

    /** The S3 client that AWSS3Util sets up (Cognito credentials, region) reaches the server that the SDK's region setting names. */
    @Test
    public void transferUtilityDownloadsAnAirDataObject() throws Exception {
        AirDataServer.start(new File("stubs/airdataserver/objects"));
        Context context = RuntimeEnvironment.getApplication();
        File output = new File(context.getCacheDir(), "dst_version.txt");
        // An array, so the anonymous listener can write the state back to the test.
        final TransferState[] state = new TransferState[1];
        AWSS3Util.getTransferUtility(context).download("airdata-prod-example", "dstinfo/dstrule/dst_version.txt", output,
                new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState newState) {
                        state[0] = newState;
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        // Any error counts as FAILED, which ends the wait loop at once.
                        state[0] = TransferState.FAILED;
                    }
                });
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && state[0] != TransferState.COMPLETED && state[0] != TransferState.FAILED) {
            // Listener calls arrive through the main looper, so it must be idled; the sleep gives
            // the transfer thread time to move.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A timeout leaves the state null or in progress, which fails here.
        assertEquals(TransferState.COMPLETED, state[0]);
        assertEquals("version=2\n", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
    }
}
