/*
 * Defines byte codes for sea, land, each UTC offset and a focused zone, and converts between
 * offset text, minute offsets and those codes. TIME_ZONE_MAP turns strings such as "+5:30" or
 * "5:30" into a code, getTimezone looks a string up in it, and getTimezoneString formats a minute
 * offset in the same style. An instance holds a byte array of width times height and an origin
 * offset that callers can change.
 */
package com.dradania.casiomap;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class MapData {
	// Byte でのマーカー分類
	public static final byte MARK_SEA = 0x00;

	// 標準タイムゾーン
	public static final byte MARK_TZ_N12 = 0x01;
	/**
	 * Whole-hour codes run without gaps from 0x01 for -12 to 0x1B for +14, so each code equals the
	 * hour offset plus 13; for example, -11 gives 0x02 and 0 gives 0x0D.
	 */
	public static final byte MARK_TZ_N11 = 0x02;
	public static final byte MARK_TZ_N10 = 0x03;
	public static final byte MARK_TZ_N9 = 0x04;
	public static final byte MARK_TZ_N8 = 0x05;
	public static final byte MARK_TZ_N7 = 0x06;
	public static final byte MARK_TZ_N6 = 0x07;
	public static final byte MARK_TZ_N5 = 0x08;
	public static final byte MARK_TZ_N4 = 0x09;
	public static final byte MARK_TZ_N3 = 0x0a;
	public static final byte MARK_TZ_N2 = 0x0b;
	public static final byte MARK_TZ_N1 = 0x0c;
	public static final byte MARK_TZ_0 = 0x0d;
	public static final byte MARK_TZ_1 = 0x0e;
	public static final byte MARK_TZ_2 = 0x0f;
	public static final byte MARK_TZ_3 = 0x10;
	public static final byte MARK_TZ_4 = 0x11;
	public static final byte MARK_TZ_5 = 0x12;
	public static final byte MARK_TZ_6 = 0x13;
	public static final byte MARK_TZ_7 = 0x14;
	public static final byte MARK_TZ_8 = 0x15;
	public static final byte MARK_TZ_9 = 0x16;
	public static final byte MARK_TZ_10 = 0x17;
	public static final byte MARK_TZ_11 = 0x18;
	public static final byte MARK_TZ_12 = 0x19;
	public static final byte MARK_TZ_13 = 0x1a;
	public static final byte MARK_TZ_14 = 0x1b;

	// 時間外タイムゾーン
	public static final byte MARK_TZ_N9_H = 0x1c;
	/**
	 * Codes 0x1C to 0x2A cover offsets with 30 or 45 minutes. The +8:30 code is 0x2A, placed after
	 * 12:45, so these codes do not follow offset order.
	 */
	public static final byte MARK_TZ_N4_H = 0x1d;
	public static final byte MARK_TZ_N3_H = 0x1e;
	public static final byte MARK_TZ_3_H = 0x1f;
	public static final byte MARK_TZ_4_H = 0x20;
	public static final byte MARK_TZ_5_H = 0x21;
	public static final byte MARK_TZ_5_3Q = 0x22;
	public static final byte MARK_TZ_6_H = 0x23;
	public static final byte MARK_TZ_8_3Q = 0x24;
	public static final byte MARK_TZ_9_H = 0x25;
	public static final byte MARK_TZ_10_H = 0x26;
	public static final byte MARK_TZ_11_H = 0x27;
	public static final byte MARK_TZ_12_H = 0x28;
	public static final byte MARK_TZ_12_3Q = 0x29;
	public static final byte MARK_TZ_8_H = 0x2a;

	// 陸地
	public static final byte MARK_GROUND = 0x64;

	// 選択タイムゾーン表示用
	public static final byte MARK_FOCUSED = 0x65;


	/**
	 * As a byte this is -1, the same value getTimezone returns for an unknown string.
	 */
	public static final byte MARK_UNKNOWN = (byte) 0xFF;

	// タイムゾーン
	public static final Map<String, Byte> TIME_ZONE_MAP = new LinkedHashMap<String, Byte>();

	static {
		// Keys must match exactly. Whole hours appear unsigned and, for positive offsets, also
		// with "+"; both spellings map to the same code. Strings such as "+05:30" or "-0" are
		// absent. The LinkedHashMap iterates in this insertion order.
		TIME_ZONE_MAP.put("-12", MARK_TZ_N12);
		TIME_ZONE_MAP.put("-11", MARK_TZ_N11);
		TIME_ZONE_MAP.put("-10", MARK_TZ_N10);
		TIME_ZONE_MAP.put("-9", MARK_TZ_N9);
		TIME_ZONE_MAP.put("-8", MARK_TZ_N8);
		TIME_ZONE_MAP.put("-7", MARK_TZ_N7);
		TIME_ZONE_MAP.put("-6", MARK_TZ_N6);
		TIME_ZONE_MAP.put("-5", MARK_TZ_N5);
		TIME_ZONE_MAP.put("-4", MARK_TZ_N4);
		TIME_ZONE_MAP.put("-3", MARK_TZ_N3);
		TIME_ZONE_MAP.put("-2", MARK_TZ_N2);
		TIME_ZONE_MAP.put("-1", MARK_TZ_N1);
		TIME_ZONE_MAP.put("0", MARK_TZ_0);
		TIME_ZONE_MAP.put("1", MARK_TZ_1);
		TIME_ZONE_MAP.put("2", MARK_TZ_2);
		TIME_ZONE_MAP.put("3", MARK_TZ_3);
		TIME_ZONE_MAP.put("4", MARK_TZ_4);
		TIME_ZONE_MAP.put("5", MARK_TZ_5);
		TIME_ZONE_MAP.put("6", MARK_TZ_6);
		TIME_ZONE_MAP.put("7", MARK_TZ_7);
		TIME_ZONE_MAP.put("8", MARK_TZ_8);
		TIME_ZONE_MAP.put("9", MARK_TZ_9);
		TIME_ZONE_MAP.put("10", MARK_TZ_10);
		TIME_ZONE_MAP.put("11", MARK_TZ_11);
		TIME_ZONE_MAP.put("12", MARK_TZ_12);
		TIME_ZONE_MAP.put("13", MARK_TZ_13);
		TIME_ZONE_MAP.put("14", MARK_TZ_14);

		// On the negative side only -9:30, -4:30 and -3:30 exist.
		TIME_ZONE_MAP.put("-9:30", MARK_TZ_N9_H);
		TIME_ZONE_MAP.put("-4:30", MARK_TZ_N4_H);
		TIME_ZONE_MAP.put("-3:30", MARK_TZ_N3_H);
		TIME_ZONE_MAP.put("3:30", MARK_TZ_3_H);
		TIME_ZONE_MAP.put("4:30", MARK_TZ_4_H);
		TIME_ZONE_MAP.put("5:30", MARK_TZ_5_H);
		TIME_ZONE_MAP.put("5:45", MARK_TZ_5_3Q);
		TIME_ZONE_MAP.put("6:30", MARK_TZ_6_H);
		TIME_ZONE_MAP.put("8:30", MARK_TZ_8_H);
		TIME_ZONE_MAP.put("8:45", MARK_TZ_8_3Q);
		TIME_ZONE_MAP.put("9:30", MARK_TZ_9_H);
		TIME_ZONE_MAP.put("10:30", MARK_TZ_10_H);
		TIME_ZONE_MAP.put("11:30", MARK_TZ_11_H);
		TIME_ZONE_MAP.put("12:30", MARK_TZ_12_H);
		TIME_ZONE_MAP.put("12:45", MARK_TZ_12_3Q);

		TIME_ZONE_MAP.put("+0", MARK_TZ_0);
		TIME_ZONE_MAP.put("+1", MARK_TZ_1);
		TIME_ZONE_MAP.put("+2", MARK_TZ_2);
		TIME_ZONE_MAP.put("+3", MARK_TZ_3);
		TIME_ZONE_MAP.put("+4", MARK_TZ_4);
		TIME_ZONE_MAP.put("+5", MARK_TZ_5);
		TIME_ZONE_MAP.put("+6", MARK_TZ_6);
		TIME_ZONE_MAP.put("+7", MARK_TZ_7);
		TIME_ZONE_MAP.put("+8", MARK_TZ_8);
		TIME_ZONE_MAP.put("+9", MARK_TZ_9);
		TIME_ZONE_MAP.put("+10", MARK_TZ_10);
		TIME_ZONE_MAP.put("+11", MARK_TZ_11);
		TIME_ZONE_MAP.put("+12", MARK_TZ_12);
		TIME_ZONE_MAP.put("+13", MARK_TZ_13);
		TIME_ZONE_MAP.put("+14", MARK_TZ_14);

		TIME_ZONE_MAP.put("+3:30", MARK_TZ_3_H);
		TIME_ZONE_MAP.put("+4:30", MARK_TZ_4_H);
		TIME_ZONE_MAP.put("+5:30", MARK_TZ_5_H);
		TIME_ZONE_MAP.put("+5:45", MARK_TZ_5_3Q);
		TIME_ZONE_MAP.put("+6:30", MARK_TZ_6_H);
		TIME_ZONE_MAP.put("+8:30", MARK_TZ_8_H);
		TIME_ZONE_MAP.put("+8:45", MARK_TZ_8_3Q);
		TIME_ZONE_MAP.put("+9:30", MARK_TZ_9_H);
		TIME_ZONE_MAP.put("+10:30", MARK_TZ_10_H);
		TIME_ZONE_MAP.put("+11:30", MARK_TZ_11_H);
		TIME_ZONE_MAP.put("+12:30", MARK_TZ_12_H);
		TIME_ZONE_MAP.put("+12:45", MARK_TZ_12_3Q);

	}

	public static int getTimezone(final String value) {

		// An unknown or null string leaves -1. A known one returns its code widened to int, and
		// every code in the map is positive; for example, "+5:30" gives 0x21 = 33.
		byte result = -1;

		if(TIME_ZONE_MAP.containsKey(value)) {
			result = TIME_ZONE_MAP.get(value);
		}

		return result;
	}

	public static String getTimezoneString(final int offsetFromUTC) {

		StringBuilder sb = new StringBuilder();

		// Hours are truncated toward zero and keep the sign, while minutes use the absolute value.
		// For example, 330 gives 5 and 30, so "+5:30", and -570 gives -9 and 30, so "-9:30"; both
		// are keys in TIME_ZONE_MAP.
		final int hours = offsetFromUTC / 60;

		int minutes = offsetFromUTC;
		if(minutes < 0){
			minutes = -minutes;
		}

		minutes = minutes % 60;

		// Whole hours are printed without minutes, so 0 gives "+0" and -300 gives "-5". "%+d"
		// always writes a sign, matching the "+" keys, and Locale.ENGLISH keeps ASCII digits
		// whatever the default locale.
		if(minutes == 0) {
			sb.append(String.format(Locale.ENGLISH, "%+d", hours));
		} else {
			sb.append(String.format(Locale.ENGLISH, "%+d:%02d", hours, minutes));
		}

		return sb.toString();
	}

	public final int mWidth;		// 地図の横幅
	public final int mHeight;	// 地図の縦高さ
	/**
	 * Holds one byte for each of width times height positions; all are zero at creation, which
	 * equals MARK_SEA.
	 */
	public final byte[] mMap;
	/**
	 * Public and changeable, unlike the size fields.
	 */
	public int mOriginX;	// 原点補正
	public int mOriginY;

	public MapData(final int w, final int h){

		mWidth = w;
		mHeight = h;
		mMap = new byte[mWidth * mHeight];
	}
}
