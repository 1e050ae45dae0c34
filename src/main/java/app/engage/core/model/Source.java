/*
 * A string-to-string map of attribution pairs with value-based equality, convertible to and from a
 * flat JSON object.
 */
package app.engage.core.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Where a session came from: the attribution key/value pairs (utm_source and the like) found for
 * RemoteConfig.sourceKeys. Two sources are equal when their pairs are.
 */
public class Source {
    public final Map<String, String> pairs = new HashMap<>();

    /**
     * Null for a null object; otherwise every key with its value as a string.
     */
    public static Source fromJson(JSONObject json){
        if(json == null){
            return null;
        }
        Source source = new Source();
        Iterator<String> keys = json.keys();
        while(keys.hasNext()){
            String key = keys.next();
            // optString turns non-string values into text, so 5 becomes "5".
            source.pairs.put(key, json.optString(key));
        }
        return source;
    }

    public JSONObject toJson(){
        return new JSONObject(pairs);
    }

    /**
     * True for null or for a source with no pairs.
     */
    public static boolean isEmpty(Source source){
        return source == null || source.pairs.isEmpty();
    }

    @Override
    public boolean equals(Object other){
        // equals and hashCode both come from the mutable pairs map, so changing pairs while a
        // Source is in a HashSet or used as a map key breaks lookups.
        return other instanceof Source && pairs.equals(((Source) other).pairs);
    }

    @Override
    public int hashCode(){
        return pairs.hashCode();
    }

    @Override
    public String toString(){
        // Prints the map in HashMap order, e.g. Source{utm_source=ads}.
        return "Source" + pairs;
    }
}
