package com.dradania.casiomap;

import com.dradania.casiomap.CityInfo.LatLng;

/**
 * Values shared by the world map view.
 */
final class Constants {

	private Constants() {
	}

	/**
	 * Where the map goes when a selection is cleared, together with the UTC timezone ("0"): the
	 * Greenwich meridian at the latitude of Greenwich.
	 */
	static final LatLng UTC_LAT_LNG = new LatLng(51.48, 0.0);

	/**
	 * Map scale from which the cities of each group are shown: group i is visible from
	 * VISIBLE_CITY_ZOOMS[i] up to the next entry. The scale runs from 1 to 50, so the last entry
	 * lies above it and the highest group stays visible at full zoom.
	 */
	static final float[] VISIBLE_CITY_ZOOMS = {1f, 2f, 4f, 8f, 16f, 32f, 64f};
}
