/*
 * Tests the static ExpressionParser.exec and execByArray entry points against a helper class that
 * is registered once before all tests. The registered list starts with a class name that does not
 * resolve, and the tests still expect describeTestArgs to be found. Each expression runs against a
 * map built by body(), where "$name" reads a map entry and bare tokens are converted to the
 * parameter types of the static method being called.
 */
package com.prirarix.jump.bp.transform.bytes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prirarix.jump.bp.transform.api.TransformContext;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExpressionParserTest {

    public static class Functions {
        public static String describeTestArgs(int count, String text, BigDecimal amount, TimeUnit unit,
                                              Object field) {
            // count + 1 is int addition, done before the string concatenation starts, so 41 yields
            // "42" rather than "411"; the scale of 1.50 is 2.
            return count + 1 + "|" + text + "|" + amount.scale() + "|" + unit.name() + "|" + field;
        }
    }

    @BeforeClass
    public static void register() {
        // setExpressionClazz is called on a throwaway instance while exec is static, so the
        // registration must land in shared state for the later calls to see it.
        new ExpressionParser().setExpressionClazz(new String[]{"no.such.Functions", Functions.class.getName()});
    }

    private static Map<String, Object> body(Object a, Object b) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("a", a);
        body.put("b", b);
        return body;
    }

    @Test
    public void execConvertsConstantsAndReadsBodyFields() throws Exception {
        // The expected text shows " ab" arriving as "ab", "1.50" keeping scale 2, "SECONDS"
        // becoming the TimeUnit constant, and $a reading "x" from the map.
        assertEquals("42|ab|2|SECONDS|x", ExpressionParser.exec(
                "describeTestArgs(41, ab,1.50,SECONDS,$a)", body("x", null), new TransformContext()));
    }

    @Test
    public void execRejectsBadCalls() throws Exception {
        // An argument count that fits no method and an unknown method name must both fail as
        // IllegalExpressionException.
        String[] bad = {"describeTestArgs(1,ab)", "noSuchMethod(1)"};
        for (String expression : bad) {
            try {
                ExpressionParser.exec(expression, body("x", null), null);
                fail(expression);
            } catch (IllegalExpressionException expected) {
            }
        }
        try {
            // $b reads a null entry in a well-formed call, so a RuntimeException of another kind
            // is expected; an IllegalExpressionException is rethrown so that it fails the test.
            ExpressionParser.exec("describeTestArgs(1,ab,1,SECONDS,$b)", body("x", null), null);
            fail();
        } catch (IllegalExpressionException e) {
            throw e;
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void outputNullByArray() throws Exception {
        // $a null gives TRUE whatever the second argument is, and an empty string for $a gives
        // FALSE, so null and empty are told apart.
        assertEquals(Boolean.TRUE, ExpressionParser.execByArray("outputNull($a,$b)", body(null, "y"), null));
        assertEquals(Boolean.FALSE, ExpressionParser.execByArray("outputNull($a,$b)", body("", null), null));
        assertEquals(Boolean.TRUE, ExpressionParser.execByArray("outputNull($a,x)", body(null, null), null));
    }
}
