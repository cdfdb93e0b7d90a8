/*
 * Loads daylight-saving rules (twelve byte-valued fields per row, read from a downloaded file or
 * an app asset) and answers whether an instant is summer time for a rule number, a time zone or a
 * city. Rows from the loaded list are used as they are, except that rule numbers 41 to 45 are
 * computed in code, and -1 means always on. On top of that check, coarse week steps plus a
 * minute-level binary search find the instants where the state flips, which yield a city's current
 * or next period and let a time zone or a given start/end pair be matched back to a rule number.
 * The static checkDstRuleFile validates a rule file's layout and header totals before it is used,
 * and checkDstRamadanPeriod tests a Ramadan span against one rule.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;
import android.text.format.DateFormat;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * サマータイム適用期間を定義したルールです。
 *
 */
public final class DstRules {

	/** ログ出力用の有効フラグ。(デバッグ用) */
	public static final boolean ENABLE_LOG = false;

	/** each DST Rule data (no, start month, start day, start week, start hour, start minute, end month, end day, end week, end hour, end minute, flag). */
	private final List<byte[]> mData;

	/** [0]  DST Rule No. (01h ～ 28h) */
	private static final int INDEX_NO = 0;

	/** [1]  start month (BCD 01h ～ 12h) */
	private static final int INDEX_START_MONTH = 1;

	/** [2]  start day (BCD 01h ～ 31h, FEh=曜日指定) */
	private static final int INDEX_START_DAY = 2;

	/** [3]  start week (nth week * 10h + day of the week) */
	private static final int INDEX_START_WEEK = 3;

	/** [4]  start hour (BCD 00h ～ 24h) */
	private static final int INDEX_START_HOUR = 4;

	/** [5]  start minute (BCD 00h, 15h, 30h, 45h) */
	private static final int INDEX_START_MINUTE = 5;

	/** [6]  end month (BCD 01h ～ 12h) */
	private static final int INDEX_END_MONTH = 6;

	/** [7]  end day (BCD 01h ～ 31h, FEh=曜日指定) */
	private static final int INDEX_END_DAY = 7;

	/** [8]  end week (nth week * 10h + day of the week) */
	private static final int INDEX_END_WEEK = 8;

	/** [9]  end hour (BCD 00h ～ 24h) */
	private static final int INDEX_END_HOUR = 9;

	/** [10] end minute (BCD 00h, 15h, 30h, 45h) */
	private static final int INDEX_END_MINUTE = 10;

	/** [11] flag */
	private static final int INDEX_FLAG = 11;

	/** [11] flag. bit1  Applicable year (0=same year, 1=over year) */
	private static final int FLAG_OVER_YEAR_MASK = 0x02; // bit1

	/** [11] flag. bit0  Calculation condition (0=localtime, 1=UTC) */
	private static final int FLAG_USE_UTC_MASK = 0x01; // bit0

	/** DST Rule No.のマスク値。 */
	private static final int NO_MASK = 0xff;

	/** 最終週を意味する値。 14 * 10h + day of the week (14*16+0..14*16+6) */
	private static final int LAST_WEEK_VALUE = 14;

	/** 日付の代わりに週・曜日で指定することを意味する値。 */
	private static final byte UNUSE_DAY_DATA = (byte)-2;

	/** 読み込んだデータで未定義な値を意味する値。(undefine) */
	private static final byte UNDEFINE_DATA = (byte)-1;

	/** 各DST Ruleデータのうち、BCDのビットを操作するための右ビットシフト値。 */
	private static final int BCD_BIT_SHIFT = 4;

	/** 各DST Ruleデータのうち、BCDデータのビットマスク値。 */
	private static final int BCD_BIT_MASK = 0x0F; // 0x0F

	/** DST Ruleの定義数 */
	private static final int DST_DEFINE_SIZE = 45;

	/** DST Rule時間の変更ロジックで使用する単位時刻サイズ(1時間) */
	private static final long DST_OFFSET_ONE_HOUR = 60 * 60 * 1000;

	/** 常にサマータイム */
	public static final int DST_RULE_DST_ON = -1;

	/** ログ出力用の日時フォーマット */
	private static final CharSequence FORMAT = "yyyy\u5e74MM\u6708dd\u65e5 E\u66dc\u65e5 HH:mm z";

	/** UTCのタイムゾーン */
	private static final TimeZone TIME_ZONE_UTC = TimeCorrectInfo.getCommonTimeZoneUTC();

	/**
	 * インスタンスを生成します。
	 *
	 * @param aData data
	 */
	private DstRules(List<byte[]> aData) {
		// The list is kept as given; every lookup scans it in order and uses the first row whose
		// number matches, and each row holds the twelve bytes that load produced.
		mData = aData;
	}

