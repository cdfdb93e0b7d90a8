package com.dradania.casiolib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradania.casiolib.application.AppControlInfo;
import com.dradania.casiolib.application.CasioLib;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CasioLibDBHelperTest {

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
        db.insertWatchDataForInterruptionInfo(piece("M2", 1, 0, new byte[]{9}));

        List<CasioLibDBHelper.WatchDataForInterruptionInfo> list = db.getWatchDataForInterruptionInfoList("M1");
        assertEquals(2, list.size());
        assertEquals(1, list.get(0).mDataType);
        assertArrayEquals(new byte[]{1, 2}, list.get(0).mData);
        assertArrayEquals(new byte[]{3}, list.get(1).mData);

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
        assertFalse(db.insertOrUpdateAppControlInfo(other));
        first.setOwner(1);
        assertTrue(db.insertOrUpdateAppControlInfo(first));
        assertEquals(1, db.getAppControlInfo("music").getOwner());

        CasioLib.getInstance().deleteDBData();
        assertNull(db.getAppControlInfo("music"));
    }
}
