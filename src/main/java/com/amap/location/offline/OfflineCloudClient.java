/*
 * Talks to content providers of other packages, trying an ordered list of provider authorities
 * until one answers. findProvider resolves the head of providerNames into providerInfo, and it
 * skips and discards names that do not resolve or that belong to the calling package. queryConfig
 * and updateRecords use that provider, and on failure they call advanceProvider to drop it and
 * move to the next. The list only shrinks until reloadConfig loads it again.
 */
package com.amap.location.offline;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.amap.location.common.model.AmapLoc;
import com.amap.location.common.model.FPS;
import com.amap.openapi.ProviderQuery;

import java.util.LinkedList;
import java.util.List;

public class OfflineCloudClient {
    private Context context;
    private IOfflineCloudConfig cloudConfig;
    /**
     * Candidate authorities in priority order. When providerInfo is set, findProvider leaves its
     * name at index 0, and advanceProvider relies on this when it removes the head.
     */
    private List<String> providerNames = new LinkedList<String>();

    private ProviderInfo providerInfo;

    /**
     * This is never filled, so update calls send no column values; the data travels in the
     * selection arguments instead.
     */
    private ContentValues contentValues = new ContentValues();

    private void advanceProvider() {
        providerInfo = null;
        if (!providerNames.isEmpty()) {
            providerNames.remove(0);
        }
    }

    public OfflineCloudClient(Context context, OfflineConfig config, IOfflineCloudConfig cloudConfig) {
        this.context = context;
        this.cloudConfig = cloudConfig;
        loadProviderNames(config, cloudConfig);
    }

    /**
     * A non-null cloud list wins even when it is empty, and in that case the local
     * contentProviderList is ignored and no provider is tried.
     */
    private void loadProviderNames(OfflineConfig config, IOfflineCloudConfig cloudConfig) {
        providerNames.clear();
        if (cloudConfig != null && cloudConfig.getContentProviderList() != null) {
            for (String providerName : cloudConfig.getContentProviderList()) {
                providerNames.add(providerName);
            }
            return;
        }
        if (config != null) {
            if (config.contentProviderList != null) {
                for (String providerName : config.contentProviderList) {
                    providerNames.add(providerName);
                }
            }
        }
    }

    /**
     * Queries each remaining provider in turn and returns the first result whose success flag is
     * set. A provider that throws or reports failure is dropped for the rest of this client's
     * life. When none is left, a new default QueryResult is returned.
     */
    public ProviderQuery.QueryResult queryConfig(FPS fps, int productId, String currentPkg) {
        while (findProvider(currentPkg)) {
            Cursor cursor = null;
            ProviderQuery.QueryResult queryResult = null;
            try {
                Uri uri = Uri.parse("content://" + providerInfo.authority);
                String[] selectionArgs = ProviderQuery.buildSelectionArgs(currentPkg, fps, null, productId);
                cursor = context.getContentResolver().query(uri, null, null, selectionArgs, null);
                queryResult = ProviderQuery.parseCursor(cursor);
            } catch (Exception e) {

            } finally {
                // Closing in finally releases the cursor even when parsing throws.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {

                    }
                }
            }
            if (queryResult != null && queryResult.success) {
                return queryResult;
            }
            advanceProvider();
        }
        return new ProviderQuery.QueryResult();
    }

    public void reloadConfig(OfflineConfig config) {
        loadProviderNames(config, cloudConfig);
    }

    /**
     * Counts as success only when the provider reports exactly one updated row. Zero rows, several
     * rows, or an exception drop the provider, and the return value then tells whether another
     * provider is available.
     */
    public boolean updateRecords(FPS fps, AmapLoc loc, String currentPkg) {
        if (findProvider(currentPkg)) {
            boolean result = false;
            try {
                Uri uri = Uri.parse("content://" + providerInfo.authority);
                String[] selectionArgs = ProviderQuery.buildSelectionArgs(currentPkg, fps, loc, 0);
                int updateCount = context.getContentResolver().update(uri, contentValues, null, selectionArgs);
                if (updateCount == 1) {
                    result = true;
                }
            } catch (Exception e) {

            }

            if (result) {
                return true;
            }

            advanceProvider();
            return findProvider(currentPkg);
        }
        return false;
    }

    /**
     * Reuses the cached provider unless it belongs to currentPkg, so the calling package's own
     * provider is never used. Names that fail to resolve, throw, or resolve to currentPkg are
     * removed for good. A null currentPkg accepts any resolved provider.
     */
    public boolean findProvider(String currentPkg) {
        if (providerInfo != null) {
            if (currentPkg != null && currentPkg.equals(providerInfo.packageName)) {
                advanceProvider();
            } else {
                return true;
            }
        }
        while (!providerNames.isEmpty()) {
            String providerName = providerNames.get(0);
            try {
                ProviderInfo info = context.getPackageManager().resolveContentProvider(providerName, 0);
                if (info != null) {
                    if (currentPkg == null || !currentPkg.equals(info.packageName)) {
                        providerInfo = info;
                        break;
                    }
                }
            } catch (Exception e) {

            }
            providerNames.remove(0);
        }
        return (providerInfo != null);
    }
}
