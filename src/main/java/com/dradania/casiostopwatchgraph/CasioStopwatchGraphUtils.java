/*
 * Formats millisecond durations as text. Differences get a sign and only the fields they need.
 * Plain times use a four-digit hour template trimmed of leading hour and minute digits. The
 * spanned form puts the trimmed digits of a two- or four-digit-hour template back in a grey font.
 */
package com.dradania.casiostopwatchgraph;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CasioStopwatchGraphUtils {

    /**
     * Hours:minutes'seconds.milliseconds, with two or four hour digits.
     */
    private static final String TIME_FORMAT_SHORT = "%1$02d:%2$02d'%3$02d.%4$03d";
    private static final String TIME_FORMAT_LONG = "%1$04d:%2$02d'%3$02d.%4$03d";

    private static final String TIME_ZERO_HTML_PREFIX = "<font color=%s>";
    private static final String TIME_ZERO_HTML_SUFFIX = "</font>";

    private CasioStopwatchGraphUtils() {
        // NOP
    }

    /**
     * −3050 gives "-3.050", 65432 gives "+1:05.432" and 3723004 gives "+1:02:03.004"; zero counts
     * as positive.
     */
    public static String getDiffString(long interval) {
        long absInterval = Math.abs(interval);
        String sign = 0 <= interval ? "+" : "-";

        long milliSeconds = absInterval % 1000;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(absInterval) % 60;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(absInterval) % 60;
        long hours = TimeUnit.MILLISECONDS.toHours(absInterval);

        String textTime = "";
        if (absInterval < TimeUnit.MINUTES.toMillis(1)) {
            textTime = String.format(Locale.ENGLISH, "%1$s%3$d.%2$03d", sign, milliSeconds, seconds);
        } else if (absInterval < TimeUnit.HOURS.toMillis(1)) {
            textTime = String.format(Locale.ENGLISH, "%1$s%4$d:%3$02d.%2$03d", sign, milliSeconds, seconds, minutes);
        } else {
            textTime = String.format(Locale.ENGLISH, "%1$s%5$d:%4$02d:%3$02d.%2$03d", sign, milliSeconds, seconds, minutes, hours);
        }

        return textTime;
    }

    public static Spanned getTimeSpanned(Context context, long time, boolean isLongDigits) {
        String baseFormat = isLongDigits ? TIME_FORMAT_LONG : TIME_FORMAT_SHORT;
        // The all-zero template sets the full width, which is twelve characters in the short form.
        String baseTimeString = String.format(Locale.US, baseFormat, 0, 0, 0, 0);

        String zeroPrefix = String.format(Locale.US, TIME_ZERO_HTML_PREFIX, context.getString(R.string.sw_graph_list_item_text_gray));
        String zeroSuffix = TIME_ZERO_HTML_SUFFIX;

        String timeString;
        if (time == 0) {
            timeString = zeroPrefix + baseTimeString + zeroSuffix;
        } else {
            timeString = getTimeString(time);

            // For 65432 the trimmed string "1'05.432" is four characters short of the short
            // template, so "00:0" is prefixed in grey and the text reads "00:01'05.432". Strings
            // at least as long as the template, such as three-digit hours in the short form, get
            // no grey prefix.
            int zeroOffset = baseTimeString.length() - timeString.length();
            if (0 < zeroOffset) {
                String zeroString = baseTimeString.substring(0, baseTimeString.length() - timeString.length());
                timeString = zeroPrefix + zeroString + zeroSuffix + timeString;
            } else {
                // NOP
            }
        }

        return Html.fromHtml(timeString);
    }

    public static String getTimeString(long time) {
        int hours = (int)TimeUnit.MILLISECONDS.toHours(time);
        int minutes = (int)TimeUnit.MILLISECONDS.toMinutes(time) % 60;
        int seconds = (int)TimeUnit.MILLISECONDS.toSeconds(time) % 60;
        int milliSeconds = (int)(time % 1000);

        String timeString = String.format(Locale.US, TIME_FORMAT_LONG, hours, minutes, seconds, milliSeconds);
        // Cuts the leading zeros of the four hour digits: 1 to 9 hours keep one digit, 10 to 99
        // keep two and 100 to 999 keep three. At zero hours the hours and colon go too, as does a
        // leading minute zero. 3723004 becomes "1:02'03.004" and 65432 becomes "1'05.432".
        if (hours < 1000) {
            if (hours < 100) {
                if (hours < 10) {
                    if (hours == 0) {
                        if (minutes < 10) {
                            timeString = timeString.substring(6);
                        } else {
                            timeString = timeString.substring(5);
                        }
                    } else {
                        timeString = timeString.substring(3);
                    }

                } else {
                    timeString = timeString.substring(2);
                }
            } else {
                timeString = timeString.substring(1);
            }

        } else {
            // As is
        }

        return timeString;
    }

}
