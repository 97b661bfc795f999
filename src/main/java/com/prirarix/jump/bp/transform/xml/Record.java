/*
 * Encodes a map or bean as one XML element through a StAX writer and decodes it back into the
 * target class. Each child element is registered both in the inherited list and in an XmlStreams
 * index, which separates attribute-style sibling fields from sub-elements. Encoding writes the
 * start tag, the optional running index and the sibling attributes before any sub-element.
 * Decoding reads them in the same order from the reader's start tag. A member not found directly
 * is searched through the virtual children. In lenient mode an unknown name gets a default string
 * field, which is registered for later calls.
 */
package com.prirarix.jump.bp.transform.xml;

import com.prirarix.jump.bp.transform.Decoder;
import com.prirarix.jump.bp.transform.Element;
import com.prirarix.jump.bp.transform.Encoder;
import com.prirarix.jump.bp.transform.TransformException;
import com.prirarix.jump.bp.transform.api.Field;
import com.prirarix.jump.bp.transform.api.Fields;
import com.prirarix.jump.bp.transform.api.TransformContext;
import com.prirarix.jump.bp.transform.bytes.util.ExpressionParser;
import com.prirarix.jump.bp.transform.bytes.util.IllegalExpressionException;
import com.prirarix.jump.bp.transform.string.field.AbstractAscii;
import com.prirarix.jump.bp.transform.string.field.StringField;
import com.prirarix.jump.bp.transform.util.TypeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * it's similar to Fields but xmlStyle may be different.
 */
public class Record extends Fields {
    /**
     * Splits the registered children by xmlStyle. ".." children become attributes of this element,
     * and all others become sub-elements looked up by alias or name.
     */
    private final XmlStreams elementIndex = new XmlStreams();
    /**
     * When this is null, the outputNull check is skipped and the record is always written.
     */
    String outputNullValue;
    /**
     * Names an attribute that carries a per-record counter. The counter is kept in the context
     * under "<record name>:<attribute>".
     */
    String indexAttribute;
    /**
     * The first counter value written while the context holds none yet.
     */
    private int indexStart;
    /**
     * When set, names with no defined child are accepted. Extra map keys are written as
     * sub-elements and unknown tags are read, both through a default string field.
     */
    private boolean lenient;

    /*
     * 附加在 "outputNull" 之后组成表达式, 表达式结果为 false 时不输出本节点.
     */
    public void setOutputNullByValue(String s) {
         outputNullValue = s;
    }

    public void setIndexAttribute(String s) {
        indexAttribute = s;
    }

    public void setIndexStart(int i) {
        indexStart = i;
    }

    public void setLenient(boolean b) {
        lenient = b;
    }
    

    /**
     * A child lacking tag, keyAttribute or valueAttribute inherits the record's subTag,
     * subKeyAttribute or subValueAttribute before indexing, because XmlStreams.addElement checks
     * the tag and key attribute. Indexing runs first, so a child rejected there is not added to
     * the inherited list either.
     */
    @Override
    public void addElement(Element element) {
        if (element.getAttribute("tag") == null && getAttribute("subTag") != null) {
            element.setAttribute("tag", getAttribute("subTag"));
        }
        if (element.getAttribute("keyAttribute") == null && getAttribute("subKeyAttribute") != null) {
            element.setAttribute("keyAttribute", getAttribute("subKeyAttribute"));
        }
        if (element.getAttribute("valueAttribute") == null && getAttribute("subValueAttribute") != null) {
            element.setAttribute("valueAttribute", getAttribute("subValueAttribute"));
        }
        elementIndex.addElement(element);
        super.addElement(element);
    }

    /**
     * The record becomes virtual exactly when its xmlStyle is "none". xmlStyle throws if the
     * attribute is absent and the record is not already virtual.
     */
    @Override
    public final void setAttributes(Map<String, String> attrs) {
        super.setAttributes(attrs);
        setVirtual(XmlStreams.xmlStyle(this) == 2 );
    }

