/*
 * Converts between BigDecimal values and zoned-decimal bytes, where each byte holds one digit in
 * its low four bits under a zone value, and a sign is either a separate byte at the front or back
 * or a sign value replacing the zone of the first or last digit byte. The constructor stores the
 * zone and sign values and builds a 256-entry byte-to-digit table once. decodeZoned reads digits
 * through that table, then applies the sign and moves the point left by digits; encodeZoned does
 * the reverse. The table is only read after construction.
 */
package com.prirarix.jump.bp.transform.bytes.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Zoned Decimal字段编解码器。
 */
class ZonedDecimalCodec {

    /**
     * Sign and zone values are compared with byte & 240 and added to digit values, so they are
     * byte values with the low four bits clear: for zone z, digit d is the byte z + d. Index 0 of
     * each sign array is the one written and the one a separate sign byte maps to.
     */
    private final int[] positiveSignNibbles;
    private final int[] negativeSignNibbles;
    private final int zoneNibble;
    private final byte positiveSignByte;
    private final byte negativeSignByte;
    private final byte[] digitValues;
    private static final BigInteger TEN = new BigInteger("10");

    /**
     * 构造方法。
     * @param positiveSignNibbles 正号的zone值。
     * @param negativeSignNibbles 负号的zone值。
     * @param zoneNibble zone位数值。
     * @param positiveSignByte 正号字节值。
     * @param negativeSignByte 负号字节值。
     */
    public ZonedDecimalCodec(int[] positiveSignNibbles, int[] negativeSignNibbles, int zoneNibble, byte positiveSignByte, byte negativeSignByte) {
        this.positiveSignNibbles = positiveSignNibbles;
        this.negativeSignNibbles = negativeSignNibbles;
        this.zoneNibble = zoneNibble;
        this.positiveSignByte = positiveSignByte;
        this.negativeSignByte = negativeSignByte;
        this.digitValues = buildDigitValues();
    }

    /**
     * 根据zoned编解码器参数生成字节到数字值的对照表。
     * @return 长度为256的对照表，非数字字节对应-1。
     */
    private byte[] buildDigitValues() {
        // Every byte starts as -1, so decodeZoned rejects any byte outside all digit runs.
        byte[] result = new byte[256];
        Arrays.fill(result,(byte) -1);

        for(int i = 0; i < this.positiveSignNibbles.length; ++i) {
            this.fillDigitRun(result, this.positiveSignNibbles[i]);
        }

        for(int i = 0; i < this.negativeSignNibbles.length; ++i) {
            this.fillDigitRun(result, this.negativeSignNibbles[i]);
        }

        this.fillDigitRun(result, this.zoneNibble);
        return result;
    }

    /**
     * 填充连续的子字节数组。
     * @param digitVals 字节数组。
     * @param digitsStartIndex 开始位置。
     */
    private void fillDigitRun(byte[] digitVals, int digitsStartIndex) {
        // Sets entries start to start+9 to 0 through 9; a start above 246 runs past the 256
        // entries.
        int i = digitsStartIndex;

        for(int j = 0; i < digitsStartIndex + 10; ++j) {
            digitVals[i] = (byte)j;
            ++i;
        }

    }

