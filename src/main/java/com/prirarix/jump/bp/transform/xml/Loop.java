package com.prirarix.jump.bp.transform.xml;

import com.prirarix.jump.bp.transform.Decoder;
import com.prirarix.jump.bp.transform.Element;
import com.prirarix.jump.bp.transform.Encoder;
import com.prirarix.jump.bp.transform.TransformException;
import com.prirarix.jump.bp.transform.api.Field;
import com.prirarix.jump.bp.transform.api.Fields;
import com.prirarix.jump.bp.transform.api.TransformContext;
import com.prirarix.jump.bp.transform.util.TypeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A repeated member in XML: each item of a List goes through the loop's one member. With xmlStyle
 * "none" the loop has no tag of its own and is virtual, so the repeated elements stand directly in
 * the parent.
 */
public class Loop extends Fields {

    @Override
    public final void setAttributes(Map<String, String> attrs) {
        super.setAttributes(attrs);
        setVirtual(XmlStreams.xmlStyle(this) == 2);
    }

    @Override
    protected Object encodeFields(Object data, TransformContext env) throws TransformException {
        XMLStreamWriter output = (XMLStreamWriter) env.getOutput();
        Element member = elements().get(0);
        XmlStreams.writeElementsStart(output, this);
        for (Object item : TypeUtils.toList(data)) {
            if (member instanceof Field) {
                XmlStreams.writeElement(output, member, (String) ((Encoder) member).encode(item, env));
            } else { // an element encodes self.
                ((Encoder) member).encode(item, env);
            }
        }
        XmlStreams.writeElementsEnd(output, this);
        return output;
    }

    @Override
    protected Object decodeFields(Object in, TransformContext env) throws TransformException {
        XMLStreamReader input = (XMLStreamReader) in;
        Element member = elements().get(0);
        List<Object> list = new ArrayList<Object>();
        XmlStreams.findStartTag(input, this);
        XmlStreams.skipEndElement(input, this);
        while (!XmlStreams.checkEnd(input, this, XmlStreams.getTagName(member))) {
            if (member instanceof Field) {
                XmlStreams.findStartTag(input, member);
                list.add(((Decoder) member).decode(XmlStreams.readElementValue(input, member), env));
            } else { // an element decodes self.
                list.add(((Decoder) member).decode(input, env));
            }
        }
        return list;
    }
}
