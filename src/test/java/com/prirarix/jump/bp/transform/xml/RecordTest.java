/*
 * Tests XML encoding and decoding of a Record through StAX writers and readers, with each member
 * mapped by its xmlStyle attribute. order() builds a record where "id" (style "..") becomes an
 * attribute of the record tag and "note" becomes a child element. encode() must place the writer
 * on the context before Fields.encode runs, and decode() reads a string with a fresh context. The
 * cases cover maps, beans, index numbering, keyed entries, CDATA, lenient handling of undefined
 * elements, loops and conditional output.
 */
package com.prirarix.jump.bp.transform.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.prirarix.jump.bp.transform.Element;
import com.prirarix.jump.bp.transform.TransformException;
import com.prirarix.jump.bp.transform.api.Fields;
import com.prirarix.jump.bp.transform.api.TransformContext;
import com.prirarix.jump.bp.transform.string.field.StringField;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.junit.Test;

public class RecordTest {

    public static class Order {
        private String id;
        private String note;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }
    }

    /**
     * Arguments alternate key and value; an odd count would throw on the last key.
     */
    private static Map<String, String> attrs(String... pairs) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static <T extends Element> T element(T element, String name, String... pairs) {
        element.setName(name);
        element.setAttributes(attrs(pairs));
        return element;
    }

    private static Record order() {
        Record record = element(new Record(), "order", "xmlStyle", "tag");
        record.addElement(element(new StringField(), "id", "xmlStyle", ".."));
        record.addElement(element(new StringField(), "note", "xmlStyle", "tag"));
        return record;
    }

    /**
     * Insertion order is kept, so undefined entries such as "extra" in the lenient test are
     * written in a known order.
     */
    private static Map<String, Object> data(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String encode(Fields fields, Object data, TransformContext context) throws Exception {
        StringWriter text = new StringWriter();
        context.setOutput(XMLOutputFactory.newInstance().createXMLStreamWriter(text));
        fields.encode(data, context);
        return text.toString();
    }

    private static Object decode(Fields fields, String xml) throws Exception {
        return fields.decode(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)),
                new TransformContext());
    }

    @Test
    public void encodesAndDecodesAttributesElementsKeysCdataAndIndex() throws Exception {
        Record record = order();
        // The encoding attribute adds the XML declaration; the index attribute "no" writes a
        // counter onto the record tag, 0 on the first encode.
        record.setAttribute("encoding", "UTF-8");
        record.setIndexAttribute("no");
        // "tag" renames the element to entry and "keyAttribute" puts the member name into "key";
        // with "valueAttribute" as well, the value moves into an attribute and the element stays
        // empty.
        record.addElement(element(new StringField(), "amount", "xmlStyle", "tag", "tag", "entry",
                "keyAttribute", "key"));
        record.addElement(element(new StringField(), "currency", "xmlStyle", "tag", "tag", "entry",
                "keyAttribute", "key", "valueAttribute", "value"));
        // With cdata the text is wrapped in a CDATA section, so '<' is written unescaped.
        record.addElement(element(new StringField(), "memo", "xmlStyle", "tag", "cdata", "true"));
        Map<String, Object> data = data("id", "7", "note", "hi", "amount", "12", "currency", "CNY",
                "memo", "a<b");
        TransformContext context = new TransformContext();

        String xml = encode(record, data, context);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><order no=\"0\" id=\"7\"><note>hi</note>"
                + "<entry key=\"amount\">12</entry><entry key=\"currency\" value=\"CNY\"></entry>"
                + "<memo><![CDATA[a<b]]></memo></order>", xml);
        // Decoding gives back exactly the data map, so the index and key attributes do not come
        // back as entries.
        assertEquals(data, decode(record, xml));
        // Encoding again with the same record and context writes 1, so the count carries over
        // between encodes.
        assertEquals(true, encode(record, data, context).contains("<order no=\"1\""));
    }

    @Test
    public void encodesAndDecodesBean() throws Exception {
        Record record = order();
        // With a target class, encode reads the bean's properties and decode builds an Order
        // through its setters.
        record.setTargetClass(Order.class);
        Order order = new Order();
        order.setId("7");
        order.setNote("hi");
        String xml = encode(record, order, new TransformContext());
        assertEquals("<order id=\"7\"><note>hi</note></order>", xml);
        Order decoded = (Order) decode(record, xml);
        assertEquals("7", decoded.getId());
        assertEquals("hi", decoded.getNote());
    }

    @Test
    public void undefinedElementNeedsLenientMode() throws Exception {
        String xml = "<order id=\"7\"><note>hi</note><extra>zz</extra></order>";
        try {
            // By default an element the record does not define fails with TransformException; a
            // lenient record keeps it as a string entry and also writes such entries back as tags.
            decode(order(), xml);
            fail();
        } catch (TransformException expected) {
        }
        Record lenient = order();
        lenient.setLenient(true);
        assertEquals(data("id", "7", "note", "hi", "extra", "zz"), decode(lenient, xml));
        Record writer = order();
        writer.setLenient(true);
        assertEquals(xml, encode(writer, data("id", "7", "note", "hi", "extra", "zz"), new TransformContext()));
    }

    @Test
    public void loopsWithAndWithoutOwnTag() throws Exception {
        // "tag" wraps the loop items in an <items> tag and "none" writes them straight into the
        // record; note comes out before items although the map lists items first, so the output
        // follows the record's member order.
        for (String style : new String[]{"tag", "none"}) {
            Record record = order();
            Loop loop = element(new Loop(), "items", "xmlStyle", style);
            loop.addElement(element(new StringField(), "item", "xmlStyle", "tag"));
            record.addElement(loop);
            Map<String, Object> data = data("id", "7", "items", Arrays.asList("a", "b"), "note", "hi");
            String items = "<item>a</item><item>b</item>";
            String xml = encode(record, data, new TransformContext());
            assertEquals("<order id=\"7\"><note>hi</note>"
                    + ("tag".equals(style) ? "<items>" + items + "</items>" : items) + "</order>", xml);
            assertEquals(data, decode(record, xml));
        }
    }

    @Test
    public void outputNullLeavesOutEmptyRecord() throws Exception {
        Record record = order();
        // The expression reads id, so an empty id leaves the whole record out and the output is
        // empty.
        record.setOutputNullByValue("($id)");
        assertEquals("", encode(record, data("id", "", "note", "hi"), new TransformContext()));
        assertEquals("<order id=\"5\"><note>hi</note></order>", encode(record, data("id", "5", "note", "hi"),
                new TransformContext()));
    }

    @Test
    public void memberNeedsXmlStyle() {
        try {
            // A member without xmlStyle is rejected as soon as it is added.
            order().addElement(element(new StringField(), "bare"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
