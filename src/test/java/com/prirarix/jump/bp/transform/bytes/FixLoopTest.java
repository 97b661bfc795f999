/*
 * Exercises FixLoop over byte streams: decoding Cp935 amounts into a typed array, encoding a list
 * through one fixed-length text member with charset padding, handing the loop's sub-stream to a
 * decorator, and rejecting a second member or a member that cannot encode.
 */
package com.prirarix.jump.bp.transform.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prirarix.jump.bp.transform.TransformException;
import com.prirarix.jump.bp.transform.api.Field;
import com.prirarix.jump.bp.transform.api.TransformContext;
import com.prirarix.jump.bp.transform.bytes.field.AbstractAscii;
import com.prirarix.jump.bp.transform.bytes.field.CP935AmountField4IBS;
import com.prirarix.jump.bp.transform.bytes.util.BytesInputStream;
import com.prirarix.jump.bp.transform.bytes.util.BytesOutputStream;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class FixLoopTest {

    /** A caller's own fixed-length text field, as CP935AmountField4IBS cannot encode. */
    static class TextField extends AbstractAscii implements Sizeable {
        /**
         * Fixed byte width; AbstractAscii pads to it on encode and reads exactly that many bytes
         * on decode.
         */
        int length;

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        protected String formatAscii(Object data, TransformContext context) {
            return String.valueOf(data);
        }

        protected Object parseAscii(String string, TransformContext context) {
            // Trimming removes the padding spaces added on encode, so "ab" comes back from "ab  ".
            return string.trim();
        }
    }

    private static FixLoop amounts() {
        CP935AmountField4IBS amount = new CP935AmountField4IBS();
        amount.setName("amount");
        // Each amount spans 5 bytes; setDecimal(2) gives results with two decimal places, such as
        // 45.60.
        amount.setLength(5);
        amount.setDecimal(2);
        amount.setAttribute("encoding", "Cp935");
        FixLoop loop = new FixLoop();
        loop.setName("amounts");
        loop.addElement(amount);
        return loop;
    }

    private static FixLoop texts(String encoding) {
        TextField text = new TextField();
        text.setName("text");
        text.setLength(4);
        text.setAttribute("encoding", encoding);
        FixLoop loop = new FixLoop();
        loop.addElement(text);
        return loop;
    }

    @Test
    public void decodesCp935AmountsIntoAnArray() throws Exception {
        // Fifteen bytes, so three 5-byte amounts, decoded by default into a BigDecimal[].
        byte[] bytes = "0123J0456{0007C".getBytes("Cp935");
        Object result = amounts().decode(new BytesInputStream(bytes), new TransformContext());
        assertArrayEquals(new BigDecimal[]{new BigDecimal("-12.31"), new BigDecimal("45.60"),
                new BigDecimal("0.73")}, (BigDecimal[]) result);

        FixLoop typed = amounts();
        // Naming an array class as target makes the loop return that array type instead.
        typed.setTargetClass(Number[].class);
        Object numbers = typed.decode(new BytesInputStream(bytes), new TransformContext());
        assertEquals(Number[].class, numbers.getClass());
    }

    @Test
    public void encodesListThroughItsMemberPaddedInTheCharset() throws Exception {
        TransformContext context = new TransformContext();
        BytesOutputStream out = new BytesOutputStream();
        context.setOutput(out);
        // Each item is padded to 4 bytes with the charset's space: "ab" becomes "ab  " and "cde"
        // becomes "cde ".
        texts("Cp935").encode(Arrays.asList("ab", "cde"), context);
        assertArrayEquals("ab  cde ".getBytes("Cp935"), out.toByteArray());
        // Encoding must leave the caller's stream in the context.
        assertEquals(out, context.getOutput());
    }

    @Test
    public void handsOpenSubStreamToDecorator() throws Exception {
        FixLoop loop = texts("UTF-8");
        loop.setDecorator(new Field() {
            public Object encode(Object data, TransformContext ctx) {
                BytesOutputStream sub = (BytesOutputStream) data;
                // The decorator gets the loop's unclosed sub-stream, writes its byte count to the
                // real output first, then closes it to append the items.
                byte[] size = String.valueOf(sub.length()).getBytes();
                ((BytesOutputStream) ctx.getOutput()).write(size, 0, size.length);
                sub.close();
                return ctx.getOutput();
            }

            public Object decode(Object source, TransformContext ctx) {
                return null;
            }
        });
        TransformContext context = new TransformContext();
        BytesOutputStream out = new BytesOutputStream();
        context.setOutput(out);
        loop.encode(Arrays.asList("ab", "cde"), context);
        // Two 4-byte items make 8, which is written before the items themselves.
        assertEquals("8ab  cde ", out.toString("UTF-8"));
    }

    @Test
    public void refusesOtherThanOneMemberAndCp935Encoding() throws Exception {
        FixLoop loop = amounts();
        // A second member makes both decode and encode throw TransformException.
        loop.addElement(new CP935AmountField4IBS());
        TransformContext context = new TransformContext();
        context.setOutput(new BytesOutputStream());
        try {
            loop.decode(new BytesInputStream(new byte[5]), context);
            fail();
        } catch (TransformException expected) {
        }
        try {
            loop.encode(Arrays.asList(BigDecimal.ONE), context);
            fail();
        } catch (TransformException expected) {
        }
        try {
            // A single amount member still fails on encode, with IllegalArgumentException rather
            // than TransformException.
            amounts().encode(Arrays.asList(BigDecimal.ONE), context);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
