// Stand-in for the Adobe AIR runtime's Java API (no registry serves it): an ActionScript value,
// held here as a Java String, Integer, Double or Boolean, with its named properties.
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

public class FREObject {
    protected final Object value;
    protected final Map<String, FREObject> properties = new HashMap<String, FREObject>();

    protected FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    /**
     * A value of another type throws ClassCastException here, where the AIR runtime throws
     * FRETypeMismatchException.
     */
    public String getAsString() {
        return (String) value;
    }

    public int getAsInt() {
        return ((Number) value).intValue();
    }

    public double getAsDouble() {
        return ((Number) value).doubleValue();
    }

    public boolean getAsBool() {
        return (Boolean) value;
    }

    public void setProperty(String name, FREObject property) {
        properties.put(name, property);
    }

    /** The value as the app sees it. */
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
