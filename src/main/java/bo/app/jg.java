/*
 * Reads the "property_filters" array nested under "data" into a list of groups, one per inner
 * array, and holds them in a; b() writes a back out in the same data/property_filters shape.
 */
package bo.app;

import com.braze.support.BrazeLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class jg implements ca {
  public static final String b = BrazeLogger.getBrazeLogTag(jg.class);

  /**
   * Groups of property filters, one group per inner array of "property_filters".
   */
  public final i a;

  /**
   * Throws JSONException if "data" or "property_filters" is absent or an element has the wrong
   * type; for example, [[f1,f2],[f3]] yields two groups of two and one filters.
   */
  public jg(JSONObject json) throws JSONException {
    JSONArray filtersListJson = json.getJSONObject("data").getJSONArray("property_filters");

    ArrayList<qb> filterGroups = new ArrayList<>();
    for (int i = 0; i < filtersListJson.length(); i++) {
      JSONArray filtersArray = filtersListJson.getJSONArray(i);

      ArrayList<cc> filters = new ArrayList<>();
      for (int j = 0; j < filtersArray.length(); j++) {
        filters.add(new cc(filtersArray.getJSONObject(j)));
      }
      filterGroups.add(new qb(filters));
    }
    this.a = new i(filterGroups);
  }

  public JSONObject b() {
    JSONObject json = new JSONObject();
    try {
      JSONObject data = new JSONObject();

      data.put("property_filters", a.forJsonPut());
      json.put("data", data);
    } catch (JSONException e) {
      BrazeLogger.e(b, "Caught exception creating Json.", e);
    }
    return json;
  }
}
