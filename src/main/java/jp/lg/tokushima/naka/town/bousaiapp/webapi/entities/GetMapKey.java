/*
 * Reads encrypted_key and iv strings from a nested "key" object after parsing the base result
 * fields.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.entities;

import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMapKey extends NakachoBaseEntity {

    public String encryptedKey = null;

    public String iv = null;

    @Override
    public void parseJSON(JSONObject json) throws JSONException {
        super.parseJSON(json);
        // A missing or non-object "key" is only logged, leaving both fields null. Errors from
        // super.parseJSON still propagate because that call sits outside the try.
        try {
            JSONObject keyJson = json.getJSONObject("key");
            if (keyJson.has("encrypted_key") && !keyJson.isNull("encrypted_key")) encryptedKey = keyJson.getString("encrypted_key");
            if (keyJson.has("iv") && !keyJson.isNull("iv")) iv = keyJson.getString("iv");
        } catch (JSONException e) {
            LogUtils.d(e.getMessage());
        }
    }
}
