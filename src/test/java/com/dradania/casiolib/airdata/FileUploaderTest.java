package com.dradania.casiolib.airdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftData;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import airdataserver.AirDataServer;

@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {

    private static final String SERVED = "stubs/airdataserver/objects/airdata-prod-example/";

    private static void pair(String name, int address) {
        WatchInfo watch = new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                String.format("00:11:22:33:44:%02X", address)), "CASIO " + name);
        CasioLib.getInstance().getDBHelper().insertOrUpdatePairedWatchInfo(watch);
    }

    /** The version is the server's 2, read from the download, its setting is enabled and its data is the served file. */
    private static void assertDownloaded(AirDataVersion version, AirDataSetting setting, AirDataBinary data, String key)
            throws Exception {
        assertEquals(2, version.getAppVersion());
        assertFalse(version.isUsePreset());
        assertTrue(setting.isEnable());
        assertArrayEquals(Files.readAllBytes(Paths.get(SERVED + key)), data.getData());
    }

    /**
     * For the paired watches the check downloads each kind of device air data that the server holds
     * newer than the app, and the loaders of the air data sequence then read the new version, its
     * setting and the data file that the setting names.
     */
    @Test
    public void uploadFetchesTheNewerAirDataOfThePairedModels() throws Exception {
        AirDataServer.start(new File("stubs/airdataserver/objects"));
        Application app = RuntimeEnvironment.getApplication();
        String[] names = {"GB-6900A", "MRG-B1000", "GBD-H1000", "GBD-100", "MRG-B2000", "ECB-10"};
        for (int i = 0; i < names.length; i++) {
            pair(names[i], i);
        }
        // The protect version 1 folder of MRG-B2000's watch software, as the app's assets hold it
        // (Robolectric's asset listing does not give folder names).
        assertTrue(new File(app.getFilesDir(), "airdata/watchsoft/5624-01").mkdirs());
        final FileUploader.Result[] result = new FileUploader.Result[1];
        FileUploader.uploadAsync(app, EnumSet.allOf(AirData.Type.class), (r, dstUpdated) -> result[0] = r);
        long end = System.currentTimeMillis() + 120000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(FileUploader.Result.SUCCESS_UPDATE, result[0]);

        DeviceType mrg = DeviceType.MRG_B1000;
        assertDownloaded(DstIdVersion.load(app, mrg), DstIdSetting.load(app, false, mrg), DstIdData.load(app, mrg),
                "dstinfo/dstid-5501/DS5501-data.bin");
        assertFalse(DstIdSetting.load(app, false, DeviceType.GSHOCK_TYPE_A_3KEY).isEnable());

        DeviceType gbd = DeviceType.GBD_H1000;
        MapVersion map = MapVersion.load(app, gbd);
        assertEquals(2, map.getMapVersion());
        assertEquals(2, map.getTzDstTblVersion());
        MapSetting mapSetting = MapSetting.load(app, map.isUsePreset(), gbd);
        assertEquals(700, mapSetting.getDataLength());
        assertArrayEquals(Files.readAllBytes(Paths.get(SERVED + "gpsmapdata/map2x-3475/MA2X3475-data.bin")),
                MapData.load(app, false, gbd, mapSetting.getFileName()).getData());
        SonyFirmSetting sony = SonyFirmSetting.load(app, false, gbd);
        assertDownloaded(SonyFirmVersion.load(app, gbd), sony, SonyFirmData.load(app, false, gbd, sony.getFileNameArea1()),
                "gpsfirmware/5603f-sonyfirm-03/SF03-area1.bin");
        CasioFirmSetting casio = CasioFirmSetting.load(app, false, gbd);
        assertDownloaded(CasioFirmVersion.load(app, gbd), casio, CasioFirmData.load(app, false, gbd, casio.getFileName()),
                "gpsfirmware/5603f-casiofirm-03/CF03-data.bin");
        BleFirmSetting gbdBle = BleFirmSetting.load(app, false, gbd);
        assertDownloaded(BleFirmVersion.load(app, gbd), gbdBle, BleFirmData.load(app, false, gbd, gbdBle.getFileName()),
                "blefirmware/da14531-03-3475/DA03-data.bin");
        assertFalse(SotbWatchSoftSetting.load(app, false, gbd).isEnable());

        DeviceType gbd100 = DeviceType.GBD_100;
        SotbWatchSoftSetting sotb = SotbWatchSoftSetting.load(app, false, gbd100);
        assertDownloaded(SotbWatchSoftVersion.load(app, gbd100), sotb,
                SotbWatchSoftData.load(app, false, gbd100, sotb.getFileNameArea0()), "sotbwatchsoft/3481/SB3481-area0.bin");

        DeviceType mrg2 = DeviceType.MRG_B2000;
        WatchSoftSetting soft = WatchSoftSetting.load(app, false, mrg2, 1);
        assertDownloaded(WatchSoftVersion.load(app, mrg2, 1), soft, WatchSoftData.load(app, false, mrg2, soft.getFileName(), 1),
                "watchsoft/5624-01/AR5624-01-data.bin");
        for (DeviceType type : new DeviceType[] {DeviceType.ECB_10, mrg2}) {
            BleFirmSetting ble = BleFirmSetting.load(app, false, type);
            assertFalse(ble.isWriteBeforeWatchSoft());
            assertDownloaded(BleFirmVersion.load(app, type), ble, BleFirmData.load(app, false, type, ble.getFileName()),
                    "blefirmware/da14531-03/DA03-data.bin");
        }
    }
}
