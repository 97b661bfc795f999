/*
 * Tests the static helpers of the bytes Utils class: charset encoding and decoding, padding to a
 * fixed width, stripping pad bytes, filtering, trimming and amount formatting and parsing. The
 * helpers that take a StringField report failures as TransformException. The amount helpers throw
 * IllegalArgumentException or NumberFormatException.
 */
package com.prirarix.jump.bp.transform.bytes.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.prirarix.jump.bp.transform.TransformException;
import com.prirarix.jump.bp.transform.string.field.StringField;

import java.math.BigDecimal;

import org.junit.Test;

public class UtilsTest {

    private static final StringField FIELD = new StringField();

    /**
     * getBytes uses the default charset while text.length() counts chars, so this only lines up
     * for single-byte text, such as the ASCII used here.
     */
    private static BytesOutputStream stream(String text) {
        BytesOutputStream out = new BytesOutputStream();
        out.write(text.getBytes(), 0, text.length());
        return out;
    }

    @Test
    public void encodesAndDecodesInNamedCharset() throws Exception {
        byte[] bytes = Utils.encode(FIELD, "中A", "UTF-8");
        // "中" takes three bytes in UTF-8 and "A" takes one, giving 4.
        assertEquals(4, bytes.length);
        assertEquals("中A", Utils.decode(FIELD, bytes, "UTF-8"));
        try {
            // An unknown charset name must surface as TransformException in both directions.
            Utils.encode(FIELD, "A", "no-such-charset");
            fail();
        } catch (TransformException expected) {
        }
        try {
            Utils.decode(FIELD, bytes, "no-such-charset");
            fail();
        } catch (TransformException expected) {
        }
    }

    @Test
    public void fillsStreamOrValueOnEitherSide() throws Exception {
        BytesOutputStream left = stream("ABC");
        // With false the padding goes on the left, so "ABC" at width 5 gains two '0' bytes in
        // front.
        Utils.fill(FIELD, left, (byte) '0', 5, false);
        assertEquals("00ABC", left.toString());
        BytesOutputStream right = stream("ABC");
        Utils.fill(FIELD, right, (byte) '0', 5, true);
        assertEquals("ABC00", right.toString());

        BytesOutputStream out = new BytesOutputStream();
        // The value form appends the padded value to the stream: "7" right-padded to "7  ", then
        // "8" left-padded to "  8", giving four spaces in between.
        Utils.fill(FIELD, out, "7".getBytes(), (byte) ' ', 3, true);
        Utils.fill(FIELD, out, "8".getBytes(), (byte) ' ', 3, false);
        assertEquals("7    8", out.toString());
        try {
            // Content longer than the width is an error rather than being cut.
            Utils.fill(FIELD, stream("ABCD"), (byte) '0', 3, true);
            fail();
        } catch (TransformException expected) {
        }
        try {
            Utils.fill(FIELD, out, "ABCD".getBytes(), (byte) ' ', 3, true);
            fail();
        } catch (TransformException expected) {
        }
    }

    @Test
    public void unfillsAndFiltersBytes() {
        // true strips pad bytes on the right (" A " to " A"), false strips them on the left;
        // all-pad input leaves nothing, and a stream with no pad at that end comes back as the
        // same instance.
        assertEquals(" A", new String(Utils.unfill(new BytesInputStream(" A ".getBytes()), (byte) ' ', true).toByteArray()));
        assertEquals("A ", new String(Utils.unfill(new BytesInputStream(" A ".getBytes()), (byte) ' ', false).toByteArray()));
        assertEquals(0, Utils.unfill(new BytesInputStream("   ".getBytes()), (byte) ' ', true).available());
        BytesInputStream kept = new BytesInputStream("A".getBytes());
        assertSame(kept, Utils.unfill(kept, (byte) ' ', true));
        assertArrayEquals("abc".getBytes(), Utils.filter("a-b-c".getBytes(), "-".getBytes()));
    }

    @Test
    public void trimsCharsAtBothEnds() {
        // Only the ends are trimmed, so the inner "-" stays; input made only of trim chars becomes
        // empty.
        assertEquals("a-b", Utils.trim("--a-b-", "-"));
        assertEquals("", Utils.trim("---", "-"));
    }

    @Test
    public void formatsAndParsesAmounts() {
        // -12.3 at scale 2 gives the digits 01230 in five places, and for a negative value the
        // last digit is replaced by 'p'; the positive string form keeps "01230".
        assertEquals("0123p", Utils.formatCp935Amount(new BigDecimal("-12.3"), 5, 2));
        assertEquals("01230", Utils.formatCp935Amount("12.3", 5, 2));
        assertEquals(new BigDecimal("-12.30"), Utils.parseCp935Amount("0123p", 2));
        assertEquals(new BigDecimal("12.34"), Utils.parseCp935Amount("01234", 2));
        // 3.14159 is rounded to two decimals and right-aligned in eight places with spaces.
        assertEquals("    3.14", Utils.formatAmountWithDot(3.14159, 8, 2));
        assertEquals(new BigDecimal("123.45"), Utils.toBigDecimalWithoutDot("12345", 2, null));
        // Blank text returns the given default as the same instance.
        assertSame(BigDecimal.ONE, Utils.toBigDecimalWithoutDot(" ", 2, BigDecimal.ONE));
        try {
            // 12345 at scale 2 needs seven digits, more than the width of 3.
            Utils.formatCp935Amount("12345", 3, 2);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // "1" has fewer digits than the two implied decimals, so it is rejected.
            Utils.toBigDecimalWithoutDot("1", 2, null);
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
