/*
 * Holds a per-record index of child elements, plus the static StAX helpers that write and read
 * them. An element's xmlStyle decides its form: an attribute on the parent, a tagged element whose
 * member name is the tag or a key attribute, or no markup at all. The writing helpers wrap
 * XMLStreamException in TransformException. The reading helpers move the reader forward one event
 * at a time. The caller's order of findStartTag, skipEndElement, checkEnd and skipToNextStart
 * therefore decides which element each read sees.
 */
package com.prirarix.jump.bp.transform.xml;

import com.prirarix.jump.bp.transform.Element;
import com.prirarix.jump.bp.transform.Elements;
import com.prirarix.jump.bp.transform.TransformException;
import com.prirarix.jump.bp.transform.api.Field;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * default xml stream handler. The xmlStyle of an element is one of:
 * <ul>
 * <li>".." (1): sibling field, written as an attribute of the parent</li>
 * <li>"none" (2): no tag of its own</li>
 * <li>anything else (0): tag style</li>
 * </ul>
 */
class XmlStreams {
    /**
     * Insertion-ordered, so attributes are written and read in registration order.
     */
    private Map<String, Element> siblingFields = new LinkedHashMap<String, Element>();

    /**
     * Keyed by alias when one is set, so lookups from map keys or tag names must use the alias.
     */
    private Map<String, Element> elementsByName = new LinkedHashMap<String, Element>();

    /**
     * Maps a tag to its key-attribute name. Several members may share one tag only if they use the
     * same key attribute.
     */
    private Map<String, String> keyAttributesByTag = new HashMap<String,String>();

    void addElement(Element ele) {
        // A sibling field must be a Field. A tag-style element with a non-empty tag must also name
        // a key attribute, because decoding reads the member name from it. A second element with
        // the same tag and a different key attribute is rejected.
        if (xmlStyle(ele) == 1) {
            if (!(ele instanceof Field)) {
                throw new IllegalArgumentException("sibling must be field, name:"
                        + ele.getName());
            }
            siblingFields.put(ele.getName(), ele);
        } else {
            if (ele.getAlias() != null) {
                elementsByName.put(ele.getAlias(), ele);
            } else {
                elementsByName.put(ele.getName(), ele);
            }
            if (xmlStyle(ele) == 0) {
                    String tag = ele.getAttribute("tag");
                    if (tag != null && tag.length() > 0) {
                        String keyAtribute = getKeyAttributeName(ele);
                        if (keyAtribute.length() > 0) {
                            Object alreadyHas = keyAttributesByTag.put(tag, keyAtribute);
                            if (alreadyHas != null && !alreadyHas.equals(keyAtribute)) {
                                throw new IllegalArgumentException(
                                "duplicated keyAttribute defined for tag <" + tag
                                        + ">: " + ele.getName());
                            }
                        } else {
                            throw new IllegalArgumentException(
                                    "keyAttribute must defined when tag occur: "
                                            + ele.getName());
                        }
                    }
            }
        }
    }

    String getKeyAttributeForTag(String tag) {
        return keyAttributesByTag.get(tag);
    }

    Collection<Element> getSiblingFields() {
        return siblingFields.values();
    }

    Element getSiblingField(String name) {
        return siblingFields.get(name);
    }

    Collection<String> getElementNames() {
        return elementsByName.keySet();
    }

    Element getElementByName(String name) {
        return elementsByName.get(name);
    }

    static void writeFieldAttribute(XMLStreamWriter output, Element field,
            String encodedValue) throws TransformException {
        // A null value writes no attribute, so decoding later finds the member absent.
        if (encodedValue != null) {
            writeAttribute(output, field.getName(), encodedValue);
        }
    }

    static void writeAttribute(XMLStreamWriter output, String name, String val)
            throws TransformException {
        try {
            output.writeAttribute(name, val);
        } catch (XMLStreamException e) {
            throw new TransformException(e, name);
        }
    }

    static void writeIntAttribute(XMLStreamWriter output, String name, int i)
            throws TransformException {
        try {
            output.writeAttribute(name, "" + i);
        } catch (XMLStreamException e) {
            throw new TransformException(e, name);
        }
    }

