/*
 * Pairs a CityInfo with a screen point and offers three orderings: by that point, by city number,
 * and by geographic coordinates. City numbers 9000 to 9999 mark virtual cities.
 */
package com.dradania.casiomap;

import android.graphics.PointF;

import java.util.Comparator;

public class CityLocation {

	public static final int VIRTUAL_CITY_START_NO = 9000;
	public static final int VIRTUAL_CITY_END_NO = 9999;

	/**
	 * Orders by x, and by y when x is equal; only the sign of the float difference is returned.
	 */
	public static final Comparator<CityLocation> LOCATION_BASED_COMPARATOR = new Comparator<CityLocation>() {
		@Override
		public int compare(final CityLocation lhs, final CityLocation rhs) {
			float diff = lhs.mCoord.x - rhs.mCoord.x;
			if(diff == 0){
				diff = lhs.mCoord.y - rhs.mCoord.y;
			}
			if(diff > 0) {
				return 1;
			} else if(diff < 0) {
				return -1;
			} else {
				 return 0;
			}
		}
	};

	public static final Comparator<CityLocation> CITY_NO_BASED_COMPARATOR = new Comparator<CityLocation>() {
		@Override
		public int compare(final CityLocation lhs, final CityLocation rhs) {
			// The sign of the difference gives the order directly.
			final int diff = lhs.mCity.getCityNo() - rhs.mCity.getCityNo();
			return diff;
		}
	};

	public static final Comparator<CityLocation> CITY_COORD_BASED_COMPARATOR = new Comparator<CityLocation>() {
		@Override
		public int compare(final CityLocation lhs, final CityLocation rhs) {
			return CityInfo.compareCoordinates(lhs.mCity.getLatLng(), rhs.mCity.getLatLng());
		}
	};

	/**
	 * Copies the CityInfo (its tag is not carried over) and the point, so moving the duplicate
	 * leaves src unchanged.
	 */
	public static CityLocation createInstance(final CityLocation src) {
		final CityInfo dupCity = new CityInfo(src.mCity);
		final CityLocation dupCityLocation = new CityLocation(dupCity);
		dupCityLocation.mCoord.set(src.mCoord);
		return dupCityLocation;
	}

	public static boolean isVirtualCity(final int cityNo) {
		return (VIRTUAL_CITY_START_NO <= cityNo && cityNo <= VIRTUAL_CITY_END_NO);
	}

	public final CityInfo mCity;
	public final PointF mCoord;

	public CityLocation(final CityInfo city) {
		mCity = city;
		// Starts at (-1, -1) until a caller sets it, as createInstance does.
		mCoord = new PointF(-1, -1);
	}

	public boolean isVirtualCity() {
		return isVirtualCity(mCity.getCityNo());
	}
}