    /**
     * Returns null without writing anything when the outputNull expression is false. Otherwise it
     * writes the whole element and returns the writer, which is closed by then.
     */
    @Override
    protected Object encodeFields(Object data, TransformContext env) throws TransformException {
        Map map = TypeUtils.toMap(data);
        XMLStreamWriter output = (XMLStreamWriter) env.getOutput();
        if (this.outputNullValue != null){
                    boolean outPutResult = false;
                    try {
                            // The expression is evaluated against the raw data rather than the
                            // converted map, and its result is cast to Boolean.
                            outPutResult = (Boolean)ExpressionParser.execByArray(("outputNull".concat(this.outputNullValue)), data, env);
                    } catch (IllegalExpressionException e) {
                            throw new TransformException("expression error.", this.getName());
                    }
                    
                    if (!outPutResult){
                        return null;
                    }
        }
               
        // In StAX, attributes must directly follow their start tag, so the index and the sibling
        // fields are written before any sub-element.
        XmlStreams.writeStartDocumentFor(output, this);
        XmlStreams.writeElementsStart(output, this);
        if (indexAttribute != null) {
            String key = new StringBuilder(String.valueOf(getName())).append(":")
                    .append(indexAttribute).toString();
            Integer indexObj = (Integer) env.getVariable(key);
            // Example: with name "item", indexAttribute "seq" and indexStart 1, the first call
            // writes seq="1" and stores 2 under "item:seq", and the next call writes seq="2".
            int index = (indexObj == null ? indexStart : indexObj.intValue());
            XmlStreams.writeAttribute(output, indexAttribute, index + "");
            env.addVariable(key, index + 1);
        }
        // This is a copy, so names can be removed or appended without altering the index's key
        // set. Its order, the registration order, is the order in which sub-elements are written.
        List elementNames = new ArrayList(elementIndex.getElementNames());
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();	
            Element element = elementIndex.getSiblingField(name);
            if (element != null) {
                // member attributes.
                element = TypeUtils.getEncoder(element, null,
                        map, env);
                Object fieldData = TypeUtils.getData(element, map, env);
                String encodedValue = (String) ((Encoder) element).encode(
                        fieldData, env);
                XmlStreams.writeFieldAttribute(output, element, encodedValue);
                elementNames.remove(name);
            }else {
                // A key that is neither a sibling field nor a known sub-element name is dropped
                // unless the record is lenient.
                if (lenient && !elementNames.contains(name)) {
                    elementNames.add(name);
                } 
            }
        }
        // member sub element.
        for (int i = 0; i < elementNames.size(); i++) {
            String name = (String) elementNames.get(i);
            Element element = elementIndex.getElementByName(name);
            // A name added in lenient mode falls back first to the virtual children, then to a new
            // default field. The new field is also indexed, so later records find it directly.
            if (element == null) {
                element = findElement(name, map,env);
                if (element == null) {
                    if (lenient) {
                        element = createDefaultField(name);
                        this.addElement(element);
                    }else {
                        throw new TransformException("no element defined.",
                                name);
                    }
                }
            }
            element = TypeUtils.getEncoder(element, null, map,
                    env);
            // A coalesced child gets the whole map instead of its own value, so it picks its
            // members itself.
            Object fieldData = (element.isCoalesce() ? map : TypeUtils.getData(
                    element, map, env));// a field and coalese="true",we should
            // get data by member element
            // itself.
            if (element instanceof Field) {
                String encodedValue = (String) ((Encoder) element).encode(
                        fieldData, env);
                // An ASCII field whose encoded value is empty is written only if it allows null
                // output. Every other field is always written.
                if (element instanceof  AbstractAscii) {
                    if (((AbstractAscii)element).isOutputNull() || !"".equals(encodedValue)) {
                        XmlStreams.writeElement(output, element, encodedValue);
                    }
                }else {
                    XmlStreams.writeElement(output, element, encodedValue);
                }
            } else { // an element encodes self.
                // if element is fields, and COALASCE=true, the data should
                // be contains Map. 
                ((Encoder) element).encode(fieldData, env);
            }
        }

