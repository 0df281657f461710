/*
 * Stand-in for Chaquopy's PyObject: a module of the Python runtime stand-in, or a value that came
 * back from it as JSON (a dict is a JSONObject, a list a JSONArray).
 */
package com.chaquo.python;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PyObject {
    final Object value;
    private final String module;

    PyObject(Object value, String module) {
        this.value = value == JSONObject.NULL ? null : value;
        this.module = module;
    }

    public static PyObject fromJava(Object o) {
        return o instanceof PyObject ? (PyObject) o : new PyObject(o, null);
    }

    public PyObject callAttrThrows(String key, Object... args) throws Throwable {
        return callAttr(key, args);
    }

    public PyObject callAttr(String key, Object... args) {
        // Unlike Chaquopy, where any object's attributes can be called, this stub calls only
        // module attributes and throws AttributeError for every returned value.
        if (module == null) throw new PyException("AttributeError: " + key);
        return new PyObject(Python.getInstance().call(module, key, args), null);
    }

    public Map<PyObject, PyObject> asMap() {
        JSONObject o = (JSONObject) value;
        Map<PyObject, PyObject> map = new LinkedHashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            map.put(fromJava(k), new PyObject(o.opt(k), null));
        }
        return map;
    }

    public List<PyObject> asList() {
        JSONArray a = (JSONArray) value;
        List<PyObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(new PyObject(a.opt(i), null));
        return list;
    }

    public boolean toBoolean() {
        return (Boolean) value;
    }

    @Override public String toString() {
        return module != null ? "<module '" + module + "'>" : value == null ? "None" : value.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof PyObject && Objects.equals(value, ((PyObject) o).value)
                && Objects.equals(module, ((PyObject) o).module);
    }

    @Override public int hashCode() {
        return Objects.hash(value, module);
    }
}
