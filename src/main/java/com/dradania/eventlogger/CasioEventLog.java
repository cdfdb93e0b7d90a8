package com.dradania.eventlogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One event of the event log: when it happened, its level, who raised it (from), what it concerns
 * (to), a set of key and value pairs and the watches involved.
 * <p>
 * serialize() writes it as one line of tab-separated fields: the timestamp, the level, from, to, the
 * pairs as a JSON object, then one JSON object per watch. createFromString reads such a line back.
 */
public class CasioEventLog {

	public enum LogLevel {
		DEBUG,
		INFO,
	}

	/** Format of the timestamp field: local time with its offset, so the line reads back exactly. */
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";
	private static final String SEPARATOR = "\t";
	/** Fields before the watches: timestamp, level, from, to and the pairs. */
	private static final int FIXED_FIELD_COUNT = 5;

	private Date mTimestamp;
	private final LogLevel mLevel;
	private final String mFrom;
	private final String mTo;
	/** Pairs in the order they were put; a key put again replaces its value in place. */
	private final JSONObject mInfo = new JSONObject();
	private final List<CasioEventLogWatchInfo> mWatchInfoList = new ArrayList<>();

	/**
	 * The timestamp is set when the logger writes the event (CasioEventLogger.addLogEvent).
	 * @param from who raised the event, "(none)" when no one did
	 * @param to what the event concerns, "(none)" when nothing does
	 */
	public CasioEventLog(final String from, final String to, final LogLevel level) {
		mFrom = CasioEventLoggerUtils.cutTabCr(from);
		mTo = CasioEventLoggerUtils.cutTabCr(to);
		mLevel = level;
	}

	/**
	 * Reads a line written by serialize(). Returns null for null, for a line with too few fields, or
	 * for a field that does not parse.
	 */
	public static CasioEventLog createFromString(final String str) {
		CasioEventLog ret = null;
		if (str != null) {
			final String[] fields = str.split(SEPARATOR, -1);
			if (fields.length >= FIXED_FIELD_COUNT) {
				try {
					final CasioEventLog log = new CasioEventLog(fields[2], fields[3], LogLevel.valueOf(fields[1]));
					log.setTimestamp(newTimestampFormat().parse(fields[0]));
					final JSONObject info = new JSONObject(fields[4]);
					final Iterator<String> keys = info.keys();
					while (keys.hasNext()) {
						final String key = keys.next();
						log.putInfo(key, info.getString(key));
					}
					for (int i = FIXED_FIELD_COUNT; i < fields.length; i++) {
						final CasioEventLogWatchInfo watchInfo = CasioEventLogWatchInfo.fromJson(new JSONObject(fields[i]));
						if (watchInfo == null) {
							return (null);
						}
						log.addWatchInfo(watchInfo);
					}
					ret = log;
				} catch (final Exception e) {}
			}
		}
		return (ret);
	}

	private static SimpleDateFormat newTimestampFormat() {
		return (new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US));
	}

	public void addWatchInfo(final CasioEventLogWatchInfo watchInfo) {
		if (watchInfo != null) {
			mWatchInfoList.add(watchInfo);
		}
	}

	/** The level, for an EventLogFilter to choose events by. */
	public LogLevel getLevel() {
		return (mLevel);
	}

	/**
	 * A null value is stored as "null", so the pair still shows in the log.
	 */
	public void putInfo(final String key, final String value) {
		try {
			mInfo.put(CasioEventLoggerUtils.cutTabCr(key), String.valueOf(value));
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the event as one line without its line ending. An event whose timestamp was never set
	 * is written with the current time.
	 */
	public String serialize() {
		final StringBuilder builder = new StringBuilder();
		builder.append(newTimestampFormat().format((mTimestamp != null) ? mTimestamp : new Date()));
		builder.append(SEPARATOR).append(mLevel);
		builder.append(SEPARATOR).append(mFrom);
		builder.append(SEPARATOR).append(mTo);
		builder.append(SEPARATOR).append(CasioEventLoggerUtils.cutTabCr(mInfo.toString()));
		for (final CasioEventLogWatchInfo watchInfo : mWatchInfoList) {
			builder.append(SEPARATOR).append(watchInfo.serialize());
		}
		return (builder.toString());
	}

	public void setTimestamp(final Date timestamp) {
		mTimestamp = timestamp;
	}

}