    static void writeElement(XMLStreamWriter output, Element element,
            String fieldValue) throws TransformException {
        try {
            if (xmlStyle(element) == 2)
                return/*empty element, do nothing*/;
            // Example: with tag "field", keyAttribute "name", valueAttribute "v", element "amount"
            // and value "12", this writes a field element carrying name="amount" and v="12". A
            // null value writes the tag with only its key attribute.
            output.writeStartElement(getTagName(element));
            String keyAttribute = getKeyAttributeName(element);
            if (keyAttribute.length() > 0) {
                output.writeAttribute(keyAttribute, element.getName());
            }
            if (fieldValue != null) {
                String valueAttribute = getValueAttributeName(element);
                if (valueAttribute.length() > 0) {
                    output.writeAttribute(valueAttribute, fieldValue);
                } else {
                   // Without a value attribute, the value becomes the element's text, as a CDATA
                   // section when cdata is exactly "true".
                   if (isCdata(element)) {
                	   output.writeCData(fieldValue);
                   } else {
                	   output.writeCharacters(fieldValue);
                   }
                }
            }
            output.writeEndElement();
        } catch (XMLStreamException e) {
            throw new TransformException(e, element.getName());
        }
    }

    static void writeElementsStart(XMLStreamWriter output, Elements es)
            throws TransformException {
        try {
            if (xmlStyle(es) == 2)
                return/*empty element, do nothing*/;
            // element start.
            output.writeStartElement(getTagName(es));
            String keyAttribute = getKeyAttributeName(es);
            if (keyAttribute.length() > 0) {
                output.writeAttribute(keyAttribute, es.getName());
            }
            if (getNamespace(es).length() > 0) {
                // The namespace is written as a plain xmlns attribute.
                output.writeAttribute("xmlns", getNamespace(es));
            }
        } catch (XMLStreamException e) {
            throw new TransformException(e, es.getName());
        }
    }

    static void writeElementsEnd(XMLStreamWriter output, Elements es)
            throws TransformException {
        try {
            if (xmlStyle(es) == 2)
                return/*empty element, do nothing*/;
            // element end.
            output.writeEndElement();
        } catch (XMLStreamException e) {
            throw new TransformException(e, es.getName());
        }
    }

    static void writeStartDocumentFor(XMLStreamWriter output, Element fields)
            throws TransformException {
        try {
            String encoding = fields.getAttribute("encoding");
            // No XML declaration is written unless an encoding attribute is set, and the version
            // is always 1.0.
            if (encoding != null) {
                output.writeStartDocument(encoding, "1.0");
            }
        } catch (XMLStreamException e) {
            throw new TransformException(e, fields.getName());
        }
    }

    static void writeEndDocument(XMLStreamWriter output, Element fields)
            throws TransformException {
        try {
            // writeEndDocument closes any open start tags. After close, nothing further can be
            // written through this writer.
            output.writeEndDocument();
            output.flush();
            output.close();
        } catch (XMLStreamException e) {
            throw new TransformException(e, fields.getName());
        }
    }

    /*
     * --------------------------decode block--------------------------
     */

    static String readFieldAttribute(XMLStreamReader input, Element field) {
        // Reads the attribute, without a namespace, from the reader's current start tag, and
        // yields null when it is absent.
        Object attObj = input.getAttributeValue(null, field.getName());
        String value = null;
        if (attObj != null) {
            value = attObj.toString();
        }
        return value;
    }

    static int readIntAttribute(XMLStreamReader input, String name) {
        Object attObj = input.getAttributeValue(null, name);
        // The attribute must exist and hold a decimal int. Otherwise this fails with a
        // NullPointerException or a NumberFormatException.
        return Integer.parseInt(attObj.toString());
    }

