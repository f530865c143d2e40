/*
 * Base for API responses: parses the shared result code and message, and tests the code for
 * success.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class NakachoBaseEntity {

    public static final String RESULT_SUCCESS = "1";

    public String result;

    public String message = null;

    public void parseJSON(JSONObject json) throws JSONException {
        // result is read as an int and then stored as text, so JSON 1 becomes "1" and matches
        // RESULT_SUCCESS. Absent or null fields keep their previous values.
        if (json.has("result") && !json.isNull("result")) result = String.valueOf(json.getInt("result"));
        if (json.has("message") && !json.isNull("message")) message = json.getString("message");
    }

    public boolean isResultSuccess() {
        return result != null && result.equals(RESULT_SUCCESS);
    }

    public String getMessage(){
        return "result:" + result + " message:" + message;
    }
}
