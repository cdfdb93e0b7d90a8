/*
 * Holds one city's type, number, name, time zone, coordinates and group value, and decodes the raw
 * name bytes into a display string once, at construction. The name bytes are copied on the way in,
 * so later changes to the caller's array do not reach this object, while the coordinates object is
 * kept as passed. equals and hashCode both cut coordinates down to whole millionths of a degree,
 * as compareCoordinates does, so two positions that differ only below that step count as equal and
 * hash alike. The tag is the only field that can change, and it takes no part in either method.
 */
package com.dradania.casiomap;

import java.util.Arrays;

/**
 * This class is immutable. (except tag)
 */
final public class CityInfo {

	/**
	 * Uses WT_CITY as the type.
	 */
	public CityInfo(final int cityNo, final byte[] cityNameBytes, final int timeZone, final LatLng latLng, final int focusColor) {
		this(CityType.WT_CITY, cityNo, cityNameBytes, timeZone, latLng, focusColor);
	}

	public CityInfo(final CityType cityType, final int cityNo, final byte[] cityNameBytes, final int timeZone, final LatLng latLng, final int focusColor) {
		mCityType = cityType;
		mCityNo = cityNo;

		// A null or zero-length name is stored as null, so equals treats the two cases as the same
		// name and getCityNameBytes returns null for either.
		if(cityNameBytes != null && 0 < cityNameBytes.length) {
			final byte[] copy = Arrays.copyOf(cityNameBytes, cityNameBytes.length);
			mCityName = copy;
		} else {
			mCityName = null;
		}

		mCityNameCache = convertBytesToString(mCityName);
		mTimeZone = timeZone;
		mLatLng = latLng;
		mGroup = focusColor;
	}

	/**
	 * Copies every field except the tag, which stays null in the new instance; the main
	 * constructor copies the name bytes again.
	 */
	public CityInfo(final CityInfo of) {
		this(of.mCityType, of.mCityNo, of.mCityName, of.mTimeZone, of.mLatLng, of.mGroup);
	}

	public static class LatLng {
		public final double latitude;
		public final double longitude;