    static String readElementValue(XMLStreamReader input, Element element)
            throws TransformException {
        if (xmlStyle(element) == 2)
            return null;/*empty element, return null*/
        String name = null;
        // The member name is the key attribute's value when one is configured, and otherwise the
        // tag's local name.
        String keyAtribute = getKeyAttributeName(element);
        if (keyAtribute.length() > 0) {
            name = input.getAttributeValue(null, keyAtribute);
        } else {
            name = input.getLocalName();
        }
        // Fails if the tag at the reader names another member than the one expected, or none.
        if (!element.getName().equals(name)) {
            throw new TransformException(
                    "encount error named tag, name:" + name, element.getName());
        } else {
            String valueAttribute = getValueAttributeName(element);
            if (valueAttribute.length() > 0) {
                // The value attribute must be present. After it is read, the reader moves one
                // event past the start tag.
                String value = input.getAttributeValue(null, valueAttribute)
                        .toString();
                try {
                    nextEvent(input);
                } catch (XMLStreamException e) {
                    throw new TransformException(e, element.getName());
                }
                return value;
            } else {
                return readElementText(input, element);
            }
        }
    }

    static void findStartTag(XMLStreamReader input, Element fields)
            throws TransformException {
        try {
            if (xmlStyle(fields) == 2)
                return;// empty element, do nothing.
            String tagName = getTagName(fields);
            boolean found = false;
            // Skips every event until a start tag with the wanted local name. A reader already on
            // that tag does not move, and running out of events throws.
            while (input.hasNext()) {
                if (!input.isStartElement()) {
                    nextEvent(input);
                    continue;
                }
                if (input.getLocalName().equals(tagName)) {
                    found = true;
                    break;
                }
                nextEvent(input);
            }
            if (!found) {
                throw new TransformException(
                        "no tag <" + tagName + "> found.", fields.getName());
            }

        } catch (XMLStreamException e) {
            throw new TransformException(e, fields.getName());
        }
    }

	static void skipToNextStart(XMLStreamReader input, Element fields)
            throws TransformException {
        try {
        	// Both branches leave the reader on the next start tag, or at the end of the stream. A
        	// reader already on a start tag does not move.
        	if (xmlStyle(fields) == 2) {
        		while (input.hasNext()) {
                    if (input.isStartElement()) {
                    	break;
                    } else {
                    	nextEvent(input);
                    }
                }
        		
        		return; // empty element, do nothing.
        	}
        	
            while (input.hasNext()) {
                if (input.isStartElement()) {
                    break;
                } else {
                    nextEvent(input);
                }
            }
        } catch (XMLStreamException e) {
            throw new TransformException(e, "");
        }
    }
    
    /**
     * @param elementName 此节点在判断遇到结束或开始元素时有效.
     */
	static boolean checkEnd(XMLStreamReader input, Element fields,
        String elementName) throws TransformException {
	    try {
	    	
	        // A tagless element has no end tag of its own, so its end is judged from the
	        // neighbouring tags and elementName. When elementName is null, as it is from Record,
	        // any end tag means the end and any start tag means continue.
	        if (xmlStyle(fields) == 2)  {
	        	while (input.hasNext()) {
	                if (input.isStartElement() || input.isEndElement()) { 
	                    break;
	                } else {
	                    nextEvent(input);
	                }
	            }
	        	
	        	if (input.isEndElement() && !input.getLocalName().equals(elementName)) {
	        		return true;
	        	}
	        	
	        	// isAssignableFrom is true when the element's class is Loop or a supertype of it.
	        	// In that case an end tag named elementName is stepped over, and the next tag
	        	// decides.
	        	if (input.isEndElement() && input.hasNext() && fields.getClass()
	        			.isAssignableFrom(Loop.class)) {
	        		nextEvent(input);
	        	
	        		while (input.hasNext()) {
		                if (input.isStartElement() || input.isEndElement()) {
		                    break;
		                } else {
		                    nextEvent(input);
		                }
		            }
	        		
	        		if (!input.getLocalName().equals(elementName)) {
	        			return true;
	        		}
	        	} else if (input.isStartElement()) {
	        		if (elementName == null) {
	        			return false;
	        		}
	        		if (!input.getLocalName().equals(elementName)) {
	        			return true;
	        		}
	        	}
	
	        	// Reaching the end of the stream, or still resting on an end tag, counts as the
	        	// end.
	        	if (!input.hasNext() || input.isEndElement()) {
	        		return true;
	        	} else {
	        		return false;
	        	}
	        }
	    	
	    	// A tagged element skips text and other elements' end tags. It returns true on its own
	    	// end tag, and false on any start tag (leaving the reader there) or when events run
	    	// out.
	    	final String tagName = getTagName(fields);
	        while (input.hasNext()) {
	            if (input.isEndElement()) {
	                if (input.getLocalName().equals(tagName)) {// end.
	                    return true;
	                } else {
	                    nextEvent(input);
	                }
	            } else if (input.isStartElement()) {
	                return false;
	            } else {
	                nextEvent(input);
	            }
	        }
	
	        return false;
	    } catch (XMLStreamException e) {
	        throw new TransformException(e, "no start element.");
	    }
	}

    
    static int xmlStyle(Element fields) {
        String styleDefined = fields.getAttribute("xmlStyle");
        // An absent xmlStyle is allowed only for a virtual element, which counts as style 2.
        if (styleDefined == null) {
        	if (fields.isVirtual()) {
        		return 2;
        	}
            throw new IllegalArgumentException(fields.getName()+" has no xmlStyle.");
        } else {
            if (styleDefined.length() == 2 && "..".equals(styleDefined)) {
                return 1;
            } else if (styleDefined.length() == 4 && "none".equals(styleDefined)) {
                return 2;
            } else {
                return 0;
            }
        }
    }

