/*
 * String helpers that drop given characters: filter removes each occurrence anywhere in the
 * string, and trim removes them only at both ends. Both treat the second argument as a set of
 * single characters. Both return the input itself when that set is null or empty.
 */
package com.prirarix.jump.bp.transform.string.field;

public class Utils
{
    /**
     * Filter a string from a list of characters.
     *
     */
    public static String filter(String s, String chars) {
        // s must be non-null, because its length is read before chars is checked.
        final int len = s.length();
        if (chars == null) {
            return s;
        }
        final int clen = chars.length();
        if (clen == 0) {
            return s;
        }
        // Each character of s is compared against every entry of chars. For example,
        // filter("a-b-c", "-") gives "abc".
        final StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            final char ch = s.charAt(i);
            boolean strip = false;
            for (int j = 0; j < clen; j++) {
                if (chars.charAt(j) == ch) {
                    strip = true;
                    break;
                }
            }
            if (!strip) {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    /**
     * Trim a string from a list of characters.
     *
     */
    public static String trim(String s, String chars) {
        final int len = s.length();
        if (chars == null) {
            return s;
        }
        final int clen = chars.length();
        if (chars.length()==0) {
            return s;
        }
        int i;
        int index1 = 0;
        int index2 = len;
        {
            boolean charFound = false;
            // Scans from the left for the first character not in chars. charFound is set back to
            // false whenever the character matches an entry. The for-update still runs once after
            // a kept character is seen, so i ends one past it.
            for (i = 0; (!charFound) && i < len; i++) {
                final char ch = s.charAt(i);
                charFound = true;
                for (int j = 0; (charFound) && j < clen; j++) {
                    if (chars.charAt(j) == ch) {
                        charFound = false;
                    }
                }
            }
            // If no kept character is found, the string is empty or made only of strippable
            // characters, so the result is empty.
            if (!charFound) {
                return "";
            } else {
                index1 = i - 1;
            }
        }
        {
            boolean charFound = false;
            // Runs the same scan from the right, where the extra decrement makes i + 1 the last
            // kept index. For "xxabx" with "x", index1 = 2 and index2 = 3, so substring(2, 4) is
            // "ab".
            for (i = len - 1; (!charFound) && i >= 0; i--) {
                final char ch = s.charAt(i);
                charFound = true;
                for (int j = 0; (charFound) && j < clen; j++) {
                    if (chars.charAt(j) == ch) {
                        charFound = false;
                    }
                }
            }
            index2 = i + 1;
        }
        return s.substring(index1, index2+1);
    }

}
