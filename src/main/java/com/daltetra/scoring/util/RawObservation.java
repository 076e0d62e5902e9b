package com.daltetra.scoring.util;

import com.daltetra.scoring.Observation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An observation is a collection of values related to a single entity.
 * The key is the name of the value and the value can be of any type.
 * The values in an observation are not transformed / conditioned and 
 * correspond to values as they were known by the scoring engine.
 */

public class RawObservation implements Observation, Iterable<Map.Entry<String, Object>> {
    
    /**
     * Rejects null with IllegalArgumentException and any other Observation type with
     * UnsupportedOperationException.
     */
    public static RawObservation cast(Observation o) {
        if (o == null)
            throw new IllegalArgumentException("Observation cannot be null");
        else if (o instanceof RawObservation)
            return (RawObservation)o;
        else throw new UnsupportedOperationException("Unexpected Observation subtype: " + o.getClass());
    }
    /**
     * Wraps the given map without copying, so later changes to either are shared; copy() makes a
     * shallow copy of the map.
     */
    public RawObservation(Map<String, Object> data) { this.data = data; }
    public RawObservation copy() {return new RawObservation(new HashMap<>(data));}
    public RawObservation() {this.data = new HashMap<>();}
    public Map<String, Object> toMap() { return data; }
    
    public int size() { return data.size(); }
    
    public Object put(String key, Object value) {
        return data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }
    
    /**
     * @param key
     * @return the value as a double; if the value is not a double, it tries to parse it as a double
     * if that does not work, it returns Double.NaN
     */
    public Double getAsDoubleOrNaN(String key) {
        Object v = data.get(key);
        if (v instanceof Double)
            return (Double)v;
        try {
            return Double.parseDouble((String)v);
        } catch(Exception e) {
            return Double.NaN;
        }
    }
    
    /**
     * Throws ClassCastException when the stored value is not a Double, for instance a numeric
     * String.
     */
    public Double getAsDouble(String key) {
        return (Double)data.get(key);
    }

    public String getAsString(String key) {
        return (String)data.get(key);
    }

    public Object remove(String key) {
        return data.remove(key);
    }

    public boolean contains(String key) {
        return data.containsKey(key);
    }
    
    /**
     * Only sets the error state; nothing here clears it again.
     */
    public void setError(String errorMessage) {
        inError = true;
        this.errorMessage = errorMessage;
    }
    
    @Override
    public boolean hasError() {return inError;}
    @Override
    public String getErrorMessage() {return errorMessage;}
    
    public Set<String> keys() { return data.keySet(); }
    
    @Override
    public Iterator<Map.Entry<String, Object>> iterator() {
        return data.entrySet().iterator();
    }
    
    /**
     * Entries appear in the map's iteration order, joined as "k = v, k = v".
     */
    public String contents() {
        StringBuilder sb = new StringBuilder();
        for (String k:keys()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(k).append(" = ").append(get(k));
        }
        return sb.toString();
    }

    private final Map<String, Object> data;
    private boolean inError = false;
    private String errorMessage = null;
    private static final long serialVersionUID = 0;
}
