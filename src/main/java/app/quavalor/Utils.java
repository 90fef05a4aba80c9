/*
 * Holds stateless static helpers: code-to-name lookups for player types and JSON tokens, a remap
 * of status codes from one-based to zero-based, and a parser from HTTP method names to codes. It
 * also has short string-building wrappers around StringBuilder, plus one map edit and one
 * preference edit. Each helper works only on its arguments, but several append to or change a
 * builder, map or preference category that the caller passes in.
 */
package app.quavalor;

import app.core.SettingsFragment;

import android.preference.Preference;
import android.preference.PreferenceCategory;

import java.util.HashMap;

public abstract class Utils
{
    /**
     * Codes 1 to 4 map to a player name. Any other code reaches throw null, which raises a
     * NullPointerException.
     */
    public static final String playerName(int pl) {
        switch(pl)
        {
            case 1:
                return "MediaPlayer";
            case 2:
                return "ExoPlayer";
            case 3:
                return "PooledExoPlayer";
            case 4:
                return "AminoPlayer";
            default:
                throw null;
        }
    }

    /**
     * Codes 1 to 21 shift down by one, except that 13 and 14 trade places: 12 gives 11, 13 gives
     * 13, 14 gives 12 and 15 gives 14. Zero, negative values and values above 21 throw a
     * NullPointerException through throw null.
     */
    public static int toZeroBased(int status) {

        switch (status) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            case 9:
                return 8;
            case 10:
                return 9;
            case 11:
                return 10;
            case 12:
                return 11;
            case 13:
                return 13;
            case 14:
                return 12;
            case 15:
                return 14;
            case 16:
                return 15;
            case 17:
                return 16;
            case 18:
                return 17;
            case 19:
                return 18;
            case 20:
                return 19;
            case 21:
                return 20;
            default:
                throw null;
        }
    }

    /**
     * Adds str's hash to base and then multiplies the sum, and int overflow wraps silently. For
     * example, base 0, multiplier 31 and "a" (hash 97) give 3007. A null str throws a
     * NullPointerException.
     */
    public static int hashCombine(int base, int multiplier, String str) {
        return multiplier * (base + str.hashCode());
    }


    /**
     * The prefix comes first in the result despite the parameter order, so id 7 with prefix "p"
     * gives "p7".
     */
    public static String concatIntPrefix(int id, String prefix) {
        return new StringBuilder(prefix).append(id).toString();
    }

    public static String concatLongPrefix(long id, String prefix) {
        return new StringBuilder(prefix).append(id).toString();
    }

    /**
     * This appends to the caller's builder, so it changes that builder. A null message is appended
     * as the text "null".
     */
    public static String appendExceptionMessage(Exception e, StringBuilder sb) {
        sb.append(e.getMessage());
        return sb.toString();
    }

    /**
     * Parts are joined in the order s, a, s1, b, so ("x", 1, 2, "-") gives "x1-2".
     */
    public static String concatFourParts(String s, int a, int b, String s1) {
        return new StringBuilder(s)
                .append(a)
                .append(s1)
                .append(b)
                .toString();
    }

    /**
     * The object is appended through String.valueOf, so a null o appends "null".
     */
    public static String concatObject(String s, Object o) {
        String s2 = new StringBuilder(s)
                .append(o)
                .toString();
        return s2;
    }

    public static String concatTwo(String s, String s2) {
        String result = s + s2;
        return result;
    }

    public static String concatThree(String prefix, String key, String suffix) {
        return new StringBuilder(prefix)
                .append(key)
                .append(suffix)
                .toString();
    }

    /**
     * This changes sb and returns its whole content, including anything sb already held.
     */
    public static String appendIntAndString(StringBuilder sb, int id, String str) {
        sb.append(id);
        sb.append(str);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String str1, String str2) {
        sb.append(str1);
        sb.append(str2);
        return sb.toString();
    }

    public static StringBuilder newBuilderWithParts(String a, String b, String c) {
            return new StringBuilder(a)
                    .append(b)
                    .append(c);
    }

    /**
     * The map is raw, so the ints are boxed to Integer. If key1 equals key2, second overwrites
     * first.
     */
    public static void putTwoEntries(int first, HashMap result, String key1, int second, String key2) {
        result.put(key1, first);
        result.put(key2, second);
    }

    /**
     * The key is looked up anywhere on the fragment's preference screen, but the preference is
     * removed only from outputsCategory. The lookup result is passed on unchecked.
     */
    public static void removePreferenceByKey(SettingsFragment frag, String key, PreferenceCategory outputsCategory) {
        Preference pref = frag.getPreferenceScreen().findPreference(key);
        outputsCategory.removePreference(pref);
    }

    public static String concatStrings(String left, String right) {
        return new StringBuilder(left).append(right).toString();
    }

    /**
     * Codes 1 to 10 give token names. Any other code returns the four-letter string "null", not a
     * null reference.
     */
    public static String jsonTokenName(int token) {
        switch (token) {
            case 1:
                return "BEGIN_ARRAY";
            case 2:
                return "END_ARRAY";
            case 3:
                return "BEGIN_OBJECT";
            case 4:
                return "END_OBJECT";
            case 5:
                return "NAME";
            case 6:
                return "STRING";
            case 7:
                return "NUMBER";
            case 8:
                return "BOOLEAN";
            case 9:
                return "NULL";
            case 10:
                return "END_DOCUMENT";
            default:
                return "null";
        }
    }

    /**
     * Matching is exact and case-sensitive: "GET" gives 1, while "get" or " GET" fall through to
     * IllegalArgumentException. Codes run from 1 to 16 in the order of the checks, and a null name
     * is rejected first with a NullPointerException.
     */
    public static int parseHttpMethod(String str) {
        if (str == null) {
            throw new NullPointerException("Name is null");
        }
        if (str.equals("GET")) {
            return 1;
        }
        if (str.equals("PUT")) {
            return 2;
        }
        if (str.equals("POST")) {
            return 3;
        }
        if (str.equals("DELETE")) {
            return 4;
        }
        if (str.equals("HEAD")) {
            return 5;
        }
        if (str.equals("OPTIONS")) {
            return 6;
        }
        if (str.equals("TRACE")) {
            return 7;
        }
        if (str.equals("CONNECT")) {
            return 8;
        }
        if (str.equals("PATCH")) {
            return 9;
        }
        if (str.equals("PROPFIND")) {
            return 10;
        }
        if (str.equals("PROPPATCH")) {
            return 11;
        }
        if (str.equals("MKCOL")) {
            return 12;
        }
        if (str.equals("MOVE")) {
            return 13;
        }
        if (str.equals("COPY")) {
            return 14;
        }
        if (str.equals("LOCK")) {
            return 15;
        }
        if (str.equals("UNLOCK")) {
            return 16;
        }
        throw new IllegalArgumentException("No enum constant fi.iki.elonen.NanoHTTPD.Method.".concat(str));
    }
}
