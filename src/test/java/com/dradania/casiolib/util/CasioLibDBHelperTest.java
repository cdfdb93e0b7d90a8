/*
 * Each test takes the database helper from the CasioLib singleton and checks that what is stored
 * comes back field for field. The areas covered are: pieces of a cut-off transfer kept per module
 * id; app control names owned per package; received watch data linked to a second record; paired
 * watches with their cached values, kept in the history after unpairing; a WatchInfo's own
 * connection history; and connection logs that expire by collect time.
 */
package com.dradania.casiolib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.util.SparseLongArray;

import com.dradania.casiolib.analytics.WatchConnectionCollectLogInfo;
import com.dradania.casiolib.application.AppControlInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CasioLibDBHelperTest {

    /**
     * Builds one stored piece. The module id groups the pieces, and type, number and data are read
     * back unchanged.
     */
    private static CasioLibDBHelper.WatchDataForInterruptionInfo piece(String moduleId, int type, int num, byte[] data) {
        CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
        info.mModuleId = moduleId;
        info.mDataType = type;
        info.mDataNum = num;
        info.mData = data;
        return info;
    }

    @Test
    public void keepsPiecesOfACutOffTransferPerWatchUntilDeleted() {
        CasioLibDBHelper db = CasioLib.getInstance().getDBHelper();
        db.insertWatchDataForInterruptionInfo(piece("M1", 1, 0, new byte[]{1, 2}));
        db.insertWatchDataForInterruptionInfo(piece("M1", 2, 0, new byte[]{3}));
        // A piece under another module id shows that lookups and deletes keep to one module.
        db.insertWatchDataForInterruptionInfo(piece("M2", 1, 0, new byte[]{9}));

        List<CasioLibDBHelper.WatchDataForInterruptionInfo> list = db.getWatchDataForInterruptionInfoList("M1");
        assertEquals(2, list.size());
        // The pieces come back in the order they were inserted.
        assertEquals(1, list.get(0).mDataType);
        assertArrayEquals(new byte[]{1, 2}, list.get(0).mData);
        assertArrayEquals(new byte[]{3}, list.get(1).mData);

        // Deleting by M1 leaves M2's piece in place.
        db.deleteWatchDataForInterruptionInfo("M1");
        assertTrue(db.getWatchDataForInterruptionInfoList("M1").isEmpty());
        assertEquals(1, db.getWatchDataForInterruptionInfoList("M2").size());
    }

    @Test
    public void aControlNameHeldByAnotherPackageIsRefusedAndDeleteDBDataEmptiesAll() {
        CasioLibDBHelper db = CasioLib.getInstance().getDBHelper();
        AppControlInfo first = new AppControlInfo();
        first.setAppName("music");
        first.setPackageName("com.example.a");
        assertTrue(db.insertOrUpdateAppControlInfo(first));

        AppControlInfo other = new AppControlInfo();
        other.setAppName("music");
        other.setPackageName("com.example.b");
        // The same app name from another package is refused and returns false.
        assertFalse(db.insertOrUpdateAppControlInfo(other));
        first.setOwner(1);
        // The package that already holds the name can update its own row, here changing the owner
        // to 1.
        assertTrue(db.insertOrUpdateAppControlInfo(first));
        assertEquals(1, db.getAppControlInfo("music").getOwner());

        // deleteDBData goes through CasioLib, and it empties the app control table as well.
        CasioLib.getInstance().deleteDBData();
        assertNull(db.getAppControlInfo("music"));
    }

    @Test
    public void storesAChainOfReceivedWatchDataAndReadsItBack() {
        CasioLibDBHelper db = CasioLib.getInstance().getDBHelper();
        CasioLibDBHelper.ReceivedWatchDataInfo first = new CasioLibDBHelper.ReceivedWatchDataInfo();
        first.mDeviceAddress = "AA";
        first.mDataType = WatchDataManager.WatchDataType.EXERCISE;
        first.mData = new byte[]{1};
        first.mLinkedDataInfo = new CasioLibDBHelper.ReceivedWatchDataInfo();
        first.mLinkedDataInfo.mDeviceAddress = "AA";
        first.mLinkedDataInfo.mData = new byte[]{2, 3};
        // The lookup below uses first.mDataNo, so this insert is expected to fill it in.
        db.insertReceivedWatchDataInfo(first);

        CasioLibDBHelper.ReceivedWatchDataInfo read = db.getReceivedWatchDataInfo(first.mDataNo);
        assertEquals(WatchDataManager.WatchDataType.EXERCISE, read.mDataType);
        assertArrayEquals(new byte[]{1}, read.mData);
        assertArrayEquals(new byte[]{2, 3}, read.mLinkedDataInfo.mData);
        // The linked record's type was never set, so it reads back as null, and the chain ends
        // after one link.
        assertNull(read.mLinkedDataInfo.mDataType);
        assertNull(read.mLinkedDataInfo.mLinkedDataInfo);

        // This overload returns the new row's number, which getReceivedWatchDataInfo takes.
        long single = db.insertReceivedWatchDataInfo("BB", WatchDataManager.WatchDataType.SPLIT, new byte[]{4});
        assertEquals("BB", db.getReceivedWatchDataInfo(single).mDeviceAddress);
        // A number that no row has gives null rather than an exception.
        assertNull(db.getReceivedWatchDataInfo(single + 100));
    }

    @Test
    public void aPairedWatchComesBackWithItsStateAndStaysInTheHistoryOnceUnpaired() {
        CasioLibDBHelper db = CasioLib.getInstance().getDBHelper();
        WatchInfo watch = new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), "W1");
        watch.setModuleId("0102");
        watch.setAutoConnectTime(30);
        SparseLongArray times = new SparseLongArray();
        times.put(WatchInfo.TimeDataType.SET_TIME_LATEST.mValue, 1234L);
        watch.setTimeData(times);
        watch.getRemoteValueCache().put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_ALL_FEATURES, new byte[]{7, 8});
        db.insertOrUpdatePairedWatchInfo(watch);
        // Saving the watch also marks the object itself as paired.
        assertTrue(watch.isPaired());
        // A second save of the same watch updates its row; the list below still holds one watch.
        db.insertOrUpdatePairedWatchInfo(watch);

        List<WatchInfo> paired = db.getPairedWatchInfoList();
        assertEquals(1, paired.size());
        WatchInfo read = paired.get(0);
        assertEquals(watch.getId(), read.getId());
        assertEquals("0102", read.getModuleId());
        assertEquals(30, read.getAutoConnectTime());
        assertEquals(1234L, read.getTime(WatchInfo.TimeDataType.SET_TIME_LATEST));
        // The id used for collect logs is stored too, so it stays the same across reads.
        assertEquals(watch.getWatchIdForCollectLog(), read.getWatchIdForCollectLog());
        assertArrayEquals(new byte[]{7, 8}, read.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_ALL_FEATURES));

        db.deletePairedWatch(watch);
        assertTrue(db.getPairedWatchInfoList().isEmpty());
        // Deleting a paired watch removes it from the paired list but keeps it in the history,
        // marked as not paired.
        assertEquals("0102", db.getPairedWatchHistoryInfoList().get(0).getModuleId());
        assertFalse(db.getPairedWatchHistoryInfoList().get(0).isPaired());
    }

    @Test
    public void connectionHistoryIsKeptPerWatchNewestFirst() {
        WatchInfo watch = new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"), "W2");
        // This entry is saved before any CTS/LTI data is set, so its provider reads back as
        // UNKNOWN.
        watch.saveConnectionHistory(0);
        watch.setCtsLtiDataOnConnect(540, 60, WatchInfo.TzProvider.TZ_LIB);
        watch.saveConnectionHistory(4);

        List<WatchInfo.ConnectionHistory> history = watch.getConnectionHistory();
        assertEquals(2, history.size());
        // Index 0 is the newest entry, kind 4, with the 540 minutes and TZ_LIB set just before it
        // was saved.
        assertEquals(4, history.get(0).getKinds());
        assertEquals(540, history.get(0).getTimeZoneInMinute());
        assertEquals(WatchInfo.TzProvider.TZ_LIB, history.get(0).getTzProvider());
        assertEquals(WatchInfo.TzProvider.UNKNOWN, history.get(1).getTzProvider());
        // A WatchInfo for another address starts with no history, so the entries belong to one
        // watch.
        assertTrue(new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"), "W3")
                .getConnectionHistory().isEmpty());
    }

    @Test
    public void watchConnectionLogsWaitUntilSentAndExpireByCollectTime() {
        CasioLibDBHelper db = CasioLib.getInstance().getDBHelper();
        WatchConnectionCollectLogInfo old = new WatchConnectionCollectLogInfo();
        old.setCollectTime(1000L);
        old.mWatchId = "W-OLD";
        WatchConnectionCollectLogInfo recent = new WatchConnectionCollectLogInfo();
        recent.setCollectTime(5000L);
        recent.mLogType = "2";
        // Each insert returns a positive id; recent.mId is used later, so the insert also fills it
        // in.
        assertTrue(db.insertWatchConnectionCollectLog(old) > 0);
        assertTrue(db.insertWatchConnectionCollectLog(recent) > 0);

        // With the oldest log collected at 1000, 999 gives false and 1000 gives true, so the
        // boundary includes 1000.
        assertFalse(db.hasWatchConnectionCollectLogToSend(999L));
        assertTrue(db.hasWatchConnectionCollectLogToSend(1000L));
        List<WatchConnectionCollectLogInfo> list = db.getWatchConnectionCollectLogList();
        assertEquals("W-OLD", list.get(0).mWatchId);
        assertEquals(5000L, list.get(1).mCollectTimeMillis);
        assertEquals("2", list.get(1).mLogType);
        // A watch id that was never set comes back null.
        assertNull(list.get(1).mWatchId);

        // Expiring at 5000 removes the log collected at 1000 and keeps the one collected at
        // exactly 5000.
        db.deleteWatchConnectionCollectLogExpired(5000L);
        assertEquals(recent.mId, db.getWatchConnectionCollectLogList().get(0).mId);
        db.deleteWatchConnectionCollectLog(recent.mId);
        assertTrue(db.getWatchConnectionCollectLogList().isEmpty());
    }
}