    static String getTagName(Element fields) {
        String tagAttr =  fields.getAttribute("tag");
        // An empty or absent tag attribute falls back to the element's name.
        if (tagAttr == null || tagAttr.length() == 0) {
            tagAttr = fields.getName();
        }
        if (tagAttr == null) {
            throw new IllegalArgumentException("no tag defined for element "
                    + fields);
        } else {
            return tagAttr;
        }
    }

    static String getNamespace(Element fields) {
        String nsAtt = fields.getAttribute("namespace");
        return nsAtt == null ? "" : nsAtt;
    }

    static String getKeyAttributeName(Element field) {
        String kAtt = field.getAttribute("keyAttribute");
        // An absent attribute reads as "", so callers test length() > 0 rather than null, here and
        // in the namespace and value-attribute getters.
        return kAtt == null ? "" : kAtt;
    }

    static private String getValueAttributeName(Element field) {
        String vAtt = field.getAttribute("valueAttribute");
        return vAtt == null ? "" : vAtt;
    }

    private static boolean isCdata(Element ele) {
    	return "true".equals(ele.getAttribute("cdata"));
	}

	public static String readElementText(XMLStreamReader input, Element element)
            throws TransformException {
        try {
        	// getElementText leaves the reader on the element's END_ELEMENT, and the extra step
        	// moves past it.
        	String value = input.getElementText().toString();
			nextEvent(input);
        	return value;
		} catch (XMLStreamException e) {
		    throw new TransformException(e, element.getName());
		}
    }

	static void skipEndElement(XMLStreamReader input, Element fields)
			throws TransformException {
		try {
			// 无标签的节点只在当前已是结束元素时才跳过.
			if (xmlStyle(fields) != 2) {
				// For a tagged element this is called right after findStartTag, so it steps over
				// the start tag.
				input.next();
			} else if (xmlStyle(fields) == 2
					&& input.isEndElement()) {
				input.next();
			}
		} catch (XMLStreamException e) {
			throw new TransformException(e, fields.getName());
		}
	}

	private static boolean debug = false;
    private static int nextEvent(XMLStreamReader input)
			throws XMLStreamException {
		// Every reader advance in this class goes through here. When the static debug flag is set,
		// the reader is printed for each event type alike.
		int event = input.next();
		if (debug) {
			switch (event) {
			case XMLStreamConstants.START_ELEMENT:
				System.out.println(input);
				break;
			case XMLStreamConstants.END_ELEMENT:
				System.out.println(input);
				break;
			default:
				System.out.println(input);
			}
		}
		return event;
	}
    
    
    
}
