/*
 * Stand-in for a part of the Braze SDK that is not served: a group of property filters.
 */
package bo.app;

import org.json.JSONArray;

import java.util.List;

public class qb {
    public final List<cc> filters;

    public qb(List<cc> filters) {
        this.filters = filters;
    }

    public JSONArray forJsonPut() {
        JSONArray array = new JSONArray();
        for (cc filter : filters) {
            array.put(filter.forJsonPut());
        }
        return array;
    }
}
