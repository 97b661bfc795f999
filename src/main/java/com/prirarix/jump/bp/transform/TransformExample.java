/*
 * Builds an order Record of three string fields, encodes a Map to XML text through a StAX writer
 * placed in the context, and decodes that text back with a fresh reader and context. It then
 * decodes Cp935 bytes into three amounts through a FixLoop whose single member is a 5-byte field
 * with two decimals.
 */
package com.prirarix.jump.bp.transform;

import com.prirarix.jump.bp.transform.api.TransformContext;
import com.prirarix.jump.bp.transform.bytes.FixLoop;
import com.prirarix.jump.bp.transform.bytes.field.CP935AmountField4IBS;
import com.prirarix.jump.bp.transform.bytes.util.BytesInputStream;
import com.prirarix.jump.bp.transform.string.field.StringField;
import com.prirarix.jump.bp.transform.xml.Record;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * Example: a Map to XML and back through a Record, then CP935 amounts read through a FixLoop. Run
 * it with {@code mvn -q compile exec:exec -Dexample=com.prirarix.jump.bp.transform.TransformExample}.
 */
public class TransformExample {

    /**
     * Each field gets its name and a single xmlStyle attribute; setAttributes adds to the
     * element's attributes rather than replacing them.
     */
    private static StringField field(String name, String xmlStyle) {
        StringField field = new StringField();
        field.setName(name);
        field.setAttributes(Collections.singletonMap("xmlStyle", xmlStyle));
        return field;
    }

    public static void main(String[] args) throws Exception {
        Record order = new Record();
        order.setName("order");
        order.setAttributes(Collections.singletonMap("xmlStyle", "tag"));
        order.addElement(field("id", ".."));
        order.addElement(field("customer", "tag"));
        order.addElement(field("amount", "tag"));

        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("id", "1001");
        data.put("customer", "Li Lei");
        data.put("amount", "12.50");
        // The writer must be in the context before encode, since encoding writes to the context's
        // output instead of returning text.
        TransformContext context = new TransformContext();
        StringWriter xml = new StringWriter();
        context.setOutput(XMLOutputFactory.newInstance().createXMLStreamWriter(xml));
        order.encode(data, context);
        System.out.println("encoded " + data + " to " + xml);
        // Decoding takes its input as the source argument, so an empty context is enough here.
        Object decoded = order.decode(
                XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml.toString())),
                new TransformContext());
        System.out.println("decoded back to " + decoded);

        CP935AmountField4IBS amount = new CP935AmountField4IBS();
        amount.setName("amount");
        amount.setLength(5);
        amount.setDecimal(2);
        amount.setAttribute("encoding", "Cp935");
        FixLoop amounts = new FixLoop();
        amounts.setName("amounts");
        amounts.addElement(amount);
        // Fifteen characters, read as three 5-byte amounts; FixLoopTest expects -12.31, 45.60 and
        // 0.73 from these same bytes.
        String text = "0123J0456{0007C";
        Object values = amounts.decode(new BytesInputStream(text.getBytes("Cp935")), new TransformContext());
        System.out.println("decoded Cp935 amounts " + text + " to " + Arrays.toString((Object[]) values));
    }
}
