package com.prirarix.jump.bp.transform.api;

import java.util.HashMap;
import java.util.Map;

/**
 * What one transform works on: the output being written, and named variables.
 */
public class TransformContext {

    private Object output;
    private final Map<String, Object> variables = new HashMap<String, Object>();

    public Object getOutput() {
        return output;
    }

    public void setOutput(Object output) {
        this.output = output;
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void addVariable(String name, Object value) {
        variables.put(name, value);
    }
}