    /**
     * 对zoned类型的字节数组进行解码返回。
     * @param buffer 字节数组。
     * @param digits zoned字段的scale值。
     * @param isSigned 是否有符号。
     * @param isLeading 前补（true）还是后补（false）。
     * @param isSignSeperate 符号单独位（true）或者混合位。
     * @return 返回解码后的BigDecimal。
     * @throws NumberFormatException 格式异常错误。
     */
    public BigDecimal decodeZoned(byte[] buffer, int digits, boolean isSigned, boolean isLeading, boolean isSignSeperate) throws NumberFormatException {
        BigInteger intVal = BigInteger.ZERO;
        int signNibble = this.zoneNibble;
        int start = 0;
        int end = buffer.length;
        // A separate sign byte is excluded from the digit range and mapped to the first positive
        // or negative sign value; an embedded sign is the high nibble of the first or last byte,
        // whose low nibble is still read as a digit below.
        if (isSigned) {
            if (isSignSeperate) {
                if (isLeading) {
                    ++start;
                    if (this.positiveSignByte == buffer[0]) {
                        signNibble = this.positiveSignNibbles[0];
                    } else {

                        // 判断是否是负号。
                        if (this.negativeSignByte != buffer[0]) {
                            throw new NumberFormatException("Invalid separate sign on Zoned Decimal");
                        }

                        signNibble = this.negativeSignNibbles[0];
                    }
                } else {
                    --end;
                    if (this.positiveSignByte == buffer[end]) {
                        signNibble = this.positiveSignNibbles[0];
                    } else {

                        // 判断是否是负号。
                        if (this.negativeSignByte != buffer[end]) {
                            throw new NumberFormatException("Invalid separate sign on Zoned Decimal");
                        }

                        signNibble = this.negativeSignNibbles[0];
                    }
                }
            } else if (isLeading) {
                signNibble = buffer[0] & 240;
            } else {
                signNibble = buffer[end - 1] & 240;
            }
        }

        for(int i = start; i < end; ++i) {
            intVal = intVal.multiply(TEN);
            byte digitVal = this.digitValues[buffer[i] & 255];
            if (digitVal < 0) {
                throw new NumberFormatException("Malformed zoned decimal number.");
            }

            intVal = intVal.add(new BigInteger(Byte.toString(digitVal)));
        }

        boolean found;
        // A sign equal to the zone value, which includes every unsigned field, counts as positive
        // without a check; negative values are tested before positive ones.
        if (signNibble != this.zoneNibble) {
            found = false;

            int i;
            // 判断是否是负号。
            for(i = 0; i < this.negativeSignNibbles.length; ++i) {
                if (signNibble == this.negativeSignNibbles[i]) {
                    intVal = intVal.negate();
                    found = true;
                    break;
                }
            }

            // 判断是否是正号。
            if (!found) {
                for(i = 0; i < this.positiveSignNibbles.length; ++i) {
                    if (signNibble == this.positiveSignNibbles[i]) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                throw new NumberFormatException("Illegal sign nibble on zoned decimal number.");
            }
        }

        // Example: digits 1, 2, 3 with a negative sign value on the last byte and digits 2 give
        // -123, then -1.23; digits of 0 or less leave the scale at 0.
        BigDecimal floatVal = new BigDecimal(intVal);
        if (digits > 0) {
            floatVal = floatVal.movePointLeft(digits);
        }

        return floatVal;
    }

    /**
     * 将源对象的decimal值，按编解码器字段信息等，进行zoned编码，返回zoned本身字节数组。
     * @param sourceVal 原始对象。
     * @param length 字段固定长度，不大于0时按数字位数决定长度。
     * @param digits SourceVal的小数位数（即scale）。
     * @param isSigned 是否含符号。
     * @param isLeading 前补（true）还是后补（false）。
     * @param isSignSeperate 符号单独位（true）或者混合位。
     * @return 返回zoned本身字节数组。
     * @throws NumberFormatException 出现各种异常错误。
     */
    public byte[] encodeZoned(BigDecimal sourceVal, int length, int digits, boolean isSigned, boolean isLeading, boolean isSignSeperate) throws NumberFormatException {

        boolean positive = true;
        // Only signed fields take the absolute value. The sign is written back at the end; an
        // unsigned field has no place for it.
        if (isSigned && sourceVal.signum() < 0) {
            positive = false;
            sourceVal = sourceVal.abs();
        } else if (sourceVal.signum() < 0) {
            throw new NumberFormatException("Negative value: " + sourceVal + " specified for unsigned zoned field");
        }

        // Moving the point and then setScale(0) accepts exact values only: 1.2 with digits 2
        // becomes 120, but 1.234 becomes 123.4 and setScale throws, reported as
        // NumberFormatException; nothing is rounded.
        if (digits > 0) {
            sourceVal = sourceVal.movePointRight(digits);
        }

        try {
            sourceVal = sourceVal.setScale(0);
        } catch (ArithmeticException e) {
            throw new NumberFormatException("Invalid decimal value: " + sourceVal + " specified for zoned field, cause: " + e);
        }

        String decString = sourceVal.toBigInteger().toString(10);
        int decLength = decString.length();
        if (length > 0) {
            if (decLength > length) {
                throw new NumberFormatException("Too many digits [" + decString + "] for zoned field of length " + length + '.');
            }
        } else {
            // Without a fixed length the field holds exactly the digits, plus one byte for a
            // separate sign.
            length = isSigned && isSignSeperate ? decLength + 1 : decLength;
        }

        byte[] result = new byte[length];
        int i;
        // Unused leading positions get the bare zone byte, which decodes as digit 0.
        for(i = 0; i < length - decLength; ++i) {
            result[i] = (byte)this.zoneNibble;
        }

        for(int j = 0; j < decLength; ++j) {
            result[i++] = (byte)(Character.digit(decString.charAt(j), 10) + this.zoneNibble);
        }

        if (isSigned) {
            int signIdx = 0;
            if (isSignSeperate) {
                // A separate sign needs the first byte to still be a pad. For a trailing sign the
                // digits shift left one place: length 4 and 123 build z, z+1, z+2, z+3, which
                // becomes z+1, z+2, z+3 and the sign byte.
                if (this.zoneNibble != (result[0] & 255)) {
                    throw new NumberFormatException("value [" + decString + "] too large for separate sign");
                }

                if (!isLeading) {
                    System.arraycopy(result,1,result,0,length-1);
                    signIdx = length-1;
                }
                result[signIdx] = positive ? this.positiveSignByte : negativeSignByte;
            } else {
                if (! isLeading) {
                    signIdx = length - 1;
                }

                // An embedded sign keeps the digit in the low nibble and replaces the high nibble
                // with the first sign value, e.g. z+5 with negative value n becomes n|5.
                result[signIdx] &= 15;
                result[signIdx] |= (byte) (positive ? this.positiveSignNibbles[0] : this.negativeSignNibbles[0]);
            }
        }
        return result;
    }
}