        // writeEndDocument closes this record's still-open start tag, then flushes and closes the
        // writer.
        XmlStreams.writeEndDocument(output, this);
        return output;
    }

    // 达到末尾节点时返回true.
    private boolean isRecordEnd(boolean isEleNameEmpty, List notDecodedEleNameLst, XMLStreamReader input) 
    		throws TransformException {
    	// With an empty element name, the end is reached once no undecoded names remain. Otherwise
    	// checkEnd decides without a name to match.
    	if (isEleNameEmpty) {
    		return notDecodedEleNameLst.isEmpty();
    	}else {
    		return XmlStreams.checkEnd(input, this, null);
    	}
    }
    

    /**
     * Consumes this record's element from the reader and returns a bean of the target class built
     * from the collected member map.
     */
    @Override
    protected Object decodeFields(Object in, TransformContext env) throws TransformException {
        XMLStreamReader input = (XMLStreamReader) in;
        Map map = new HashMap();
        
        // member attributes first.
        XmlStreams.findStartTag(input, this);
        // findStartTag has left the reader on this record's start tag, which is where the index
        // and the sibling attributes are read. The parsed index overwrites the context value under
        // the same key that encoding uses.
        if (indexAttribute != null) {
            int index = XmlStreams.readIntAttribute(input, indexAttribute);
            env.addVariable(new StringBuilder(String.valueOf(getName())).append(":").append(
                    indexAttribute).toString(), index);
        }
        for (Iterator it = elementIndex.getSiblingFields().iterator(); it
                .hasNext();) {
            Element element = (Element) it.next();
            element = TypeUtils.getDecoder(element, null,
                    input, env);
            String encodedValue = XmlStreams.readFieldAttribute(input, element);
            // An absent attribute leaves that member out of the map.
            if (encodedValue != null) {
                Object value = ((Decoder) element).decode(encodedValue, env);
                TypeUtils.setData(map, element, value);
            }
        }
        // member sub element then.
        XmlStreams.skipEndElement(input, this);
        // Each pass handles one child element. The loop stops at this record's end tag, or at any
        // end tag for a tagless record.
        while (!isRecordEnd(false, null, input)) {
            XmlStreams.skipToNextStart(input, this);
            Element element = null;
            String name = input.getLocalName();
            String keyAtt = elementIndex.getKeyAttributeForTag(name);
            String keyAttVal;
            // When a tag has a key attribute, the member name comes from that attribute; for
            // example, <field name="amount"> yields "amount". Otherwise the tag's local name is
            // the member name.
            if (keyAtt != null && keyAtt.length() > 0) {
                keyAttVal = input.getAttributeValue(null, keyAtt);
                if (keyAttVal == null) {
                    throw new TransformException("no " + keyAtt + " in tag <" + name + ">", getName());
                }
            } else {
                keyAttVal = name;
            }
            element = elementIndex.getElementByName(keyAttVal);
            if (element == null) {
                element = findElement(keyAttVal, input, env);
                if (element == null) {
                    if (lenient) {
                        element = createDefaultField(keyAttVal);
                        this.addElement(element);
                    }else {
                        throw new TransformException("no element defined.", keyAttVal);
                    }
                }
            }

            element = TypeUtils
                    .getDecoder(element, null, input, env);
            Object value = null;
            if (element instanceof Field) {
                // A field first moves to its own tag, and only then reads its text or value
                // attribute.
                XmlStreams.findStartTag(input, element);
                String encodedValue = XmlStreams.readElementValue(input,
                        element);
                value = ((Decoder) element).decode(encodedValue, env);
            } else { // an element decodes self.
                value = ((Decoder) element).decode(input, env);
            }
            
            // A coalesced child that returns a map adds all its entries to this record's map,
            // which then also becomes the context output.
            if (element.isCoalesce() && (value instanceof Map)) {
                map.putAll((Map) value);
                env.setOutput(map);
            } else {
                TypeUtils.setData(map, element, value);
            }
        }
        return TypeUtils.toBean(map,getTargetClass());
    }

    /**
     * Fallback field for lenient mode: string type, default "", tag style, with the record's sub*
     * attributes.
     */
    private Field createDefaultField(String name) {
        StringField f = new StringField();
        f.setName(name);
        f.setDefault("");
        f.setAttribute("xmlStyle", "tag");
        // If subTag is set without subKeyAttribute, registering this field throws, because a
        // tag-style child with a tag needs a key attribute.
        if (getAttribute("subTag") != null) {
            f.setAttribute("tag", getAttribute("subTag"));
        }
        if (getAttribute("subKeyAttribute") != null) {
            f.setAttribute("keyAttribute", getAttribute("subKeyAttribute"));
        }
        if (getAttribute("subValueAttribute") != null) {
            f.setAttribute("valueAttribute", getAttribute("subValueAttribute"));
        }
        return f;
    }

    /**
     * Returns a direct child by name, or else the first virtual child that can resolve the name.
     * The virtual child itself is returned, not the nested match, so it handles the member. A
     * virtual child that throws during the search counts as not matching.
     */
    @Override
    public Element findElement(String name, Object itemData, TransformContext env){
        Element e = getElement(name);
        if (e != null) {
            return e;
        } else {
            int virtualsSize = getVirtuals().size();
            if (virtualsSize > 0) {
                for (int i = 0; i < virtualsSize; i++) {
                    e = getVirtuals().get(i);
                    Element actual = null;
                    try{
                        actual = e.findElement(name, itemData, env);
                    }catch(Exception ex){
                        // search in next virtual element.
                    }
                    if (actual != null) {
                        // use the virtual element as the finded element.
                        return e;
                    }
                }
            }
        }
        return null;
    }

}
