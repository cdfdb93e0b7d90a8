package com.dradania.eventlogger;

/**
 * Helpers shared by the event log classes.
 */
class CasioEventLoggerUtils {

	/**
	 * Removes tabs, carriage returns and line feeds. A log is one line of tab-separated fields, so a
	 * field must hold none of them. null gives "".
	 */
	static String cutTabCr(final String str) {
		if (str == null) {
			return ("");
		}
		return (str.replace("\t", "").replace("\r", "").replace("\n", ""));
	}

}
