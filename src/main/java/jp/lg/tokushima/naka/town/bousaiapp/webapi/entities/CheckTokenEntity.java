/*
 * Reads a token_exists flag on top of the base result fields. Integer 1 means true and any other
 * integer false; a missing or null field leaves false.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckTokenEntity extends NakachoBaseEntity {

    public boolean token_exists = false;

    @Override
    public void parseJSON(JSONObject json) throws JSONException {
        super.parseJSON(json);
        if (json.has("token_exists") && !json.isNull("token_exists")) {
            int val = json.getInt("token_exists");
            token_exists = val == 1;
        }
    }
}
