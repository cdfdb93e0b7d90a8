/*
 * Holds a watch's identifier, name, connection state and an optional connection reason in one
 * concurrent map keyed by the JSON field names, and converts it to and from a JSON string.
 * serialize() writes the state as its description text, and fromJson() reads that text back
 * through ConnectionState.fromValue(String), so the two round-trip. The reason field is written
 * only when set, and it is read only when present and not JSON null.
 */
package com.dradania.eventlogger;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CasioEventLogWatchInfo {

	public enum ConnectionState {
		UNKNOWN(-1, "Unknown"),
		DISCONNECTED(0, "Disconnected"),
		CONNECTING(1, "Connecting"),
		CONNECTED(2, "Connected");

		private final int mValue;
		private final String mDesc;

		ConnectionState(final int value, final String desc) {
			mValue = value;
			mDesc = desc;
		}

		/**
		 * Unlike the String overload, an unmapped number throws instead of falling back to
		 * UNKNOWN.
		 */
		public static ConnectionState fromValue(final int value) {
			switch (value) {
			case 0:
				return (DISCONNECTED);
			case 1:
				return (CONNECTING);
			case 2:
				return (CONNECTED);
			case -1:
				return (UNKNOWN);
			default:
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Case-sensitive match on the description; null or unmatched text gives UNKNOWN.
		 */
		public static ConnectionState fromValue(final String desc) {
			ConnectionState ret = UNKNOWN;
			if (desc != null) {
				if (desc.equals(UNKNOWN.mDesc)) {
					ret = UNKNOWN;
				} else if (desc.equals(DISCONNECTED.mDesc)) {
					ret = DISCONNECTED;
				} else if (desc.equals(CONNECTING.mDesc)) {
					ret = CONNECTING;
				} else if (desc.equals(CONNECTED.mDesc)) {
					ret = CONNECTED;
				}
			}
			return (ret);
		}

		public String getDesc() {
			return (mDesc);
		}

		public int getValue() {
			return (mValue);
		}

	}

	private static final String KEY_IDENTIFIER = "identifier";
	private static final String KEY_NAME = "name";
	private static final String KEY_CONNECTION_STATE = "connection_state";
	private static final String KEY_CONNECTION_REASON = "connection_reason";

	/**
	 * ConcurrentHashMap rejects null keys and values, so every stored value is non-null. The
	 * constructor maps null names to "", the reason setter skips null, and
	 * setConnectionState(null) throws.
	 */
	private final ConcurrentHashMap<String, Object> mInfo;

	public CasioEventLogWatchInfo(final String identifier, final String name) {
		mInfo = new ConcurrentHashMap<>();
		mInfo.put(KEY_IDENTIFIER, (identifier != null) ? identifier : "");
		mInfo.put(KEY_NAME, (name != null) ? name : "");
		setConnectionState(ConnectionState.UNKNOWN);
	}

	/**
	 * Returns null for null input, or when any required key is missing or has the wrong type,
	 * because the exception is swallowed.
	 */
	static CasioEventLogWatchInfo fromJson(final JSONObject jsonObject) {
		CasioEventLogWatchInfo ret = null;
		if (jsonObject != null) {
			try {
				final String identifier = jsonObject.getString(KEY_IDENTIFIER);
				final String name = jsonObject.getString(KEY_NAME);
				final CasioEventLogWatchInfo casioEventLogWatchInfo = new CasioEventLogWatchInfo(identifier, name);
				casioEventLogWatchInfo.setConnectionState(ConnectionState.fromValue(jsonObject.getString(KEY_CONNECTION_STATE)));
				if (!jsonObject.isNull(KEY_CONNECTION_REASON)) {
					casioEventLogWatchInfo.setConnectionReason(jsonObject.getString(KEY_CONNECTION_REASON));
				}
				ret = casioEventLogWatchInfo;
			} catch (final Exception e) {}
		}

		return (ret);
	}

	public String getConnectionReason() {
		// Returns null when no reason has been set.
		return ((String)mInfo.get(KEY_CONNECTION_REASON));
	}

	public ConnectionState getConnectionState() {
		return ((ConnectionState)mInfo.get(KEY_CONNECTION_STATE));
	}

	public String getIdentifier() {
		return ((String)mInfo.get(KEY_IDENTIFIER));
	}

	public String getName() {
		return ((String)mInfo.get(KEY_NAME));
	}

	public String serialize() {
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(KEY_IDENTIFIER, getIdentifier());
			jsonObject.put(KEY_NAME, getName());
			jsonObject.put(KEY_CONNECTION_STATE, getConnectionState().getDesc());
			if (mInfo.containsKey(KEY_CONNECTION_REASON)) {
				jsonObject.put(KEY_CONNECTION_REASON, getConnectionReason());
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// The map check means an unset reason is left out of the JSON rather than written as null.
		return (CasioEventLoggerUtils.cutTabCr(jsonObject.toString()));
	}

	/**
	 * Ignores null, so once set, a reason can be replaced but not cleared.
	 */
	public void setConnectionReason(final String connectionReason) {
		if (connectionReason != null) {
			mInfo.put(KEY_CONNECTION_REASON, connectionReason);
		}
	}

	public void setConnectionState(final ConnectionState connectionState) {
		mInfo.put(KEY_CONNECTION_STATE, connectionState);
	}

}
