package com.prirarix.jump.bp.transform;

import com.prirarix.jump.bp.transform.api.TransformContext;

import java.util.ArrayList;
import java.util.List;

/**
 * An element that holds other elements, in the order they were added.
 */
public abstract class Elements extends Element {

    private final List<Element> elements = new ArrayList<Element>();

    public void addElement(Element element) {
        elements.add(element);
    }

    public List<Element> elements() {
        return elements;
    }

    /** The direct member of that name, or null. */
    public Element getElement(String name) {
        for (Element element : elements) {
            if (name.equals(element.getName())) {
                return element;
            }
        }
        return null;
    }

    /** The members that are virtual, in order. */
    public List<Element> getVirtuals() {
        List<Element> virtuals = new ArrayList<Element>();
        for (Element element : elements) {
            if (element.isVirtual()) {
                virtuals.add(element);
            }
        }
        return virtuals;
    }

    @Override
    public Element findElement(String name, Object data, TransformContext ctx) {
        return getElement(name);
    }
}
