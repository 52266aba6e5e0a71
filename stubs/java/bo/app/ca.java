/*
 * Stand-in for a part of the Braze SDK that is not served: something that writes itself as JSON.
 */
package bo.app;

import org.json.JSONObject;

public interface ca {
    JSONObject b();
}
