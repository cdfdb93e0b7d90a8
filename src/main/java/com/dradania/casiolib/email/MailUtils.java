/*
 * Extracts the bare address from a From header value. Commas, angle brackets and spaces that sit
 * inside double-quoted text are ignored during that extraction. The class also supplies small
 * helpers for sorting, splitting and integer parsing of server replies. Quoted spans found by a
 * regex become Range lists, and findLocation consults them so that any search hit falling inside a
 * quoted span is skipped.
 */
package com.dradania.casiolib.email;

import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mail用ユーティリティクラス.
 */
public class MailUtils {

    /**
     * Half-open span [mStart, mEnd) of one regex match, taken from Matcher.start() and
     * Matcher.end(), so mEnd is the first position after the match.
     */
    private static class Range {

        public final int mStart;
        public final int mEnd;

        public Range(int start, int end) {
            mStart = start;
            mEnd = end;
        }
    }

    private MailUtils() {
    }

    /**
     * Locationを検索する。
     *
     * @param line 行
     * @param string 文字列
     * @param ranges 範囲
     * @return Location
     */
    private static int findLocation(String line, String string, List<Range> ranges) {

        // 終端までループ
        int location = 0;
        // Each hit inside a range moves the search start one past it. The loop therefore ends at
        // the first hit outside every range, or at -1 when no hit remains. With a null or empty
        // ranges list the first hit is returned.
        while (true) {

            // 検索
            location = line.indexOf(string, location);
            if (location < 0) {
                return -1;
            }

            // 範囲チェック
            boolean match = false;
            if (ranges != null) {
                for (Range r : ranges) {
                    if (r.mStart <= location && location < r.mEnd) {
                        match = true;
                        break;
                    }
                }
            }

            // 範囲内
            if (match) {
                location++;
            }
            // 範囲外
            else {
                return location;
            }
        }
    }

    /**
     * ヘッダー行からアドレスを抽出する。<br>
     * <br>
     * ※ヘッダー行の例<br>
     * From: hoge@mail.example<br>
     * From: <hoge@mail.example><br>
     * From: "Hoge" <hoge@mail.example><br>
     * From: Hoge <hoge@mail.example><br>
     *
     * @param line ヘッダー行
     * @return アドレス
     */
    public static String getAddressFromHeader(String line) {

        // 引数チェック
        if (line == null) {
            return null;
        }

        // ログ出力
        Log.d(Log.Tag.MAIL, "getAddressFromHeader() [in] line=" + line);

        // 前方と後方の空白を消去
        line = line.trim();

        // 引用符検索用の正規表現
        final String REGEX = "\".*?[^\\\\]\"";
        // Matches a double-quoted run whose closing quote is not preceded by a backslash, marking
        // display-name text whose commas, brackets and spaces must be skipped.
        Pattern pattern = Pattern.compile(REGEX);

        // コンマ(名前の区切り文字)以降を切り捨て
        List<Range> ranges = getMatchingRanges(pattern.matcher(line));
        // Example: in "Doe, J" <j@x> the comma at 4 lies in the quoted range 0..8, so nothing is
        // cut. A comma outside quotes drops every address after it.
        int location = findLocation(line, ",", ranges);
        if (location >= 0) {
            line = line.substring(0, location);
        }

        // 引用符で囲まれた部分を消去
        Matcher matcher = Pattern.compile("\".*\"( |\t)").matcher(line);
        if (matcher.find()) {
            line = matcher.replaceFirst("");
        }

        // '<'と'>'の位置を探す
        ranges = getMatchingRanges(pattern.matcher(line));
        int locationStart = findLocation(line, "<", ranges);
        int locationEnd = findLocation(line, ">", ranges);

        // アドレスの文字列開始位置と終了位置が見つかった場合
        String ret = null;
        // The brackets must appear in order; in the example < is at 0 and > at 4, so the substring
        // is j@x.
        if (locationStart >= 0 && locationEnd >= 0 && locationStart < locationEnd) {
            ret = line.substring(locationStart + 1, locationEnd);
        }
        // '<'と'>'の位置がわからない場合は'"'が残っているかもしれない
        // 最初の'"'で囲まれた部分以外を消去
        else {
            // Only the first quoted span is kept, so a space inside any later quoted text still
            // ends the address.
            if (ranges != null && ranges.size() > 1) {
                Range range = ranges.get(0);
                ranges.clear();
                ranges.add(range);
            }

            // 空白文字以前の文字列を取得
            location = findLocation(line, " ", ranges);
            if (location >= 0) {
                ret = line.substring(0, location);
            } else {
                ret = line;
            }
            ret = ret.trim();
        }

        // ログ出力
        Log.d(Log.Tag.MAIL, "getAddressFromHeader() [out] ret=" + ret);

        return ret;
    }

    /**
     * MatcherオブジェクトからRangeを含むListを生成して取得する。
     *
     * @param matcher Matcherオブジェクト
     * @return RangeのList
     */
    private static List<Range> getMatchingRanges(Matcher matcher) {
        // Collects every match from the matcher's current position; input with no quotes gives an
        // empty list, never null.
        List<Range> ret = new ArrayList<Range>();
        while (matcher.find()) {
            ret.add(new Range(matcher.start(), matcher.end()));
        }
        return ret;
    }

    /**
     * 降順ソートする。
     *
     * @param array ソートする配列
     */
    public static void sortDescendingOrder(int[] array) {
        // Sorts a copy ascending and writes it back reversed, so {2, 5, 1} becomes {5, 2, 1} in
        // place.
        int[] copy = Arrays.copyOf(array, array.length);
        Arrays.sort(copy);
        for (int i = 0; i < copy.length; i++) {
            array[i] = copy[copy.length - i - 1];
        }
    }

    /**
     * スペースで分割する。
     *
     * @param str 分割する文字列
     * @return 分割後文字列の配列
     */
    public static String[] split(String str) {
        // The separator is a regex of one space, so two spaces in a row yield an empty element; "1
        // 2222" gives {"1", "2222"}.
        return str.split(Const.RESPONSE_SPLIT_STR);
    }

    /**
     * 整数に変換する。
     *
     * @param number 数値の文字列
     * @return 整数値(変換できない場合は-1)
     */
    public static int toInt(String number) {
        // -1 doubles as the failure value, so a parsed "-1" cannot be told apart from bad input. A
        // null string also gives -1, because parseInt rejects it with NumberFormatException.
        int ret = -1;
        try {
            ret = Integer.parseInt(number);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    /**
     * メール送受信用の定数クラス.
     */
    public static final class Const {

        /**
         * 応答を待つ最大時間.
         */
        public static final int RESPONSE_TIMEOUT =
                (int) TimeUnit.SECONDS.toMillis(20);

        /**
         * コマンド送信時の改行コード.
         */
        public static final String CRLF = "\r\n";

        /**
         * 応答時のスペースの文字列.
         */
        private static final String RESPONSE_SPLIT_STR = " ";

        /**
         * コンストラクタ.
         */
        private Const() {
        }
    }
}
