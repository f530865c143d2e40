/*
 * Holds one facility feature read from a GeoJSON-style object. Both constructors that take input
 * pass it to parseJson. parseJson copies the id, facility type, name and address, splits the
 * coordinate pair into lat and lng, and keeps the whole object's text in geojson.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.models;

import org.json.JSONException;
import org.json.JSONObject;

public class GeometryModel {
    public String id;
    public String name;
    public String address;
    public String datatype;
    public Double lat;
    public Double lng;
    public String geojson;

    public GeometryModel() {
    }

    public GeometryModel(String geometryObject) throws JSONException {
        JSONObject jsonObject = new JSONObject(geometryObject);
        parseJson(jsonObject);
    }

    public GeometryModel(JSONObject geometryObject) throws JSONException {
        parseJson(geometryObject);
    }

    public final void parseJson(JSONObject geometryObject) throws JSONException {
        id = geometryObject.getString("_id");
        datatype = geometryObject.getJSONObject("properties").getString("facilityType");
        // Coordinates are stored longitude first, so index 1 is latitude and index 0 is longitude.
        // A missing key or index makes the getters throw JSONException.
        lat = geometryObject.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1);
        lng = geometryObject.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0);
        name = geometryObject.getJSONObject("properties").getString("name");
        address = geometryObject.getJSONObject("properties").getString("address");
        geojson = geometryObject.toString();
    }
}
