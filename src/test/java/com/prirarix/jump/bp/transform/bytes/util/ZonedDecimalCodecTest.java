/*
 * Tests ZonedDecimalCodec round trips for each sign placement, and its rejection of values that do
 * not fit. One codec holds the zone and sign nibbles, and the separate sign bytes. roundTrip
 * encodes a value, decodes the expected bytes back and compares both results. The sign is either
 * embedded in the zone of the first or last byte, or held in its own byte before or after the
 * digits.
 */
package com.prirarix.jump.bp.transform.bytes.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

public class ZonedDecimalCodecTest {

    /** EBCDIC zoned decimal: zone F, signs C and D, separate signs '+' and '-'. */
    private final ZonedDecimalCodec codec = new ZonedDecimalCodec(new int[]{0xC0, 0xF0},
            new int[]{0xD0}, 0xF0, (byte) 0x4E, (byte) 0x60);

    /**
     * Encoding uses the given length at scale 2, while decoding reads the expected bytes; both
     * results must match, so each case pins one layout in both directions.
     */
    private void roundTrip(String value, int length, boolean signed, boolean leading, boolean separate,
                           int... expected) {
        byte[] bytes = new byte[expected.length];
        for (int i = 0; i < expected.length; i++) {
            bytes[i] = (byte) expected[i];
        }
        assertArrayEquals(bytes, codec.encodeZoned(new BigDecimal(value), length, 2, signed, leading, separate));
        assertEquals(new BigDecimal(value).setScale(2), codec.decodeZoned(bytes, 2, signed, leading, separate));
    }

    @Test
    public void encodesAndDecodesEachSignStyle() {
        // -12.3 at scale 2 is 01230; a trailing embedded sign puts the D zone on the last byte
        // (0xD0), and a leading one puts it on the first.
        roundTrip("-12.3", 5, true, false, false, 0xF0, 0xF1, 0xF2, 0xF3, 0xD0);
        roundTrip("-12.3", 5, true, true, false, 0xD0, 0xF1, 0xF2, 0xF3, 0xF0);
        // A separate leading sign takes one byte, 0x4E, so five bytes hold only the four digits
        // 1230.
        roundTrip("12.3", 5, true, true, true, 0x4E, 0xF1, 0xF2, 0xF3, 0xF0);
        roundTrip("-12.3", 5, true, false, true, 0xF1, 0xF2, 0xF3, 0xF0, 0x60);
        // With length 0 the output holds just the digits of 12.34, without leading zeros.
        roundTrip("12.34", 0, false, false, false, 0xF1, 0xF2, 0xF3, 0xF4);
    }

    @Test
    public void rejectsWhatDoesNotFit() {
        try {
            // 123.4 at scale 2 needs five digits, more than 3.
            codec.encodeZoned(new BigDecimal("123.4"), 3, 2, false, false, false);
            fail("too many digits");
        } catch (NumberFormatException expected) {
        }
        try {
            // 1.234 has three decimals, so scale 2 would leave a fraction.
            codec.encodeZoned(new BigDecimal("1.234"), 5, 2, false, false, false);
            fail("fraction left");
        } catch (NumberFormatException expected) {
        }
        try {
            codec.encodeZoned(new BigDecimal("-12.3"), 5, 2, false, false, false);
            fail("negative value in an unsigned field");
        } catch (NumberFormatException expected) {
        }
        try {
            // The separate sign byte leaves four digit places, and 123.40 needs five.
            codec.encodeZoned(new BigDecimal("-123.4"), 5, 2, true, true, true);
            fail("no room for the sign");
        } catch (NumberFormatException expected) {
        }
        try {
            // 0x20 is neither of the configured separate sign bytes; in the next case it lacks the
            // digit zone.
            codec.decodeZoned(new byte[]{(byte) 0xF1, 0x20}, 0, true, false, true);
            fail("bad sign byte");
        } catch (NumberFormatException expected) {
        }
        try {
            codec.decodeZoned(new byte[]{(byte) 0xF1, 0x20}, 0, false, false, false);
            fail("not a digit");
        } catch (NumberFormatException expected) {
        }
    }
}
