/*
 * Checks that filter drops listed chars anywhere, while trim drops them only at both ends and
 * leaves the text as it is when the set is null.
 */
package com.prirarix.jump.bp.transform.string.field;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void filtersAndTrimsChars() {
        assertEquals("abc", Utils.filter("a-b.c", "-."));
        assertEquals("a-b", Utils.trim(".-a-b-", "-."));
        assertEquals("", Utils.trim("--", "-"));
        assertEquals("ab", Utils.trim("ab", null));
    }
}
