/*
 * Carries a user record read by key from a backend JSON object; missing keys give 0 for id and the
 * empty string for the text fields, and only id can be changed afterwards.
 */
package fenvalin.model;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entitate User
 */

public class User implements Serializable {
    private int id;
    private String username;
    private String password;
    private String responsabil;

    public User(JSONObject elem) throws ParseException, JSONException {
        this.id = elem.optInt("id");
        this.username = elem.optString("username");
        this.password = elem.optString("password");
        this.responsabil = elem.optString("responsabil");
    }

    public int getId() {
        return id;
    }

    public String getResponsabil() {
        return responsabil;
    }

    public void setId(int id) {
        this.id = id;
    }
}
