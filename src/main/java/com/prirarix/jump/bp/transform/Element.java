package com.prirarix.jump.bp.transform;

import com.prirarix.jump.bp.transform.api.TransformContext;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of a message layout: a field, or a group of elements. It carries a name, an optional
 * alias, the virtual and coalesce flags, and string attributes such as "tag" or "xmlStyle".
 */
public abstract class Element {

    private String name;
    private String alias;
    private boolean virtual;
    private boolean coalesce;
    private final Map<String, String> attributes = new HashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isCoalesce() {
        return coalesce;
    }

    public void setCoalesce(boolean coalesce) {
        this.coalesce = coalesce;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** Adds all the given attributes. */
    public void setAttributes(Map<String, String> attrs) {
        attributes.putAll(attrs);
    }

    /**
     * Finds the member that serves the given name; a leaf has none.
     */
    public Element findElement(String name, Object data, TransformContext ctx) {
        return null;
    }
}
