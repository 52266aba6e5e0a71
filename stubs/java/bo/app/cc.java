/*
 * Stand-in for a part of the Braze SDK that is not served: one property filter of a trigger, read
 * from its JSON object and written back as it came.
 */
package bo.app;

import org.json.JSONException;
import org.json.JSONObject;

public class cc {
    public final String propertyKey;
    public final String propertyType;
    public final int comparator;
    public final Object propertyValue;

    public cc(JSONObject json) throws JSONException {
        propertyKey = json.getString("property_key");
        propertyType = json.getString("property_type");
        comparator = json.getInt("comparator");
        propertyValue = json.opt("property_value");
    }

    public JSONObject forJsonPut() {
        JSONObject json = new JSONObject();
        try {
            json.put("property_key", propertyKey);
            json.put("property_type", propertyType);
            json.put("comparator", comparator);
            json.putOpt("property_value", propertyValue);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
