/*
 * Holds one user's record as returned by the server: device, display number, mail address, user
 * type, notification flag, timestamps and associations. parseJSON fills the base result fields
 * first, then each field that is present and not JSON null. Fields absent from the response stay
 * null.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.entities;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends NakachoBaseEntity {

    public String deviceCode = null;

    public String deviceType = null;

    public String displayNumber = null;

    public String mailAddress = null;

    public String userType = null;

    public String notifyByEmail = null;

    public String createTime = null;

    public String updateTime = null;

    public List<Association> associations = new ArrayList<>();

    @Override
    public void parseJSON(JSONObject json) throws JSONException {
        super.parseJSON(json);
        if (json.has("device_code") && !json.isNull("device_code")) deviceCode = json.getString("device_code");
        // device_type, user_type and notify_by_email are read as ints and kept as text, so 2
        // becomes "2".
        if (json.has("device_type") && !json.isNull("device_type")) deviceType = String.valueOf(json.getInt("device_type"));
        if (json.has("display_number") && !json.isNull("display_number")) displayNumber = json.getString("display_number");
        if (json.has("mail_address") && !json.isNull("mail_address")) mailAddress = json.getString("mail_address");
        if (json.has("user_type") && !json.isNull("user_type")) userType = String.valueOf(json.getInt("user_type"));
        if (json.has("notify_by_email") && !json.isNull("notify_by_email")) notifyByEmail = String.valueOf(json.getInt("notify_by_email"));
        if (json.has("create_time") && !json.isNull("create_time")) createTime = json.getString("create_time");
        if (json.has("update_time") && !json.isNull("update_time")) updateTime = json.getString("update_time");
        // Each array element is turned into text and parsed by Gson into an Association. Entries
        // are appended, so parsing twice into the same instance doubles the list.
        if (json.has("associations") && !json.isNull("associations")) {
            JSONArray array = json.getJSONArray("associations");
            for (int i = 0; i < array.length(); i++)
                associations.add(new Gson().fromJson(array.getString(i), Association.class));
        }
    }
}
