/*
 * Finds the city in an array that matches a given city number, tag or time zone, and turns the
 * kind of city found into a map scale factor. The city number divided by 10000 picks the search. A
 * quotient of 0 needs an exact number match. A quotient of 1 to 3 looks for a non-virtual city
 * with the same tag and, failing that, a virtual city with the same time zone. One search overload
 * takes CityInfo arrays and the other CityLocation arrays; both follow the same steps.
 */
package com.dradania.casiomap;

public final class CityUtils {

	private CityUtils() {
		// none.
	}

	public static CityInfo findSameNameWTCity(final CityInfo[] cities, final int cityNo, final String isoTz, final int timeZone) {

		CityInfo wtCity;
		boolean isVirtual;

		//  対象外 仮想都市 (9000番号台)

		final int flag = cityNo / 10000;
		switch (flag) {
			case 0:
				if(cityNo == 0){
					// ホームシティ中身なし
					return null;
				}

				// The first city with an equal number wins; a later duplicate in the array is
				// never returned.
				for(int i=0; i<cities.length ; ++i) {
					// 完全一致のみ対象
					wtCity = cities[i];
					if(wtCity.getCityNo() == cityNo) {
						return wtCity;
					}
				}
				break;
			case 3:
			case 1:
			case 2:
				// 都市番号でなくタグとタイムゾーンから探す
				for(int i=0; i<cities.length ; ++i) {
					// UTCタグ一致対象
					wtCity = cities[i];
					// Tags are compared only on cities outside 9000 to 9999, and the first match
					// is returned; if none matches, the next loop looks for a virtual city with an
					// equal time zone.
					isVirtual = (CityLocation.VIRTUAL_CITY_START_NO <= wtCity.getCityNo() && wtCity.getCityNo() <= CityLocation.VIRTUAL_CITY_END_NO);
					if(!isVirtual && (wtCity.getTag() != null && wtCity.getTag().equals(isoTz))) {
						return wtCity;
					}
				}

				for(int i=0; i<cities.length ; ++i) {
					// タイムゾーン一致対象
					wtCity = cities[i];
					isVirtual = (CityLocation.VIRTUAL_CITY_START_NO <= wtCity.getCityNo() && wtCity.getCityNo() <= CityLocation.VIRTUAL_CITY_END_NO);
					if(isVirtual && wtCity.getTimeZone() == timeZone) {
						return wtCity;
					}
				}

				break;
			default:
				break;
		}

		return null;
	}

	/**
	 * Runs the same search over the CityInfo held by each CityLocation; a number outside the
	 * handled ranges also returns null here.
	 */
	static CityInfo findSameNameWTCity(final CityLocation[] map, final int cityNo, final String isoTz, final int timeZone) {

		CityInfo wtCity;
		boolean isVirtual;

		//  対象外 仮想都市 (9000番号台)

		final int flag = cityNo / 10000;
		switch (flag) {
		case 0:
			if(cityNo == 0){
				// ホームシティ中身なし
				return null;
			}

			for(int i=0; i<map.length ; ++i) {
				// 完全一致のみ対象
				wtCity = map[i].mCity;
				if(wtCity.getCityNo() == cityNo) {
					return wtCity;
				}
			}
			break;
		case 3:
		case 1:
		case 2:
			// 都市番号でなくタグとタイムゾーンから探す
			for(int i=0; i<map.length ; ++i) {
				// UTCタグ一致対象
				wtCity = map[i].mCity;
				isVirtual = (CityLocation.VIRTUAL_CITY_START_NO <= wtCity.getCityNo() && wtCity.getCityNo() <= CityLocation.VIRTUAL_CITY_END_NO);
				if(!isVirtual && (wtCity.getTag() != null && wtCity.getTag().equals(isoTz))) {
					return wtCity;
				}
			}

			for(int i=0; i<map.length ; ++i) {
				// タイムゾーン一致対象
				wtCity = map[i].mCity;
				isVirtual = (CityLocation.VIRTUAL_CITY_START_NO <= wtCity.getCityNo() && wtCity.getCityNo() <= CityLocation.VIRTUAL_CITY_END_NO);
				if(isVirtual && wtCity.getTimeZone() == timeZone) {
					return wtCity;
				}
			}

			break;
		}

		return null;
	}

	private static float getMapScale(final CityInfo city) {
		if(city != null) {
			// Any number with a non-zero quotient by 10000, such as 15000, gives 1.0. Otherwise 0
			// gives 2.0, 9001 gives 1.0, and an ordinary number such as 123 gives 5.0.
			if(city.getCityNo()/10000 != 0) {
				return 1.0f;
			}

			if(city.getCityNo() == 0) {
				// ホームシティ
				return 2.0f;
			}

			if(CityLocation.VIRTUAL_CITY_START_NO <= city.getCityNo() && city.getCityNo() <= CityLocation.VIRTUAL_CITY_END_NO) {
				// タイムゾーン都市
				return 1.0f;
			}

			// 小都市
			return 5.0f;
		}

		return 1.0f;
	}

	public static float getMapScale(final CityInfo[] cities, final double latitude, final double longitude) {

		final CityInfo.LatLng latLng = new CityInfo.LatLng(latitude, longitude);
		CityInfo cityInfo = null;

		// 経緯度が等しい都市を探す
		for(int i=0; i<cities.length; ++i) {

			// Takes the first city whose coordinates equal the point to the millionth of a degree;
			// if none matches, the scale is 1.0.
			if(CityInfo.compareCoordinates(latLng, cities[i].getLatLng()) == 0){
				cityInfo = cities[i];
				break;
			}
		}

		if(cityInfo != null){
			return getMapScale(cityInfo);
		} else {
			return 1.0f;
		}
	}

	public static float getMapScale(final CityInfo[] cities, final int cityNo, final String tag, final int timeZone) {
		final float scale;

		// Number 0 gets 2.0 directly: the search returns null for 0, which would otherwise give
		// 1.0.
		if(cityNo == 0) {
			scale = 2.0f;
		} else {
			// 同一世界時計都市を検索
			final CityInfo city = findSameNameWTCity(cities, cityNo, tag, timeZone);
			if(city != null){
				scale = getMapScale(city);
			} else {
				scale = 1.0f;
			}
		}

		return scale;
	}

}
