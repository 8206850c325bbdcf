package fenvalin.model;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cabinet model from the backend, kept in the Gson cache.
 */
public class Model implements Serializable {
    private int id;
    private String name;

    public Model(JSONObject obj) throws ParseException, JSONException {
        this.id = obj.optInt("id");
        this.name = obj.optString("name");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