	/**
	 * DST Rule file のレイアウトが正しいかを検証します。
	 *
	 * @param aFile ファイル
	 * @param aTarget target file (RULE/RULE_2 only)
	 * @return 問題ない場合 true
	 */
	public static boolean checkDstRuleFile(File aFile, AirDataConfig.DstInfoFiles.DstRule aTarget) {
		// NO_DATA survives only when no row is read or an IOException occurs, and any result other
		// than SUCCESS makes the method return false.
		AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
		// Only the two rule targets have a defined layout; any other target is rejected before the
		// file is touched.
		if (aTarget != AirDataConfig.DstInfoFiles.DstRule.RULE && aTarget != AirDataConfig.DstInfoFiles.DstRule.RULE_2) {
			throw new IllegalArgumentException("target=" + aTarget);
		}
		if (!aFile.exists()) {
			Log.w(Log.Tag.OTHER, "checkDstRuleFile() file is not found.");
			return false;
		}

		FileReader reader = null;
		String s = null;
		try {
			reader = FileReader.createFromFile(aFile);

			// size receives the twelve totals from the header line and count the running sum of
			// each column; size[0] left at -1 later means no header was read.
			int[] size = new int[12];
			int[] count = new int[12];
			Arrays.fill(size, -1);
			Arrays.fill(count, 0);
			boolean isTitle = true;
			int currentNo = 0;

			while ((s = reader.readLine()) != null) {
				String[] values = s.split(",");
				// Rows with fewer than twelve fields fail the whole file, while rows with more are
				// accepted and the extra fields ignored.
				if (values.length < 12) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + s);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				// The first line is a header of twelve decimal totals, one per column, which the
				// column sums must match at the end.
				if (isTitle) {
					isTitle = false;
					size[0]  = Integer.parseInt(values[0]);
					size[1]  = Integer.parseInt(values[1]);
					size[2]  = Integer.parseInt(values[2]);
					size[3]  = Integer.parseInt(values[3]);
					size[4]  = Integer.parseInt(values[4]);
					size[5]  = Integer.parseInt(values[5]);
					size[6]  = Integer.parseInt(values[6]);
					size[7]  = Integer.parseInt(values[7]);
					size[8]  = Integer.parseInt(values[8]);
					size[9]  = Integer.parseInt(values[9]);
					size[10] = Integer.parseInt(values[10]);
					size[11] = Integer.parseInt(values[11]);
					continue;
				}

				// Integer.decode accepts decimal as well as 0x-prefixed hex, so a cell can be
				// written either way.
				int no = Integer.decode(values[0]);
				int startMonth = Integer.decode(values[1]);
				int startDay = Integer.decode(values[2]);
				int startWeek = Integer.decode(values[3]);
				int startHour = Integer.decode(values[4]);
				int startMinute = Integer.decode(values[5]);
				int endMonth = Integer.decode(values[6]);
				int endDay = Integer.decode(values[7]);
				int endWeek = Integer.decode(values[8]);
				int endHour = Integer.decode(values[9]);
				int endMinute = Integer.decode(values[10]);
				int flag = Integer.decode(values[11]);

				// Sums are added before the row is checked, so a rejected row still counts, but
				// that only matters on the success path, where no row was rejected.
				count[0] += no;
				count[1] += startMonth;
				count[2] += startDay;
				count[3] += startWeek;
				count[4] += startHour;
				count[5] += startMinute;
				count[6] += endMonth;
				count[7] += endDay;
				count[8] += endWeek;
				count[9] += endHour;
				count[10] += endMinute;
				count[11] += flag;

				// Rule numbers must run 1, 2, 3… in order and stay within 1 to 40; rows numbered
				// 1, 2, 4 fail on the third row because currentNo is 3.
				if (++currentNo != no || no < 1 || 40 < no) {
					Log.w(Log.Tag.OTHER, "invalid no:" + s);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				// Months are BCD: 0x01 to 0x09 (1 to 9) and 0x10 to 0x12 (16 to 18), or 0xFF (255)
				// for undefined; decimal 10 therefore fails.
				if ((startMonth < 1 || 9 < startMonth)
						&& (startMonth < 16 || 18 < startMonth)
						&& startMonth != 255) {
					Log.w(Log.Tag.OTHER, "invalid start month:" + s);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				// BCD days 0x01 to 0x31 map to the decimal ranges 1 to 9, 16 to 25, 32 to 41 and
				// 48 to 49; 0xFE (254) means the week field gives the date and 0xFF means
				// undefined.
				if ((startDay < 1 || 9 < startDay)
						&& (startDay < 16 || 25 < startDay)
						&& (startDay < 32 || 41 < startDay)
						&& (startDay < 48 || 49 < startDay)
						&& startDay != 254
						&& startDay != 255) {
					Log.w(Log.Tag.OTHER, "invalid start day:" + s);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				// The week byte is week number times 0x10 plus weekday 0 to 6, with weeks 0 to 5
				// and 0xE (224 to 230) for the last week; for example 0x20 (32) is week 2, weekday
				// 0.
				if ((startWeek < 0 || 6 < startWeek)
						&& (startWeek < 16 || 22 < startWeek)
						&& (startWeek < 32 || 38 < startWeek)
						&& (startWeek < 48 || 54 < startWeek)
						&& (startWeek < 64 || 70 < startWeek)
						&& (startWeek < 80 || 86 < startWeek)
						&& (startWeek < 224 || 230 < startWeek)
						&& startWeek != 254
						&& startWeek != 255) {
					Log.w(Log.Tag.OTHER, "invalid start week:" + s);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				// BCD hours 0x00 to 0x24 give the ranges 0 to 9, 16 to 25 and 32 to 36, so 0x24
				// (36), hour 24, is allowed.
				if ((startHour < 0 || 9 < startHour)
						&& (startHour < 16 || 25 < startHour)
						&& (startHour < 32 || 36 < startHour)
						&& startHour != 255) {
					Log.w(Log.Tag.OTHER, "invalid start hour:" + s);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				// Only BCD minutes 0x00, 0x15, 0x30 and 0x45 are accepted, which are 0, 21, 48 and
				// 69 in decimal, plus 255.
				if (startMinute != 0 && startMinute != 21 && startMinute != 48 && startMinute != 69 && startMinute != 255) {
					Log.w(Log.Tag.OTHER, "invalid start minute:" + s);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				// The end fields are checked against the same ranges as the matching start fields.
				if ((endMonth < 1 || 9 < endMonth)
						&& (endMonth < 16 || 18 < endMonth)
						&& endMonth != 255) {
					Log.w(Log.Tag.OTHER, "invalid end month:" + s);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				if ((endDay < 1 || 9 < endDay)
						&& (endDay < 16 || 25 < endDay)
						&& (endDay < 32 || 41 < endDay)
						&& (endDay < 48 || 49 < endDay)
						&& endDay != 254
						&& endDay != 255) {
					Log.w(Log.Tag.OTHER, "invalid end day:" + s);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				if ((endWeek < 0 || 6 < endWeek)
						&& (endWeek < 16 || 22 < endWeek)
						&& (endWeek < 32 || 38 < endWeek)
						&& (endWeek < 48 || 54 < endWeek)
						&& (endWeek < 64 || 70 < endWeek)
						&& (endWeek < 80 || 86 < endWeek)
						&& (endWeek < 224 || 230 < endWeek)
						&& endWeek != 254
						&& endWeek != 255) {
					Log.w(Log.Tag.OTHER, "invalid end week:" + s);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				if ((endHour < 0 || 9 < endHour)
						&& (endHour < 16 || 25 < endHour)
						&& (endHour < 32 || 36 < endHour)
						&& endHour != 255) {
					Log.w(Log.Tag.OTHER, "invalid end hour:" + s);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				if (endMinute != 0 && endMinute != 21 && endMinute != 48 && endMinute != 69 && endMinute != 255) {
					Log.w(Log.Tag.OTHER, "invalid end minute:" + s);
					result = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				// RULE rows may use flag bits 0 and 1 (values 0 to 3) and RULE_2 rows bits 0 to 3
				// (values 0 to 15); 255 is accepted for both.
				if (aTarget == AirDataConfig.DstInfoFiles.DstRule.RULE) {
					if ((flag < 0 || 3 < flag)
							&& flag != 255) {
						Log.w(Log.Tag.OTHER, "invalid flag:" + s);
						result = AirDataConfig.CheckFileResult.FORMAT_ERR;
						break;
					}
				} else if (aTarget == AirDataConfig.DstInfoFiles.DstRule.RULE_2) {
					if ((flag < 0 || 15 < flag)
							&& flag != 255) {
						Log.w(Log.Tag.OTHER, "invalid flag:" + s);
						result = AirDataConfig.CheckFileResult.FORMAT_ERR;
						break;
					}
				}
			}

			// The totals are compared only when a header was read and no row failed; with header
			// 0x03 in the first column and two rows numbered 1 and 2, count[0] is 3 and that
			// column passes.
			if (size[0] != -1 && result != AirDataConfig.CheckFileResult.FORMAT_ERR) {
				boolean sizeCheck = true;
				for (int i = 0; i < 12; i++) {
					sizeCheck &= (size[i] == count[i]);
				}
				if (sizeCheck) {
					result = AirDataConfig.CheckFileResult.SUCCESS;
				} else {
					result = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
				}
				if (!sizeCheck) {
					Log.w(Log.Tag.OTHER, "checkDstRuleFile size=" + Arrays.toString(size) + ", count=" + Arrays.toString(count));
				}
			}
		} catch (NumberFormatException e) {
			// A non-numeric cell in the header or in any row ends the scan with FORMAT_ERR.
			Log.w(Log.Tag.OTHER, "Unknown value:" + s, e);
			result = AirDataConfig.CheckFileResult.FORMAT_ERR;
		} catch (IOException e) {
			// An I/O failure keeps whatever result was set before it, so the method returns false.
			Log.w(Log.Tag.OTHER, "catch:", e);
		} finally {
			// The reader is closed on every path, including after a parse or I/O error.
			if (reader != null) {
				reader.close();
			}
		}

		// The detailed result is only logged; callers see just a boolean.
		boolean ret = (result == AirDataConfig.CheckFileResult.SUCCESS);
		Log.Tag TAG = Log.Tag.OTHER;
		Log.d(TAG, "checkDstRuleFile() ret=" + ret);
		Log.d(TAG, "[VALD] " + aFile.getName() + ", result=" + result);
		return ret;
	}

	/**
	 * コモンTimeZoneでCalendarを生成します。
	 *
	 * @param aTimeZone タイムゾーン
	 * @param aTimeInMillis aTimeInMillis
	 * @return Calendar
	 */
	private static Calendar createCalendar(TimeZone aTimeZone, long aTimeInMillis) {
		// Every calendar in this class is built through this one method, so all comparisons share
		// the same calendar setup.
		return TimeCorrectInfo.getCommonCalendar(aTimeZone, aTimeInMillis);
	}

	/**
	 * コモンTimeZoneで時(hour)単位(分・秒・ミリ秒が0)のCalendarを生成します。
	 *
	 * @param aTimeZone タイムゾーン
	 * @param aTimeInMillis aTimeInMillis
	 * @return Calendar
	 */
	private static Calendar createHourCalendar(TimeZone aTimeZone, long aTimeInMillis) {
		// The minute is zeroed as well, so the calendar starts exactly on the hour; the fixed
		// rules 41 to 45 then set only the hour they need.
		Calendar ret = createMinuteCalendar(aTimeZone, aTimeInMillis);
		ret.set(Calendar.MINUTE, 0);
		return ret;
	}

	/**
	 * コモンTimeZoneで分(minute)単位(秒・ミリ秒が0)のCalendarを生成します。
	 *
	 * @param aTimeZone タイムゾーン
	 * @param aTimeInMillis aTimeInMillis
	 * @return Calendar
	 */
	private static Calendar createMinuteCalendar(TimeZone aTimeZone, long aTimeInMillis) {
		// Seconds and milliseconds are zeroed so that rule boundaries fall on whole minutes and
		// two boundaries built from the same rule compare equal.
		Calendar ret = createCalendar(aTimeZone, aTimeInMillis);
		ret.set(Calendar.SECOND, 0);
		ret.set(Calendar.MILLISECOND, 0);
		return ret;
	}

	/**
	 * サマータイム判定用のインターフェースです。
	 *
	 */
	private interface IDstCheckable {

		/**
		 * 指定したミリ秒がサマータイム適用期間かを取得します。
		 *
		 * @param aTimeInMillis target milliseconds
		 * @return サマータイムの場合 true
		 */
		boolean isSummerTime(long aTimeInMillis);
	}

	/**
	 * 指定した2点間を二分探索し、サマータイムが切り替わる時刻を分単位で求めます。
	 *
	 * @param aLeft dst left
	 * @param aRight dst right
	 * @param aDstCheck サマータイム判定用のintarface
	 * @return 検索結果のミリ秒
	 */
	private static long getChangeDstTime(IDstCheckable aDstCheck, long aLeft, long aRight) {
		// Both ends are moved down to their minute and 1 ms is added; for example 125000 becomes
		// 120001, so each probe lies just after a minute mark.
		long left = aLeft - aLeft % 60000 + 1; // 端点を1分刻みにするトリックと端点重複が起きないようにするための+1
		long right = aRight - aRight % 60000 + 1; // 端点を1分刻みにするトリックと端点重複が起きないようにするための+1

		// Once the ends are equal or one minute apart, the answer is whichever of the two minutes
		// begins the new state.
		if (left == right || left + 60000 == right) {
			boolean isSummerTime = aDstCheck.isSummerTime(left);
			boolean isSummerTimeNextMinute = aDstCheck.isSummerTime(left + 60000);
			// The flip lies between left and the next minute, so the later minute is returned as
			// the first instant in the new state.
			if (isSummerTime != isSummerTimeNextMinute) {
				return left + 60000;
			}
			return left;
		}

		// The midpoint is taken from the unaligned inputs; each call roughly halves the range, so
		// a one-week range of 10080 minutes needs about 14 levels.
		long central = (aLeft + aRight) / 2;
		// The half whose two ends differ in state is kept: when aLeft and central agree, the flip
		// must lie between central and aRight.
		boolean isSummerTimeLeft = aDstCheck.isSummerTime(aLeft);
		boolean isSummerTimeCentral = aDstCheck.isSummerTime(central);
		if (isSummerTimeLeft == isSummerTimeCentral) {
			// 端点値が同じ結果。左端点を捨ててcentralを新しい左端点に置き換える。
			return getChangeDstTime(aDstCheck, central, aRight);
		}
		// 端点値が異なる結果。右端点を捨ててcentralを新しい右端点に置き換える。
		return getChangeDstTime(aDstCheck, aLeft, central);
	}

	/**
	 * 指定した時刻から1週間単位でサマータイム状態が変化する時刻を探します。
	 *
	 * @param aCheckTimeInMillis 初期値
	 * @param aIsSummerTimeCheckTime true:過去方向(1週間前)に検索, false:未来方向(1週間後)に検索
	 * @param aDstCheck サマータイム判定用のintarface
	 * @return 変化時刻。見つからない場合、初期値がサマータイムなら0、それ以外は-1。
	 */
	private static long getChangeDstTime(IDstCheckable aDstCheck, long aCheckTimeInMillis, boolean aIsSummerTimeCheckTime) {
		// The state at the starting point decides the search direction: back one week at a time
		// from summer time, forward from standard time.
		boolean isSummerTimeCheckTime = aDstCheck.isSummerTime(aCheckTimeInMillis);
		long diff = ((aIsSummerTimeCheckTime) ? -1 : 1) * TimeUnit.DAYS.toMillis(7); // 1week
		long newCheckTimeInMillis = aCheckTimeInMillis;
		// At most 60 week steps (about 420 days) are tried, more than a year, so a rule that flips
		// yearly is always reached within the loop.
		for (int count = 0; count <= 60; count++) {
			if (count == 60) {
				Log.w(Log.Tag.OTHER, "not found change Dst Time. dst=" + isSummerTimeCheckTime);
				return (isSummerTimeCheckTime) ? 0 /* 0:常にサマータイム */ : -1 /* -1:サマータイムなし */;
			}

			// After the loop ends early, newCheckTimeInMillis is the first week point in the other
			// state, so the flip lies within the last step.
			newCheckTimeInMillis += diff; // +=1 week
			if (isSummerTimeCheckTime != aDstCheck.isSummerTime(newCheckTimeInMillis)) {
				break;
			}
		}

		// The binary search needs its earlier end first, so a backward search passes the stepped
		// point as the left end.
		long ret = (aIsSummerTimeCheckTime) ? getChangeDstTime(aDstCheck, newCheckTimeInMillis, aCheckTimeInMillis) // 1週間前の変化なので逆順
		                                    : getChangeDstTime(aDstCheck, aCheckTimeInMillis, newCheckTimeInMillis);
		return ret;
	}

	/**
	 * 指定したindexのnoを取得します。
	 *
	 * @param aIndex index
	 * @return no
	 */
	private int getNo(int aIndex) {
		// The mask reads the byte as unsigned, so a number stored as 0x80 or higher stays
		// positive.
		return mData.get(aIndex)[0] & NO_MASK; // bit0 - bit7 only
	}

	/**
	 * 未定義な値が設定されているかを判定します。
	 *
	 * @param aIndex index
	 * @return 未定義データの場合true
	 */
	private boolean isUndefine(int aIndex) {
		// A single 0xFF in any field, flag included, marks the whole row as undefined.
		for (byte b : mData.get(aIndex)) {
			if (b == UNDEFINE_DATA) {
				return true;
			}
		}
		return false;
	}

	/**
	 * データをロードします。
	 *
	 * @param aReader ファイル
	 * @param aData sourcc data
	 * @throws IOException IOException
	 */
	private static void load(FileReader aReader, List<byte[]> aData) throws IOException {
		String s = null;
		boolean isTitle = true;
		// Rows are read until the end of the stream; bad rows are logged and skipped instead of
		// stopping the load.
		while ((s = aReader.readLine()) != null) {
			// The header of column totals is only used by checkDstRuleFile, so loading skips it.
			if (isTitle) {
				isTitle = false;
				continue;
			}
			String[] values = s.split(",");
			// Unlike the check, loading needs exactly twelve fields, so a row with extra fields is
			// dropped here.
			if (values.length != 12) { // 各DST Ruleデータは12項目固定
				Log.w(Log.Tag.OTHER, "Unknown DST Rule data:" + s);
				continue;
			}
			try {
				byte[] value = new byte[12];
				for (int i = 0; i < 12; i++) {
					// Masking to 0xFF keeps a value as one unsigned byte: 254 becomes (byte)-2,
					// equal to UNUSE_DAY_DATA, and 255 becomes (byte)-1, equal to UNDEFINE_DATA.
					value[i] = (byte)(Integer.decode(values[i]) & 0xFF); // BYTE範囲(0-255)
				}
				aData.add(value);
			} catch (NumberFormatException e) {
				Log.w(Log.Tag.OTHER, "Unknown value:" + s, e);
			}
		}
	}

	/**
	 * DST Rule情報をロードします。
	 * 端末にDLデータが格納されている場合は、それを使用します。
	 *
	 * @param aContext コンテキスト
	 * @param aTarget target file (RULE/RULE_2 only)
	 * @return DST Rule情報
	 */
	public static DstRules loadDstRules(Context aContext, AirDataConfig.DstInfoFiles.DstRule aTarget) {
		// The same two targets as checkDstRuleFile are allowed; any other target is rejected.
		if (aTarget != AirDataConfig.DstInfoFiles.DstRule.RULE && aTarget != AirDataConfig.DstInfoFiles.DstRule.RULE_2) {
			throw new IllegalArgumentException("target=" + aTarget);
		}

		List<byte[]> data = new ArrayList<byte[]>();
		// The global DST version state decides whether a downloaded copy should be tried before
		// the bundled asset.
		boolean isLocalCopiedFile = CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().isUseDownloadFile();

		// ダウンロードしたファイルを使用する場合は、それを読み込みます。
		if (isLocalCopiedFile) {
			// If the downloaded file is missing, cannot be read or yields no valid row, data stays
			// empty and the asset is used instead.
			File localDstRule = aTarget.getLocalFile(aContext, false);
			if (localDstRule.exists()) {
				FileReader reader = null;
				try {
					reader = FileReader.createFromFile(localDstRule);
					load(reader, data);
				} catch (IOException e) {
					Log.w(Log.Tag.OTHER, "catch:", e);
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
			}
		}

		// データが読み込まれなかったらAssetsから読み込みます。
		if (data.isEmpty()) {
			// The asset is read only when no row was loaded above, so any valid row in the
			// downloaded copy wins over the asset.
			FileReader reader = null;
			try {
				// The asset path comes from the target's local-file lookup called with true.
				reader = FileReader.createFromAssets(aContext, aTarget.getLocalFile(aContext, true).getPath());
				load(reader, data);
			} catch (IOException e) {
				Log.w(Log.Tag.OTHER, "catch:", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
		return new DstRules(data);
	}

	/**
	 * ファイルからDST Rule情報をロードします。
	 *
	 * @param file Rule file
	 * @return DST Rule情報
	 */
	public static DstRules loadDstRulesFromFile(File file) {
		// There is no fallback here: a missing or unreadable file yields an instance with no rows,
		// for which every rule lookup returns false.
		List<byte[]> data = new ArrayList<>();

		if (file.exists()) {
			FileReader reader = null;
			try {
				reader = FileReader.createFromFile(file);
				load(reader, data);
			} catch (IOException e) {
				Log.w(Log.Tag.OTHER, "catch:", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
		return new DstRules(data);
	}

	/**
	 * byte配列DstRuleデータのカレンダーに対するデータ設定(start)を行います。
	 *
	 * @param aRule rule value
	 * @param aCalendar target calendar
	 */
	private static void setDstStartData(byte[] aRule, Calendar aCalendar) {
		// The BCD month is converted and reduced by one because Calendar months start at 0; for
		// example 0x10 gives 10, which sets November.
		aCalendar.set(Calendar.MONTH, BleUtil.toIntFromBCD(aRule[INDEX_START_MONTH]) - 1);
		// A day byte of 0xFE means the date is given as the nth weekday of the month instead of a
		// day of the month.
		if (aRule[INDEX_START_DAY] == UNUSE_DAY_DATA) {
			// set day of week
			int week = (aRule[INDEX_START_WEEK] >> BCD_BIT_SHIFT) & BCD_BIT_MASK;
			int dayOfWeek = (aRule[INDEX_START_WEEK] & BCD_BIT_MASK);
			if (week == LAST_WEEK_VALUE) {
				// 14 * 10h + day of the week Last week (week number = -1)
				week = -1;
			}
			// Weekday 0 becomes Calendar.SUNDAY (1), so 0x20 means the second Sunday and 0xE0 the
			// last Sunday.
			aCalendar.set(Calendar.DAY_OF_WEEK, dayOfWeek + 1);
			// Week 14 has already been mapped to -1, which Calendar reads as the last such weekday
			// in the month.
			aCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
		} else {
			// set day of month
			aCalendar.set(Calendar.DAY_OF_MONTH, BleUtil.toIntFromBCD(aRule[INDEX_START_DAY]));
		}
		// set hour, minute
		aCalendar.set(Calendar.HOUR_OF_DAY, BleUtil.toIntFromBCD(aRule[INDEX_START_HOUR]));
		// Hour and minute are set from BCD, so 0x30 gives minute 30.
		aCalendar.set(Calendar.MINUTE, BleUtil.toIntFromBCD(aRule[INDEX_START_MINUTE]));
	}

	/**
	 * byte配列DstRuleデータのカレンダーに対するデータ設定(end)を行います。
	 *
	 * @param aRule rule value
	 * @param aCalendar target calendar
	 */
	private static void setDstEndData(byte[] aRule, Calendar aCalendar) {
		// Mirrors setDstStartData using the end fields; callers choose the year first by building
		// the calendar from the target time.
		aCalendar.set(Calendar.MONTH, BleUtil.toIntFromBCD(aRule[INDEX_END_MONTH]) - 1);
		if (aRule[INDEX_END_DAY] == UNUSE_DAY_DATA) {
			// set day of week
			int week = (aRule[INDEX_END_WEEK] >> BCD_BIT_SHIFT) & BCD_BIT_MASK;
			int dayOfWeek = (aRule[INDEX_END_WEEK] & BCD_BIT_MASK);
			if (week == LAST_WEEK_VALUE) {
				// 14 * 10h + day of the week Last week (week number = -1)
				week = -1;
			}
			aCalendar.set(Calendar.DAY_OF_WEEK, dayOfWeek + 1);
			aCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
		} else {
			// set day of month
			aCalendar.set(Calendar.DAY_OF_MONTH, BleUtil.toIntFromBCD(aRule[INDEX_END_DAY]));
		}
		// set hour, minute
		aCalendar.set(Calendar.HOUR_OF_DAY, BleUtil.toIntFromBCD(aRule[INDEX_END_HOUR]));
		aCalendar.set(Calendar.MINUTE, BleUtil.toIntFromBCD(aRule[INDEX_END_MINUTE]));
	}

	/**
	 * 指定したDstRuleでサマータイム状態であるかを判定します。
	 *
	 * @param aRule rule value
	 * @param aTimeZone タイムゾーン
	 * @param aDstOffsetMinutes サマー中のオフセット値
	 * @param aTimeInMillis target time
	 * @return サマータイムの場合true
	 */
	private static boolean isSummerTime(TimeZone aTimeZone, long aTimeInMillis, int aDstOffsetMinutes, byte[] aRule) {
		// Flag bit 0 selects UTC for the boundary calculation instead of the given zone.
		boolean isCalcUTC =  ((aRule[INDEX_FLAG] & FLAG_USE_UTC_MASK) != 0);
		// Both boundaries and the checked instant use this zone, so their fields are compared in
		// the same zone.
		TimeZone timeZone = (isCalcUTC ? TIME_ZONE_UTC : aTimeZone);
		Calendar checkTime = createCalendar(timeZone, aTimeInMillis);

		// calc start
		Calendar dstStart = createMinuteCalendar(timeZone, aTimeInMillis);
		// Both boundaries start from the checked instant, so they fall in the same calendar year
		// as that instant.
		Calendar dstEnd = createMinuteCalendar(timeZone, aTimeInMillis);

		// Fields not set by the rule, such as the year, come from the target time.
		setDstStartData(aRule, dstStart);
		setDstEndData(aRule, dstEnd);

		// Identical start and end describe a rule that is summer time all year, so no range test
		// is needed.
		if (dstStart.equals(dstEnd)) {
			// start=end
			return true;
		}

		// For local-time rules the end moves earlier by the DST offset; with a 60-minute offset,
		// an end at 3:00 becomes 2:00 in the zone.
		if (!isCalcUTC) {
			dstEnd.setTimeInMillis(dstEnd.getTimeInMillis() - TimeUnit.MINUTES.toMillis(aDstOffsetMinutes));
		}

		// With the over-year flag the season wraps past New Year, so it is summer time unless the
		// time lies strictly between end and start; for an October start and March end, a January
		// date gives true.
		boolean isApplicableYear = ((aRule[INDEX_FLAG] & FLAG_OVER_YEAR_MASK) != 0);
		return (isApplicableYear ? !isSummerTime(checkTime, dstEnd, dstStart) : isSummerTime(checkTime, dstStart, dstEnd));
	}

	/**
	 * 指定したDstRuleでサマータイム状態であるかを判定します。
	 *
	 * @param aDstRule DST Rule No.
	 * @param aTimeZone タイムゾーン
	 * @param aDstOffsetMinutes サマー中のオフセット値
	 * @param aTimeInMillis target time
	 * @param checkRamadan Ramadan期間を考慮するか
	 * @return サマータイムの場合true
	 */
	private boolean isSummerTime(int aDstRule, TimeZone aTimeZone, int aDstOffsetMinutes, long aTimeInMillis, boolean checkRamadan) {
		// -1 and the fixed numbers 41 to 45 need no loaded row; every other number is looked up in
		// the file data.
		if (aDstRule == DST_RULE_DST_ON) {
			// 常にサマータイム時刻
			return true;
		} else if (aDstRule == 41) {
			return isSummerTimeOnDstRule41(aTimeZone, aTimeInMillis);
		} else if (aDstRule == 42) {
			return isSummerTimeOnDstRule42(aTimeZone, aTimeInMillis);
		} else if (aDstRule == 43) {
			return isSummerTimeOnDstRule43(aTimeZone, aTimeInMillis);
		} else if (aDstRule == 44) {
			return isSummerTimeOnDstRule44(aTimeZone, aTimeInMillis);
		} else if (aDstRule == 45) {
			return isSummerTimeOnDstRule45(aTimeZone, aTimeInMillis);
		}

		// Only the first row with the requested number counts; an unknown number gives false.
		for (int i = 0; i < getSize(); i++) {
			if (getNo(i) == aDstRule) {
				// An undefined row means no summer time at all, even during the rule's dates.
				if (isUndefine(i)) {
					return false;
				}
				// When the Ramadan check is on and the time falls in a Ramadan period for this
				// rule, the result is standard time.
				if (checkRamadan) {
					// Ramadan期間中はサマータイムとしない
					if (CasioLib.getInstance().getAirData().getDstInfo().getDstRamadan().isRamadan(aDstRule, aTimeZone, aTimeInMillis, aDstOffsetMinutes)) {
						return false;
					}
				}

				return isSummerTime(aTimeZone, aTimeInMillis, aDstOffsetMinutes, getData(i));
			}
		}
		return false;
	}

	/**
	 * 指定したTimeZoneで指定時刻がサマータイム時刻かを判定します。
	 *
	 */
	private static boolean isSummerTime(TimeZone aTimeZone, long aTimeInMillis) {
		// Relies on the platform zone data: any non-zero DST offset at that instant counts as
		// summer time.
		return (TimeCorrectInfo.getCommonCalendar(aTimeZone, aTimeInMillis).get(Calendar.DST_OFFSET) != 0);
	}

	/**
	 * 指定した都市情報でサマータイム状態であるかを判定します。
	 *
	 * @param aCity city info
	 * @param aDeviceType target DevicdeType
	 * @param aTimeInMillis target time
	 * @param checkRamadan Ramadan期間を考慮するか
	 * @return サマータイムの場合true
	 */
	private boolean isSummerTime(CityInfo aCity, CasioLibUtil.DeviceType aDeviceType, long aTimeInMillis, boolean checkRamadan) {
		// Rule number, zone and DST offset are all taken from the city for the given device type.
		return isSummerTime(
				aCity.getDstRule(aDeviceType),
				TimeCorrectInfo.getCommonTimeZoneGMT(aCity.getTimeZoneString(aDeviceType)),
				aCity.getDstDiff(aDeviceType),
				aTimeInMillis,
				checkRamadan);
	}

	private static boolean isSummerTime(Calendar checkTime, Calendar dstStart, Calendar dstEnd) {
		// Both ends are excluded, so the exact start instant counts as standard time.
		return checkTime.after(dstStart) && checkTime.before(dstEnd);
	}

	/**
	 * DST Rule 41 (10月第3日曜日0:00開始、2月第3日曜日(特定年は第4日曜日)0:00の1時間前終了)でサマータイムかを判定します。
	 */
	private static boolean isSummerTimeOnDstRule41(TimeZone aTimeZone, long aTimeInMillis) {
		// The checked instant keeps its seconds while the boundaries are cut to whole hours.
		Calendar checkTime = createCalendar(aTimeZone, aTimeInMillis);
		final int[] changeTargetYears = {
				2012,
				2015,
				2023,
				2026,
				2034,
				2037,
				2039,
				2042,
				2045,
				2048,
				2050,
				2053,
				2061,
				2064,
				2066,
				2072,
				2075,
				2077,
				2080,
				2091,
		};

		// Years in the list use the fourth Sunday of February for the end instead of the third.
		int year = checkTime.get(Calendar.YEAR);
		boolean isNormalYear = true;
		for (int target : changeTargetYears) {
			if (year == target) {
				isNormalYear = false;
				break;
			}
		}

		// Start is the third Sunday of October at 0:00 in the checked year.
		Calendar dstStart = createHourCalendar(aTimeZone, aTimeInMillis);
		dstStart.set(Calendar.MONTH, Calendar.OCTOBER);
		dstStart.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		dstStart.set(Calendar.DAY_OF_WEEK_IN_MONTH, 3);
		dstStart.set(Calendar.HOUR_OF_DAY, 0);

		// 1時間前
		Calendar dstEnd = createHourCalendar(aTimeZone, aTimeInMillis);
		// End is the third or fourth Sunday of February at 0:00, then moved back one hour.
		dstEnd.set(Calendar.MONTH, Calendar.FEBRUARY);
		dstEnd.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		dstEnd.set(Calendar.DAY_OF_WEEK_IN_MONTH, (isNormalYear ? 3 : 4));
		dstEnd.set(Calendar.HOUR_OF_DAY, 0);
		dstEnd.setTimeInMillis(dstEnd.getTimeInMillis() - DST_OFFSET_ONE_HOUR);
		// The season wraps the year end, so the test is inverted: summer time unless between the
		// February end and the October start of the same year.
		return (!isSummerTime(checkTime, dstEnd, dstStart));
	}

	/**
	 * DST Rule 42 (3月最終日曜日の2日前2:00開始、10月最終日曜日2:00の1時間前終了)でサマータイムかを判定します。
	 */
	private static boolean isSummerTimeOnDstRule42(TimeZone aTimeZone, long aTimeInMillis) {
		// Both boundaries lie within one year, so the plain start-to-end test applies.
		Calendar checkTime = createCalendar(aTimeZone, aTimeInMillis);

		// Start is two days before the last Sunday of March, at 2:00.
		Calendar dstStart = createHourCalendar(aTimeZone, aTimeInMillis);
		dstStart.set(Calendar.MONTH, Calendar.MARCH);
		dstStart.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		dstStart.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		dstStart.set(Calendar.HOUR_OF_DAY, 2);
		// The get call resolves the last Sunday first; the later DAY_OF_MONTH set then wins,
		// giving the Friday two days earlier.
		dstStart.set(Calendar.DAY_OF_MONTH, dstStart.get(Calendar.DAY_OF_MONTH) - 2); // 2日前

		Calendar dstEnd = createHourCalendar(aTimeZone, aTimeInMillis);
		dstEnd.set(Calendar.MONTH, Calendar.OCTOBER);
		dstEnd.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		dstEnd.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		dstEnd.set(Calendar.HOUR_OF_DAY, 2);
		dstEnd.setTimeInMillis(dstEnd.getTimeInMillis() - DST_OFFSET_ONE_HOUR); // minus 1hour

		return isSummerTime(checkTime, dstStart, dstEnd);
	}

	/**
	 * 対象年のうるう年を判定します。
	 */
	private static boolean isLeapYear(int aYear) {
		// Gregorian rule: 2024 is a leap year, 2100 is not, and 2000 is.
		return ((aYear % 4) == 0) && ((aYear % 100) != 0 || (aYear % 400) == 0);
	}

	/**
	 * DST Rule 43 (3月22日(特定年は21日)0:00開始、9月22日(特定年は21日)0:00の1時間前終了)でサマータイムかを判定します。
	 */
	private static boolean isSummerTimeOnDstRule43(TimeZone aTimeZone, long aTimeInMillis) {
		Calendar checkTime = createCalendar(aTimeZone, aTimeInMillis);

		int year = checkTime.get(Calendar.YEAR);
		boolean useDay21;

		// Which day is used depends on the year band; for example 2025 uses the 21st because 2024
		// is a leap year, while 2027 uses the 22nd.
		if (2000 <= year && year <= 2023) {
			useDay21 = (year == 2000 || isLeapYear(year));
		} else if (2024 <= year && year <= 2055) {
			useDay21 = (isLeapYear(year) || isLeapYear(year - 1));
		} else if (2056 <= year && year <= 2087) {
			useDay21 = (isLeapYear(year) || isLeapYear(year - 1) || isLeapYear(year - 2));
		} else {
			useDay21 = (2088 <= year && year <= 2099);
		}

		// The same day number, 21 or 22, is used for both the March start and the September end.
		Calendar dstStart = createHourCalendar(aTimeZone, aTimeInMillis);
		dstStart.set(Calendar.MONTH, Calendar.MARCH);
		dstStart.set(Calendar.DAY_OF_MONTH, (useDay21 ? 21 : 22));
		dstStart.set(Calendar.HOUR_OF_DAY, 0);

		Calendar dstEnd = createHourCalendar(aTimeZone, aTimeInMillis);
		dstEnd.set(Calendar.MONTH, Calendar.SEPTEMBER);
		dstEnd.set(Calendar.DAY_OF_MONTH, (useDay21 ? 21 : 22));
		dstEnd.set(Calendar.HOUR_OF_DAY, 0);
		dstEnd.setTimeInMillis(dstEnd.getTimeInMillis() - DST_OFFSET_ONE_HOUR);

		return isSummerTime(checkTime, dstStart, dstEnd);
	}

	/**
	 * DST Rule 44 (3月最終木曜日24:00開始、9月最終金曜日0:00の1時間前終了)でサマータイムかを判定します。
	 */
	private static boolean isSummerTimeOnDstRule44(TimeZone aTimeZone, long aTimeInMillis) {
		// The plain start-to-end test is used because the period does not cross the year end.
		Calendar checkTime = createCalendar(aTimeZone, aTimeInMillis);

		Calendar dstStart = createHourCalendar(aTimeZone, aTimeInMillis);
		dstStart.set(Calendar.MONTH, Calendar.MARCH);
		dstStart.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
		dstStart.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		// Hour 24 on the last Thursday of March sets the start at midnight at the end of that
		// Thursday.
		dstStart.set(Calendar.HOUR_OF_DAY, 24); // 0:00 of next day

		Calendar dstEnd = createHourCalendar(aTimeZone, aTimeInMillis);
		dstEnd.set(Calendar.MONTH, Calendar.SEPTEMBER);
		dstEnd.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		dstEnd.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		dstEnd.set(Calendar.HOUR_OF_DAY, 0);
		// If the last Friday of September falls on or after the 28th, the Friday a week earlier is
		// used; a last Friday on the 29th gives the 22nd.
		if (dstEnd.get(Calendar.DAY_OF_MONTH) >= 28) {
			dstEnd.set(Calendar.DAY_OF_WEEK_IN_MONTH, -2); // 最終週の1つ前の金曜日
		}
		dstEnd.setTimeInMillis(dstEnd.getTimeInMillis() - DST_OFFSET_ONE_HOUR); // minus 1hour
		return isSummerTime(checkTime, dstStart, dstEnd);
	}

	/**
	 * DST Rule 45 (3月最終日曜日の前日22:00開始、10月最終日曜日の前日23:00の1時間前終了)でサマータイムかを判定します。
	 */
	private static boolean isSummerTimeOnDstRule45(TimeZone aTimeZone, long aTimeInMillis) {
		// The checked instant keeps full precision; the boundaries are cut to the hour.
		Calendar checkTime = createCalendar(aTimeZone, aTimeInMillis);

		Calendar dstStart = createHourCalendar(aTimeZone, aTimeInMillis);
		dstStart.set(Calendar.MONTH, Calendar.MARCH);
		dstStart.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		dstStart.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		// Start is first set to 22:00 on the last Sunday of March, then moved back one day to the
		// Saturday.
		dstStart.set(Calendar.HOUR_OF_DAY, 22);

		// 1日前
		dstStart.set(Calendar.DAY_OF_MONTH, dstStart.get(Calendar.DAY_OF_MONTH) - 1);

		// End is 23:00 on the Saturday before the last Sunday of October, then moved back one hour
		// to 22:00.
		Calendar dstEnd = createHourCalendar(aTimeZone, aTimeInMillis);
		dstEnd.set(Calendar.MONTH, Calendar.OCTOBER);
		dstEnd.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		dstEnd.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		dstEnd.set(Calendar.HOUR_OF_DAY, 23);

		// 1日前
		dstEnd.set(Calendar.DAY_OF_MONTH, dstEnd.get(Calendar.DAY_OF_MONTH) - 1);

		// 1時間前
		dstEnd.setTimeInMillis(dstEnd.getTimeInMillis() - DST_OFFSET_ONE_HOUR);
		// The Saturday-based start and end are compared with the usual strict range test.
		return isSummerTime(checkTime, dstStart, dstEnd);
	}

	/**
	 * Ramadan期間が指定したDST Ruleのサマータイム期間内に収まっているかを検証します。
	 *
	 * @param aDstRule DST Rule No.
	 * @param aStart Ramadan開始
	 * @param aEnd Ramadan終了
	 * @param aLogInfo ログ出力用の情報
	 * @return 問題ない場合 true
	 */
	public boolean checkDstRamadanPeriod(int aDstRule, Calendar aStart, Calendar aEnd, String aLogInfo) {
		// An empty or reversed Ramadan span is rejected before the rule is looked up.
		if (!aStart.before(aEnd)) {
			Log.w(Log.Tag.OTHER, "invalid ramadan (start < end):" + aLogInfo);
			return false;
		}

		// target stays null when the number is absent or its first matching row is undefined; both
		// cases are rejected.
		byte[] target = null;
		for (int i = 0; i < getSize(); i++) {
			if (getNo(i) == aDstRule) {
				if (!isUndefine(i)) {
					target = getData(i);
				}
				break;
			}
		}
		if (target == null) {
			Log.w(Log.Tag.OTHER, "invalid ramadan (undefine dst rule):" + aLogInfo);
			return false;
		}

		// Without the over-year flag Ramadan must start and end in the same year; with it the end
		// may fall in the next year.
		boolean isOverYear = ((target[INDEX_FLAG] & FLAG_OVER_YEAR_MASK) != 0);
		int startYear = aStart.get(Calendar.YEAR);
		int endYear = aEnd.get(Calendar.YEAR);
		if (isOverYear) {
			if (startYear != endYear && startYear + 1 != endYear) {
				Log.w(Log.Tag.OTHER, "invalid ramadan (yaer flag 1):" + aLogInfo);
				return false;
			}
		} else if (startYear != endYear) {
			Log.w(Log.Tag.OTHER, "invalid ramadan (yaer flag 0):" + aLogInfo);
			return false;
		}

		// Both boundaries are copies of aStart, so they take its zone and year; unlike
		// isSummerTime, no DST offset is subtracted from the end.
		Calendar dstStart = (Calendar) aStart.clone();
		Calendar dstEnd = (Calendar) aStart.clone();
		setDstStartData(target, dstStart);
		if (isOverYear) {
			// If Ramadan starts before this year's start, the covering season began last year;
			// setting the rule fields again after moving the year makes the start follow the rule
			// in that year.
			if (aStart.before(dstStart)) {
				// 前年から始まる期間
				dstStart.set(Calendar.YEAR, dstStart.get(Calendar.YEAR) - 1);
				setDstStartData(target, dstStart);
			} else {
				// 翌年に終わる期間
				dstEnd.set(Calendar.YEAR, dstEnd.get(Calendar.YEAR) + 1);
			}
		}
		// In the non-wrapping case the end stays in aStart's year; after the year+1 branch it is
		// next year's end.
		setDstEndData(target, dstEnd);

		Log.Tag TAG = Log.Tag.OTHER;
		Log.d(TAG, "DST    :" + DateFormat.format(FORMAT, dstStart) + ", " + DateFormat.format(FORMAT, dstEnd));
		Log.d(TAG, "Ramadan:" + DateFormat.format(FORMAT, aStart) + ", " + DateFormat.format(FORMAT, aEnd));

		// An always-on rule has equal boundaries and is rejected, since no season contains the
		// span.
		if (dstStart.equals(dstEnd)) {
			Log.w(TAG, "invalid ramadan (dst on):" + aLogInfo);
			return false;
		}
		// Both Ramadan ends must lie strictly inside the season; a start exactly on the season
		// start fails.
		if (!(dstStart.before(aStart) && aStart.before(dstEnd))) {
			Log.w(TAG, "invalid ramadan (start year period):" + aLogInfo);
			return false;
		}
		if (!(dstStart.before(aEnd) && aEnd.before(dstEnd))) {
			Log.w(TAG, "invalid ramadan (end year period):" + aLogInfo);
			return false;
		}
		return true;
	}

	/**
	 * 指定したindexのbyte配列を取得します。
	 *
	 * @param aIndex index
	 * @return byte配列
	 */
	public byte[] getData(int aIndex) {
		// Returns the stored array itself, so changes a caller makes to it change this instance's
		// rule data.
		return mData.get(aIndex);
	}

	/**
	 * 指定したDST Ruleが期間(年間)の全てサマータイムかをチェックします。
	 *
	 * @param aTargetDstRuleNo DST Rule No.
	 * @return サマータイムの場合 true
	 */
	private boolean isAlwaysSummerTime(int aTargetDstRuleNo) {
		// Only the first row with the number is considered, matching the lookup in isSummerTime.
		byte[] target = null;
		for (int i = 0; i < getSize(); i++) {
			if (getNo(i) == aTargetDstRuleNo) {
				if (isUndefine(i)) {
					// 未定義な場合はサマータイムなし
					return false;
				}
				target = getData(i);
				break;
			}
		}
		if (target == null) {
			return false; // DST Rule値なし。
		}

		// Equal start and end fields in the raw bytes mean summer time all year; the flag byte is
		// not compared.
		boolean ret = true;
		ret &= (target[INDEX_START_MONTH] == target[INDEX_END_MONTH]);
		ret &= (target[INDEX_START_DAY]	== target[INDEX_END_DAY]);
		ret &= (target[INDEX_START_WEEK] == target[INDEX_END_WEEK]);
		ret &= (target[INDEX_START_HOUR] == target[INDEX_END_HOUR]);
		ret &= (target[INDEX_START_MINUTE] == target[INDEX_END_MINUTE]);
		return ret;
	}

	/**
	 * 指定した都市のサマータイムの期間のstart/endを取得します。
	 *
	 * @param aCityInfo city info
	 * @param aDeviceType target DevicdeType
	 * @return 夏時間ありの場合long配列。無しの場合null。
	 */
	public long[] getDstRule(CityInfo aCityInfo, CasioLibUtil.DeviceType aDeviceType) {
		// A null city means no summer time and gives null, the same result as a rule without DST.
		if (aCityInfo == null) {
			return null;
		}

		// The result is {start, end}: null for no DST, {0, 0} for always on.
		int targetDstRuleNo = aCityInfo.getDstRule(aDeviceType);
		if (!hasSummerTime(targetDstRuleNo)) {
			// なしの場合
			return null;
		} else if (isAlwaysSummerTime(targetDstRuleNo)) {
			// 常にサマータイムの場合
			long[] ret = { 0, 0 }; // always.
			return ret;
		}

		// 指定した都市情報でサマータイム判定を行います。(Ramadan判定なし)
		DstRules rules = this;
		// Every probe in the searches below goes through this anonymous checker, which uses the
		// city's rule with the Ramadan check turned off.
		IDstCheckable dstCheck = new IDstCheckable() {

			@Override
			public boolean isSummerTime(long aTimeInMillis) {
				return rules.isSummerTime(aCityInfo, aDeviceType, aTimeInMillis, false);
			}
		};

		long[] ret = new long[2];
		// Searches start from the corrected clock time of TimeCorrectInfo, not the raw device
		// clock.
		long nowTime = TimeCorrectInfo.getInstance().currentTimeMillis();
		// For rule 22 the search may start at 1:00 on 1 January 2016 instead of now.
		nowTime = updateDstRuleStartTime(nowTime, aCityInfo, aDeviceType);
		// If it is summer time now, the search goes back to the start of the current season;
		// otherwise forward to the next start.
		if (isSummerTime(aCityInfo, aDeviceType, nowTime, false)) {
			// サマータイム期間の今

			// start(過去方向) search
			ret[0] = getChangeDstTime(dstCheck, nowTime, true);
		} else {
			// 非サマータイム期間の今

			// start(未来方向) search
			ret[0] = getChangeDstTime(dstCheck, nowTime, false);
		}
		// The end is the next flip after the found start, so both values belong to the same
		// season.
		ret[1] = getChangeDstTime(dstCheck, ret[0], false);

		// The week search reports 0 or -1 when no flip is found, and either makes the result null.
		return (ret[0] <= 0 || ret[1] <= 0 ? null : ret);
	}

	/**
	 * 指定したTimeZoneからRule定義番号を選定します。
	 *
	 * @param aTimeZone TimeZone
	 * @return 選定された番号
	 */
	public int getDstRuleFromTimeZone(final TimeZone aTimeZone) {
		// rawOffset is in milliseconds but dstOffset is turned into minutes, the unit the rule
		// checks take.
		final int rawOffset = aTimeZone.getRawOffset();
		// The DST offset is converted to minutes, the unit the rule checks expect.
		final int dstOffset = (int)TimeUnit.MILLISECONDS.toMinutes(aTimeZone.getDSTSavings());

		// A zone without DST savings maps to 0, meaning no rule.
		if (dstOffset == 0) {
			// サマータイムなし
			return 0;
		}

		// 指定したTimeZoneでサマータイム判定を行います。
		IDstCheckable dstCheck = new IDstCheckable() {

			@Override
			public boolean isSummerTime(long aTimeInMillis) {
				return DstRules.isSummerTime(aTimeZone, aTimeInMillis);
			}
		};

		// The zone's own transitions near the current time are the pattern every rule is tested
		// against.
		long currentTime = TimeCorrectInfo.getInstance().currentTimeMillis();
		// A result of -1 means no flip within 60 weeks and no summer time now; 0 means no flip
		// while in summer time.
		long nextFixTargetTime = getChangeDstTime(dstCheck, currentTime, false);
		if (nextFixTargetTime < 0) {
			// not summer time.
			return 0;
		} else if (nextFixTargetTime == 0) {
			// 常にサマータイムの場合。
			for (int i = 0; i <= DST_DEFINE_SIZE; i++) {
				// The first rule number from 0 to 45 whose start and end fields match is returned.
				if (isAlwaysSummerTime(i)) {
					return i;
				}
			}
			return 0; // なし
		}

		// A second flip is needed so that both edges of one season can be compared with each rule.
		long secondFixTargetTime = getChangeDstTime(dstCheck, nextFixTargetTime, false);
		if (secondFixTargetTime <= 0) {
			// not next summer time.(unknow?)
			return 0;
		}

		// The zone's state now tells which side of the first flip is the current state.
		boolean isSummerTime = isSummerTime(aTimeZone, currentTime);
		List<Integer> candidates = new ArrayList<Integer>();
		// Each rule from 0 to 45 that has summer time is probed one minute either side of both
		// flips.
		for (int i = 0; i <= DST_DEFINE_SIZE; i++) {
			if (!hasSummerTime(i)) {
				// skip
				continue;
			}

			// The start matches when the rule agrees with the zone just before the first flip and
			// changes just after it; the end check runs the other way around the second flip.
			boolean isMatchStart = (isSummerTime(i, aTimeZone, dstOffset, nextFixTargetTime - 60000, true) == isSummerTime
					&& isSummerTime(i, aTimeZone, dstOffset, nextFixTargetTime + 60000, true) != isSummerTime);
			boolean isMatchEnd = (isSummerTime(i, aTimeZone, dstOffset, secondFixTargetTime - 60000, true) != isSummerTime
					&& isSummerTime(i, aTimeZone, dstOffset, secondFixTargetTime + 60000, true) == isSummerTime);

			// Only rules matching both flips become candidates, in ascending order.
			if (isMatchStart && isMatchEnd) {
				candidates.add(i);
			}
		}

		// 複数の候補がある場合は、オフセットから絞る。
		int result = (candidates.isEmpty()) ? 0 : candidates.get(0);
		// The three blocks run in order and later ones override earlier ones; for candidates {5,
		// 17} at an unmatched offset, the result goes 5, stays 5, then ends as 17.
		if (candidates.size() > 1) {
			long tempRawOffset = rawOffset;

			// Offsets are compared in milliseconds, so -3 hours is -10800000.
			if (candidates.contains(45) && TimeUnit.HOURS.toMillis(-3) == tempRawOffset) {
				result = 45;
			} else if (candidates.contains(2) && TimeUnit.HOURS.toMillis(-1) <= tempRawOffset && tempRawOffset <= TimeUnit.HOURS.toMillis(2)) {
				result = 2;
			} else if (!candidates.contains(2) && !candidates.contains(3) && !candidates.contains(14) && !candidates.contains(45)) {
				// 先頭の候補のまま
			} else {
				result = 0;
			}

			// 765 minutes is 12 h 45 m; only that exact raw offset selects 23.
			if (candidates.contains(23) && TimeUnit.MINUTES.toMillis(765) == tempRawOffset) {
				result = 23;
			} else if (candidates.contains(20) && TimeUnit.HOURS.toMillis(13) == tempRawOffset) {
				result = 20;
			} else if (candidates.contains(5) || candidates.contains(23) || candidates.contains(20)) {
				result = 5;
			}

			// -6 hours picks 24; otherwise either 17 or 24 gives 17.
			if (candidates.contains(24) && TimeUnit.HOURS.toMillis(-6) == tempRawOffset) {
				result = 24;
			} else if (candidates.contains(17) || candidates.contains(24)) {
				result = 17;
			}
		}
		return result;
	}

	/**
	 * DST Rule 22の場合、2014/09/26 0:00～2016/01/01 0:00の期間の時刻を2016/01/01 1時台に置き換えます。
	 */
	private long updateDstRuleStartTime(long aTimeInMillis, CityInfo aCity, CasioLibUtil.DeviceType aDeviceType) {
		// Only rule 22 is adjusted; other rules get the time back unchanged.
		long ret = aTimeInMillis;
		if (aCity.getDstRule(aDeviceType) != 22) {
			return ret;
		}

		// The window is computed in the city's own zone for the given device type.
		TimeZone timeZone = TimeCorrectInfo.getCommonTimeZoneGMT(aCity.getTimeZoneString(aDeviceType));
		Calendar checkTime = createCalendar(timeZone, aTimeInMillis);
		Calendar dstStart = createHourCalendar(timeZone, aTimeInMillis);
		Calendar dstEnd = createHourCalendar(timeZone, aTimeInMillis);

		// Month 8 is September; hour 24 on day 25 gives the first instant of the 26th, and the end
		// likewise is the first instant of 1 January 2016.
		dstStart.set(Calendar.YEAR, 2014);
		dstStart.set(Calendar.MONTH, 8);
		dstStart.set(Calendar.DAY_OF_MONTH, 25);
		dstStart.set(Calendar.HOUR_OF_DAY, 24);
		dstEnd.set(Calendar.YEAR, 2015);
		dstEnd.set(Calendar.MONTH, 11);
		dstEnd.set(Calendar.DAY_OF_MONTH, 31);
		dstEnd.set(Calendar.HOUR_OF_DAY, 24);

		// Only times strictly inside the window move; minutes and seconds keep their original
		// values.
		if (isSummerTime(checkTime, dstStart, dstEnd)) {
			checkTime.set(Calendar.YEAR, 2016);
			checkTime.set(Calendar.MONTH, 0);
			checkTime.set(Calendar.DAY_OF_MONTH, 1);
			checkTime.set(Calendar.HOUR_OF_DAY, 1);

			// The moved time becomes the point from which getDstRule searches for the season.
			ret = checkTime.getTimeInMillis();
		}
		return ret;
	}

	/**
	 * 時刻情報(開始終了時刻とDST差分)からRule定義番号を選定します。
	 *
	 * @param aStart 開始時刻
	 * @param aEnd 終了時刻
	 * @param aDstOffset DST差分
	 * @param aTimeZoneCode タイムゾーン
	 * @return 選定された番号(0:なし。または合致するものがない)
	 */
	public int getDstRuleFromStartEnd(final Calendar aStart, final Calendar aEnd, int aDstOffset, int aTimeZoneCode) {
		// A zero DST offset means no summer time, so 0 is returned without testing any rule.
		if (aDstOffset == 0) {
			// サマータイムなし
			return 0;
		}

		// Both times are absolute instants; zero for both is treated as no DST and gives 0.
		final long startOffset = aStart.getTimeInMillis();
		final long endOffset = aEnd.getTimeInMillis();
		if (startOffset == 0 && endOffset == 0) {
			// 時刻0指定
			return 0;
		}

		// The zone for the rule checks comes from the code through CasioLibUtil.getTimeZone.
		final TimeZone timeZone = TimeCorrectInfo.getCommonTimeZoneGMT(CasioLibUtil.getTimeZone(aTimeZoneCode));

		List<Integer> candidates = new ArrayList<Integer>();
		// Every rule number from 0 to 45 that has summer time is probed one minute either side of
		// both given instants.
		for (int i = 0; i <= DST_DEFINE_SIZE; i++) {
			if (!hasSummerTime(i)) {
				// skip
				continue;
			}

			// A start match needs standard time one minute before aStart and summer time one
			// minute after; the end check needs the reverse around aEnd.
			boolean isMatchStart = (!isSummerTime(i, timeZone, aDstOffset, startOffset - 60000, true) && isSummerTime(i, timeZone, aDstOffset, startOffset + 60000, true));
			// The end needs summer time one minute before aEnd and standard time one minute after
			// it.
			boolean isMatchEnd = (isSummerTime(i, timeZone, aDstOffset, endOffset - 60000, true) && !isSummerTime(i, timeZone, aDstOffset, endOffset + 60000, true));

			if (isMatchStart && isMatchEnd) {
				candidates.add(i);
			}
		}

		// 複数の候補がある場合は、オフセットから絞る。
		int result = (candidates.isEmpty()) ? 0 : candidates.get(0);
		// The same tie-break as getDstRuleFromTimeZone is used, with aTimeZoneCode in place of the
		// raw offset.
		if (candidates.size() > 1) {
			long offset = aTimeZoneCode;

			if (candidates.contains(45) && TimeUnit.HOURS.toMillis(-3) == offset) {
				result = 45;
			} else if (candidates.contains(2) && TimeUnit.HOURS.toMillis(-1) <= offset && offset <= TimeUnit.HOURS.toMillis(2)) {
				result = 2;
			} else if (!candidates.contains(2) && !candidates.contains(3) && !candidates.contains(14) && !candidates.contains(45)) {
				// 先頭の候補のまま
			} else {
				result = 0;
			}

			if (candidates.contains(23) && TimeUnit.MINUTES.toMillis(765) == offset) {
				result = 23;
			} else if (candidates.contains(20) && TimeUnit.HOURS.toMillis(13) == offset) {
				result = 20;
			} else if (candidates.contains(5) || candidates.contains(23) || candidates.contains(20)) {
				result = 5;
			}

			if (candidates.contains(24) && TimeUnit.HOURS.toMillis(-6) == offset) {
				result = 24;
			} else if (candidates.contains(17) || candidates.contains(24)) {
				result = 17;
			}
		}
		return result;
	}

	/**
	 * 対象DST Ruleにサマータイムの指定があるかをチェックします。
	 *
	 * @param aCodeNo コード
	 * @return trueの場合、サマータイムあり
	 */
	private boolean hasSummerTime(int aCodeNo) {
		// The fixed rules 41 to 45 always count as having summer time, with or without loaded
		// rows.
		if (aCodeNo == 41) {
			return true;
		} else if (aCodeNo == 42) {
			return true;
		} else if (aCodeNo == 43) {
			return true;
		} else if (aCodeNo == 44) {
			return true;
		} else if (aCodeNo == 45) {
			return true;
		}

		// The first row with the number decides; an undefined row or a missing number gives false.
		for (int i = 0; i < getSize(); i++) {
			if (getNo(i) == aCodeNo) {
				return !isUndefine(i);
			}
		}
		return false;
	}

	/**
	 * サマータイム種別定義数を取得します。
	 *
	 * @return サマータイム種別定義数
	 */
	public int getSize() {
		// This counts loaded rows, so rows skipped by load are not included.
		return mData.size();
	}

	/**
	 * 都市情報から現在時刻がサマータイムであるかを取得します。
	 *
	 * @return サマータイムの場合 true
	 */
	@Deprecated
	public boolean isSummerTime(CityInfo aCityInfo, CasioLibUtil.DeviceType aDeviceType) {
		// Uses the corrected current time and, through the overload below, the Ramadan check.
		return isSummerTime(aCityInfo, aDeviceType, TimeCorrectInfo.getInstance().currentTimeMillis());
	}

	/**
	 * 都市情報から指定時刻がサマータイムであるかを取得します。
	 *
	 * @param aCityInfo 都市情報
	 * @param aDeviceType DevicdeType
	 * @param timeInMillis ミリ秒
	 * @return サマータイムの場合 true
	 */
	public boolean isSummerTime(CityInfo aCityInfo, CasioLibUtil.DeviceType aDeviceType, long timeInMillis) {
		// Public callers always get the Ramadan check; only the period search turns it off.
		return isSummerTime(aCityInfo, aDeviceType, timeInMillis, true);
	}
}
