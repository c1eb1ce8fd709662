/*
 * Stand-in for the CMW data library (outside library, not served by any registry): an ordered set
 * of named, typed entries (strings and ints).
 */
package cern.cmw.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Data {

    private final Map<String, Object> entries = new LinkedHashMap<>();

    Data() {
    }

    public void append(String name, String value) {
        entries.put(name, value);
    }

    public void append(String name, int value) {
        entries.put(name, value);
    }

    public Set<String> getEntryNames() {
        return entries.keySet();
    }

    public String getString(String name) {
        return (String) get(name, String.class);
    }

    public int getInt(String name) {
        return (Integer) get(name, Integer.class);
    }

    Object get(String name) {
        return entries.get(name);
    }

    private Object get(String name, Class<?> type) {
        Object value = entries.get(name);
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("No " + type.getSimpleName() + " entry named " + name);
        }
        return value;
    }
}
