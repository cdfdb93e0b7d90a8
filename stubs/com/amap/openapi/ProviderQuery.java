// Stand-in for the AMap location SDK's ProviderQuery (com.amap.openapi), which no served AMap jar holds:
// builds the selection arguments sent to another app's offline-location content provider and reads its
// answer.
package com.amap.openapi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.amap.location.common.model.AmapLoc;
import com.amap.location.common.model.FPS;

public class ProviderQuery {
    /**
     * @return package, product id, cells, access points and location, each "" when not given
     */
    public static String[] buildSelectionArgs(String currentPkg, FPS fps, AmapLoc loc, int productId) {
        return new String[]{
                currentPkg == null ? "" : currentPkg,
                String.valueOf(productId),
                fps == null ? "" : fps.cellsToString(),
                fps == null ? "" : fps.wifisToString(),
                loc == null ? "" : loc.toString()
        };
    }

    /**
     * A provider's answer succeeds when it has a row; the first row's columns are kept.
     */
    public static QueryResult parseCursor(Cursor cursor) {
        QueryResult result = new QueryResult();
        if (cursor != null && cursor.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(cursor, result.values);
            result.success = true;
        }
        return result;
    }

    public static class QueryResult {
        public boolean success;
        /** The answer's columns by name. */
        public final ContentValues values = new ContentValues();
    }
}
