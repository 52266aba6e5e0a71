/*
 * Stand-in for a part of the Braze SDK that is not served: the groups of property filters.
 */
package bo.app;

import org.json.JSONArray;

import java.util.List;

public class i {
    public final List<qb> groups;

    public i(List<qb> groups) {
        this.groups = groups;
    }

    public JSONArray forJsonPut() {
        JSONArray array = new JSONArray();
        for (qb group : groups) {
            array.put(group.forJsonPut());
        }
        return array;
    }
}