		public LatLng(final double latitude, final double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	public enum CityType {
		WT_CITY,
		MY_POINT,
		CURRENT_LOCATION,
	};

	private final CityType mCityType;
	private final int mCityNo;
	private final byte[] mCityName;
	/**
	 * Decoded from mCityName once; it holds an empty string, never null, when there is no name.
	 */
	private final String mCityNameCache;
	private final int mTimeZone;
	private final LatLng mLatLng;
	private final int mGroup;
	private String mTag;

	// マーク文字との対応
	private static final String[] QW3459_SPECIFIC_CHARS = {
		"￥",	/* 80h */
		":",	/* 81h */
		"≪",	/* 82h */
		"",		/* 83h */
		"-",	/* 84h */
		"",		/* 85h */
		"",		/* 86h */
		"±",	/* 87h */
		"'",	/* 88h */
		"",		/* 89h */
		",",	/* 8Ah */
		"≫",	/* 8Bh */
		"◆",	/* 8Ch */
		"♪",	/* 8Dh */
		"",		/* 8Eh */
		"",		/* 8Fh */
		"【",	/* 90h */
		"】",	/* 91h */
		"◀︎",	/* 92h */
		"▶︎",	/* 93h */
	};
	private static final int QW3459_SPECIFIC_CHARS_BEGIN = 0x80;
	/**
	 * Last code the table covers: 0x80 + 20 - 1 = 0x93.
	 */
	private static final int QW3459_SPECIFIC_CHARS_END = 0x80 + QW3459_SPECIFIC_CHARS.length -1;

	public static String convertBytesToString(final byte[] bytes){

		if(bytes == null || bytes.length <= 0) {
			return "";
		}

		final StringBuilder cityNameBuilder = new StringBuilder(bytes.length);

		for(int i=0; i<bytes.length; ++i) {
			// The mask turns the signed byte into 0..255, so a byte read as -95 becomes 161 (0xA1)
			// and falls in the kana range.
			final int value = (int)bytes[i] & 0xff;

			// Bytes 0x20 to 0x7E are added as the same ASCII character. A byte in none of the
			// three ranges is dropped with no placeholder: for example 0x00 to 0x1F, 0x7F, 0x94 to
			// 0xA0, or 0xE0 and above.
			if(0x20 <= value && value < 0x7f) {
				cityNameBuilder.append((char)value);
			} else if(0xa1 <= value && value <= 0xdf) {
				//半角カナ
				try {
					// In Shift_JIS each half-width kana is a whole one-byte character, so decoding
					// a single byte is enough; if decoding fails, the byte is skipped.
					String str = new String(new byte[]{bytes[i]}, "Shift_JIS");
					cityNameBuilder.append(str);
				} catch (Exception e) {
					// nop.
				}
			} else if(QW3459_SPECIFIC_CHARS_BEGIN <= value && value <= QW3459_SPECIFIC_CHARS_END) {
				//マーク文字
				cityNameBuilder.append(QW3459_SPECIFIC_CHARS[value - QW3459_SPECIFIC_CHARS_BEGIN]);
			}
		}

		return ((cityNameBuilder.length() > 0)? cityNameBuilder.toString() : "");
	}

	public static int compareCoordinates(final LatLng l, final LatLng r) {
		// Scaling by 10^7, truncating to long and dividing by 10 keeps whole millionths of a
		// degree, rounded toward zero. For example, 10.0000001 and 10.0000009 both become 10000000
		// and compare equal. Latitude decides the order, and longitude is checked only when the
		// latitudes tie.
		long diffLatitude = ((long)(l.latitude * 10000000))/10 - ((long)(r.latitude * 10000000))/10;
		if(Math.abs(diffLatitude) == 0) {
			long diffLongitude = ((long)(l.longitude * 10000000))/10 - ((long)(r.longitude * 10000000))/10;
			if(Math.abs(diffLongitude) == 0){
				return 0;	//equals
			}
			return (diffLongitude <= 0 )? -1 : 1;
		}
		return (diffLatitude <= 0 )? -1 : 1;
	}

    @Override
    public boolean equals(final Object obj) {
		final CityInfo other = (CityInfo) obj;

		if (mCityType != other.mCityType){
			return false;
		}
		if (!Arrays.equals(mCityName, other.mCityName)) {
			return false;
		}
		if (mCityNo != other.mCityNo){
			return false;
		}
		if (compareCoordinates(mLatLng, other.mLatLng) != 0){
			return false;
		}
		if (mTimeZone != other.mTimeZone){
			return false;
		}
		if (mGroup != other.mGroup){
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Coordinates are hashed after the same truncation that equals uses through
		// compareCoordinates, so instances that are equal get equal hash codes.
		int result = (mCityType != null) ? mCityType.hashCode() : 0;
		result = 31 * result + Arrays.hashCode(mCityName);
		result = 31 * result + mCityNo;
		if (mLatLng != null) {
			result = 31 * result + Long.valueOf(((long)(mLatLng.latitude * 10000000))/10).hashCode();
			result = 31 * result + Long.valueOf(((long)(mLatLng.longitude * 10000000))/10).hashCode();
		}
		result = 31 * result + mTimeZone;
		result = 31 * result + mGroup;
		return result;
	}

	public String getCityName() {
		return mCityNameCache;
	}

	public byte[] getCityNameBytes() {
		return mCityName;
	}

	public int getCityNo() {
		return mCityNo;
	}

	public CityType getCityType() {
		return mCityType;
	}

	public int getGroup() {
		return mGroup;
	}

	public LatLng getLatLng() {
		return mLatLng;
	}

	public String getTag() {
		return mTag;
	}

	public int getTimeZone() {
		return mTimeZone;
	}

	/**
	 * Formats the stored time zone as minutes from UTC; for example, 330 gives "+5:30".
	 */
	public String getTimeZoneString() {
		return MapData.getTimezoneString(getTimeZone());
	}

	/**
	 * CityUtils.findSameNameWTCity compares this tag with an isoTz string when the city number is
	 * from 10000 to 39999.
	 */
	public void setTag(final String tag) {
		mTag = tag;
	}
}
