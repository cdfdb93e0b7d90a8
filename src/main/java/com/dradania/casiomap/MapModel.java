/*
 * Holds a Mercator-projected grid of map values from MapData and a sorted array of cities with
 * their pixel positions, and samples that grid into coarse cell views. Each city is projected from
 * latitude/longitude to map pixels once, when it is added. The array is kept in
 * LOCATION_BASED_COMPARATOR order and is rebuilt whenever addCities or removeCities changes its
 * contents. getMap fills a caller's byte buffer, marking cells that match the selected value apart
 * from other non-zero and empty cells, and places the cities that fall inside the window.
 * mSelectedTZ is shared state: setTimezone writes it and getMap reads it.
 */
package com.dradania.casiomap;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MapModel {

    private static final String TAG = "WorldMapView";

    private static final boolean PRINT_DEBUG_LOG = true;

    private static final double DEG2RAD = Math.PI / 180;

    /**
     * Cities with precomputed map coordinates. The array is replaced as a whole, never edited in
     * place, and is back in LOCATION_BASED_COMPARATOR order after each change.
     */
    private CityLocation[] mCities;

    /**
     * Map value compared against each sampled cell in getMap; a match is written as 101 instead of
     * 100.
     */
    private int mSelectedTZ = 0x6;

    private final MapData mMapData;

    public MapModel(MapData mapModel, List<CityInfo> cities) {
        mMapData = mapModel;
        setCityList(cities);
        // The sort is needed here because setCityList builds the array in input order.
        Arrays.sort(mCities, CityLocation.LOCATION_BASED_COMPARATOR);
    }

    private void convertLocationToCoord(CityInfo city, PointF p) {
        convertLocationToCoord(city.getLatLng().latitude, city.getLatLng().longitude, p);
    }

    /**
     * Skips entries numbered 0 or above 9999. Each kept city gets its pixel coordinate now, so
     * later queries need no projection. An empty list yields an empty array, not null.
     */
    private void setCityList(List<CityInfo> city) {
        List<CityLocation> list = new ArrayList<CityLocation>();
        for (CityInfo i : city) {
            if (i.getCityNo() == 0 || i.getCityNo() > 9999) {
                continue;
            }

            CityLocation d = new CityLocation(i);
            convertLocationToCoord(i, d.mCoord);
            list.add(d);

            if (PRINT_DEBUG_LOG) {
                Log.d(TAG,"[Worldtime MapModel] added city");
                Log.d(TAG,"  name: " +d.mCity.getCityName());
                Log.d(TAG,"  Loc: " +d.mCity.getLatLng().latitude + ", " + d.mCity.getLatLng().longitude);
                Log.d(TAG,"  Loc in model: " + d.mCoord.x + ", " + d.mCoord.y);
                Log.d(TAG,"  timezone: " + d.mCity.getTimeZone());
                Log.d(TAG,"  timezoneStr: " + d.mCity.getTimeZoneString());
                Log.d(TAG,"  profileNo: " + d.mCity.getCityNo());
                Log.d(TAG,"  group: " +  d.mCity.getGroup());
            }
        }

        mCities = list.toArray(new CityLocation[list.size()]);
    }

    /**
     * Inverse of the forward Mercator transform. Longitude is linear in x across the full width.
     * Latitude is 2*atan(exp(t)) - 90 degrees, with t measured upward from mOriginY in units of
     * width/2π. For example, x = width/2 gives longitude 0, and y = mOriginY gives atan(1)*360/π -
     * 90 = 0. Out-of-range points return 0,0, which looks the same as a real origin.
     */
    CityInfo.LatLng convertCoordToLocation(float x, float y) {
        CityInfo.LatLng loc;
        // 絶対座標を経度／緯度に変換
        if (x < 0 || x >= mMapData.mWidth || y < 0 || y >= mMapData.mHeight) {
            Log.i(TAG, "convertCoordToLocation: illegal argument(x=" + x + ", y=" + y + ")");
            loc = new CityInfo.LatLng(0, 0);
        } else {
            double latitude, longitude;
            latitude = Math.atan(Math.exp((mMapData.mOriginY - y) / (mMapData.mWidth / (2 * Math.PI)))) * 360.0 / Math.PI - 90;
            longitude = ((x / mMapData.mWidth) - 0.5) * 2 * 180;
            loc = new CityInfo.LatLng(latitude, longitude);
        }
        return loc;
    }

    public void convertLocationToCoord(double latitude, double longitude, PointF p) {
        // x moves from mOriginX by width/360 pixels per degree and is then wrapped into the map.
        // With width 3600, origin 1800 and longitude 200, x = 1800 + 2000 = 3800, which wraps to
        // 200.
        int x = mMapData.mOriginX + (int) (mMapData.mWidth / 360f * longitude);
        if (x >= mMapData.mWidth) {
            x %= mMapData.mWidth;
        } else if (x < 0) {
            x += mMapData.mWidth;
        }

        // Mercator投影で指定された地図上（画像）での座標に変換
        double rad = DEG2RAD * (45 + latitude / 2);
        // Clamping at π/2 keeps tan finite, since latitude 90 would otherwise give an infinite
        // log.
        if (rad >= Math.PI / 2) {
            rad = Math.PI / 2;
        }
        // y grows downward, so northern latitudes (positive log) land above mOriginY, and latitude
        // 0 maps exactly to mOriginY. The int cast truncates toward zero.
        p.set(x, mMapData.mOriginY - (int) (mMapData.mWidth/(2*Math.PI) * Math.log(Math.tan(rad))));
    }

    /**
     * Returns the cities in current sorted order in a fresh array. The CityInfo objects themselves
     * are shared with the model.
     */
    public CityInfo[] getCities() {
        CityInfo[] cities = new CityInfo[mCities.length];
        for (int i = 0 ; i < cities.length ; i++) {
            cities[i] = mCities[i].mCity;
        }
        return cities;
    }

    /**
     * Linear scan for the first city whose coordinates compare equal under
     * CityInfo.compareCoordinates; returns null when none match.
     */
    public CityInfo getCity(double latitude, double longitude) {
        CityInfo.LatLng key = new CityInfo.LatLng(latitude, longitude);
        for (CityLocation city : mCities) {
            if (CityInfo.compareCoordinates(city.mCity.getLatLng(), key) == 0) {
                return city.mCity;
            }
        }
        return null;
    }

    public CityInfo getCity(int timezone, String cityName, int group) {
        return CityUtils.findSameNameWTCity(mCities, timezone, cityName, group);
    }

    public int getHeight() {
        return (mMapData != null) ? mMapData.mHeight : 0;
    }

    /**
     * Samples a window of the map into a cols×rows grid stored row-major in data. left, top, width
     * and height are in map pixels. Each cell is 101 when it matches the selected value, 100 for
     * any other non-zero value, and 0 for empty or below the map. stats gets the counts of those
     * three kinds in slots 0, 1 and 2. When cities is non-null it is refilled with each city
     * inside the window, mapped to its cell column and row.
     */
    public void getMap(float left, float top, float width, float height, byte[] data, float cols, float rows, Map<CityInfo, Point> cities, int[] stats) {
        // left が最小０、最大 model の幅、width が最小０、最大 model の幅の範囲に丸める。
        float adjustedLeft = Math.min(mMapData.mWidth, Math.max(0, left));
        float adjustedWidth = Math.min(mMapData.mWidth, Math.max(0, width));
        // Cell sizes may be fractional. Each cell is sampled half a cell right and down from its
        // top-left corner.
        float cellWidth = adjustedWidth / cols;
        float cellHeight = height / rows;
        int idx = 0;
        int x = 0;
        int total = data.length;

        // Cells never reached keep -1, which no stats slot counts.
        Arrays.fill(data, (byte) -1);
        Arrays.fill(stats, 0);

        for (int y = 0; y < (int) rows; y++) {
            // Each row starts at y*cols, giving a row stride of cols.
            idx = (int) (y * cols);
            for (x = 0; x < (int) cols; x++) {
                int v;
                int mapY = (int) (top + y * cellHeight);
                if (mapY >= mMapData.mHeight) {
                    // 地図の下端より外にはデータなし
                    v = 0;
                } else {
                    // The left edge is wrapped, half a cell is added, and the result is wrapped
                    // again, so a window crossing the right edge continues from column 0. With
                    // width 3600, adjustedLeft 3500, cellWidth 20 and x=6: (3620 % 3600 + 10) %
                    // 3600 = 30.
                    int mapX = (((int) (adjustedLeft + x * cellWidth) % mMapData.mWidth) + (int) (cellWidth / 2)) % mMapData.mWidth;
                    mapY += (int) (cellHeight / 2);
                    int pos = (mapY * mMapData.mWidth) + mapX;
                    // Positions outside the map array read as 0, the empty value.
                    v = ((pos >= 0) && (mMapData.mMap.length > pos)) ? mMapData.mMap[pos] : 0;
                }
                // The check runs before the write, so the last valid slot is still filled. An
                // early return leaves later cells at -1 and the cities map untouched.
                if ((total == idx)) {
                    // data.length が足りない場合は処理を中断
                    Log.w(TAG, "[Worldtime MapModel] illegal index: " + x + "/" + cols + " " + y + "/" + rows);
                    return;
                }
                // The selected-value test runs first, so a selected value of 0 would turn empty
                // cells into 101.
                data[idx++] = (byte) ((v == mSelectedTZ) ? 101 : ((v != 0) ? 100 : 0));
                switch (data[idx - 1]) {
                    case 0:
                        stats[0]++;
                        break;
                    case 100:
                        stats[1]++;
                        break;
                    case 101:
                        stats[2]++;
                        break;
                }
            }
        }
        if (cities != null) {
            cities.clear();
            // right wraps past the map edge. A window crossing the seam therefore has right <
            // adjustedLeft, and the test below accepts x in either [adjustedLeft, width] or [0,
            // right]. A window as wide as the map accepts every x.
            float right = (adjustedLeft + adjustedWidth) % mMapData.mWidth;
            for (int i = 0 ; i < mCities.length ; i++) {
                CityLocation city = mCities[i];
                boolean in = (adjustedWidth >= mMapData.mWidth) || ((adjustedLeft <= right) ?
                        (adjustedLeft <= city.mCoord.x && city.mCoord.x <= right) :
                        ((adjustedLeft <= city.mCoord.x && city.mCoord.x <= mMapData.mWidth) || (0 <= city.mCoord.x && city.mCoord.x <= right)));
                // The vertical test is inclusive at both ends and does not wrap.
                if (in && top <= city.mCoord.y && city.mCoord.y <= top + height) {
                    Point p = new Point();
                    // A city left of adjustedLeft lies past the seam, so one map width is added
                    // before dividing into cells. With width 3600, left 3500 and city x 100: (100
                    // - 3500 + 3600) / cellWidth = 200 / cellWidth.
                    p.x = (int) (((city.mCoord.x - adjustedLeft) < 0) ? (city.mCoord.x - adjustedLeft + mMapData.mWidth) / cellWidth : (city.mCoord.x - adjustedLeft) / cellWidth);
                    p.y = (int) ((city.mCoord.y - top) / cellHeight);
                    cities.put(city.mCity, p);
                }
            }
        }
    }

    /**
     * Finds the non-zero value nearest the middle of [top, bottom] in column cellX by probing
     * outward from the centre, checking row center+i before center-i; returns -1 when every probe
     * is 0. With top 10 and bottom 20: diff 5, center 15, probes 15, 15, 16, 14 … 19, 11.
     */
    public byte getTimezone(float cellX, float top, float bottom) {
        byte v = -1;

        // top and bottom are clamped into the map rows. If top then lies below bottom it collapses
        // to bottom, giving diff 0, no probe and a result of -1.
        if (top < 0) {
            top = 0;
        }
        if (bottom >= mMapData.mHeight) {
            bottom = mMapData.mHeight - 1;
        }
        if (top > bottom) {
            top = bottom;
        }
        int diff = (int) ((bottom - top) / 2);
        int center = (int) ((bottom + top) / 2);
        int pos_u;
        int pos_l;
        for (int i = 0 ; i < diff ; i++) {
            pos_l = (center - i) * mMapData.mWidth + (int) cellX;
            pos_u = (center + i) * mMapData.mWidth + (int) cellX;
            if ((v = mMapData.mMap[pos_u]) != 0) {
                break;
            }
            if ((v = mMapData.mMap[pos_l]) != 0) {
                break;
            }
        }
        return (v != 0) ? v : -1;
    }

    /**
     * Returns the value last set, not a lookup.
     */
    public int getTimezone() {
        return mSelectedTZ;
    }

    public int getWidth() {
        return (mMapData != null) ? mMapData.mWidth : 0;
    }

    /**
     * Adds an offset to a horizontal position and wraps it into the map width. A negative sum is
     * raised by one width, so with width 3600, -50 becomes 3550.
     */
    public float getX(float cellX, float divX) {
        float x = cellX + divX;
        if (x < 0) {
            x += mMapData.mWidth;
        } else if (x >= mMapData.mWidth) {
            x = x % mMapData.mWidth;
        }
        return x;
    }

    /**
     * The sum is returned without any vertical wrapping.
     */
    public float getY(float cellY, float divY, float baseX) {
        float y;
        y = cellY + divY;
        return y;
    }

    /**
     * Removes each current city that matches a list entry under CITY_COORD_BASED_COMPARATOR, using
     * binary search over a copy sorted by that comparator; each entry removes at most one match.
     * Returns the number removed. When the list is empty or nothing matched, it returns 0 and
     * mCities stays the same array.
     */
    int removeCities(List<CityInfo> city) {
        int result = 0;
        if (city.size() > 0) {
            ArrayList<CityLocation> keepList = new ArrayList<CityLocation>();
            for (int n = 0; n < mCities.length; n++) {
                keepList.add(mCities[n]);
            }
            // binarySearch needs the list sorted by the same comparator it searches with.
            Collections.sort(keepList, CityLocation.CITY_COORD_BASED_COMPARATOR);

            for (int i = 0 ; i < city.size() ; i++) {
                CityInfo adding = city.get(i);
                CityLocation adt = new CityLocation(adding);
                int index = Collections.binarySearch(keepList, adt, CityLocation.CITY_COORD_BASED_COMPARATOR);
                if (index >= 0) {
                    keepList.remove(index);
                    if (PRINT_DEBUG_LOG) {
                        Log.d(TAG,"[Worldtime MapModel] removed city");
                        Log.d(TAG,"  name: " +adt.mCity.getCityName());
                        Log.d(TAG,"  Loc: " +adt.mCity.getLatLng().latitude + ", " + adt.mCity.getLatLng().longitude);
                        Log.d(TAG,"  Loc in model: " + adt.mCoord.x + ", " + adt.mCoord.y);
                        Log.d(TAG,"  timezone: " + adt.mCity.getTimeZoneString());
                        Log.d(TAG,"  profileNo: " + adt.mCity.getCityNo());
                        Log.d(TAG,"  group: " +  adt.mCity.getGroup());
                    }
                }
            }
            int cnt = mCities.length;
            if (keepList.size() != mCities.length) {
                // Restores the order the rest of the class expects before replacing the array.
                Collections.sort(keepList, CityLocation.LOCATION_BASED_COMPARATOR);
                mCities = keepList.toArray(new CityLocation[keepList.size()]);
                result = cnt - mCities.length;
            }
        }
        return result;
    }

    /**
     * Merges the list into copies of the current cities. An entry equal under
     * CITY_COORD_BASED_COMPARATOR replaces the old one; otherwise it is inserted at the search's
     * insertion point, so the list stays sorted. Only numbers 1 to 8999 are accepted. The return
     * value is the input size, skipped entries included.
     */
    int addCities(List<CityInfo> city) {
        int result = city.size();
        if (city.size() > 0) {
            ArrayList<CityLocation> keepList = new ArrayList<CityLocation>();
            for (int n = 0; n < mCities.length; n++) {
                keepList.add(CityLocation.createInstance(mCities[n]));
            }
            Collections.sort(keepList, CityLocation.CITY_COORD_BASED_COMPARATOR);

            for (int i = 0 ; i < city.size() ; i++) {
                CityInfo added = city.get(i);
                if ((added.getCityNo() > 0) && (added.getCityNo() < 9000)) {
                    CityLocation adt = new CityLocation(added);
                    convertLocationToCoord(added, adt.mCoord);
                    int index = Collections.binarySearch(keepList, adt, CityLocation.CITY_COORD_BASED_COMPARATOR);
                    if (index >= 0) {
                        keepList.set(index, adt);
                    } else {
                        // -index - 1 recovers binarySearch's insertion point; a return of -3 means
                        // insert at 2.
                        keepList.add(-index - 1, adt);
                    }

                    if (PRINT_DEBUG_LOG) {
                        Log.d(TAG,"[Worldtime MapModel] added city");
                        Log.d(TAG,"  name: " + adt.mCity.getCityName());
                        Log.d(TAG,"  Loc: " + adt.mCity.getLatLng().latitude + ", " + adt.mCity.getLatLng().longitude);
                        Log.d(TAG,"  Loc in model: " + adt.mCoord.x + ", " + adt.mCoord.y);
                        Log.d(TAG,"  timezone: " + adt.mCity.getTimeZone());
                        Log.d(TAG,"  timezoneStr: " + adt.mCity.getTimeZoneString());
                        Log.d(TAG,"  profileNo: " + adt.mCity.getCityNo());
                        Log.d(TAG,"  group: " +  adt.mCity.getGroup());
                    }
                }
            }
            Collections.sort(keepList, CityLocation.LOCATION_BASED_COMPARATOR);
            mCities = keepList.toArray(new CityLocation[keepList.size()]);
        }
        return result;
    }

    /**
     * Takes effect on the next getMap call; nothing is recomputed now.
     */
    public void setTimezone(int timezone) {
        mSelectedTZ = timezone;
    }
}
