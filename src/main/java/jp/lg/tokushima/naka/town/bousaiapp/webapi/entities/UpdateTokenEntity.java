/*
 * Token update response: the base result fields plus an optional display_number string, left null
 * when the field is missing or JSON null.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTokenEntity extends NakachoBaseEntity {

    public String displayNumber = null;

    @Override
    public void parseJSON(JSONObject json) throws JSONException {
        super.parseJSON(json);
        if (json.has("display_number") && !json.isNull("display_number")) displayNumber = json.getString("display_number");
    }

}
