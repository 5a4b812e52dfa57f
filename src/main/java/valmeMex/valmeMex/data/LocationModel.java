package valmeMex.valmeMex.data;

import android.location.Location;

import com.google.gson.JsonObject;

/**
 * A location as the page receives it.
 */
public class LocationModel {
    /**
     * Must not be null: toJSON reads its getters without a check.
     */
    private final Location location;

    public LocationModel(Location location) {
        this.location = location;
    }

    /**
     * @return a JSON object with latitude, longitude, accuracy (m), altitude (m), speed (m/s),
     * bearing (degrees) and time (ms since the epoch)
     */
    public String toJSON() {
        // Numbers keep the types of the Location getters: latitude, longitude and altitude are
        // doubles, accuracy, speed and bearing floats, time a long.
        JsonObject json = new JsonObject();
        json.addProperty("latitude", location.getLatitude());
        json.addProperty("longitude", location.getLongitude());
        json.addProperty("accuracy", location.getAccuracy());
        json.addProperty("altitude", location.getAltitude());
        json.addProperty("speed", location.getSpeed());
        json.addProperty("bearing", location.getBearing());
        json.addProperty("time", location.getTime());
        return json.toString();
    }
}
