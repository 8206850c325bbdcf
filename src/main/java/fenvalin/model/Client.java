/*
 * Holds a client as received from the server JSON, with an id and user id plus text identification
 * and contact fields, and read-only access to most of them. DefaultsHelper caches lists of clients
 * with Gson and matches points of sale to a client by getId.
 */
package fenvalin.model;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so a client can be passed through Java serialization.
 */
public class Client implements Serializable {
    private int id;
    private int userID;
    private String name;
    private String codFiscal;
    private String numarRegistru;
    private String pid;
    private String adresa;
    private String localitate;
    private String judet;
    private String telefon;

    public Client() {
    }

    /**
     * Absent numbers become 0 and absent texts become "". The name is read from the "nume" key.
     * The declared exceptions are not raised by these opt calls.
     */
    public Client(JSONObject obj) throws ParseException, JSONException {
        this.id = obj.optInt("id");
        this.userID = obj.optInt("userID");
        this.name = obj.optString("nume");
        this.codFiscal = obj.optString("cod_fiscal","");
        this.numarRegistru = obj.optString("numar_registru","");
        this.pid = obj.optString("pid","");
        this.adresa = obj.optString("adresa","");
        this.localitate = obj.optString("localitate","");
        this.judet = obj.optString("judet","");
        this.telefon = obj.optString("telefon","");
    }

    /**
     * Compared against each point of sale's client id in DefaultsHelper.getCachedPoses.
     */
    public int getId() {
        return id;
    }

    public int getUserID() {
        return userID;
    }

    public String getName() {
        return name;
    }

    public String getCodFiscal() {
        return codFiscal;
    }

    public String getNumarRegistru() {
        return numarRegistru;
    }

    public String getPid() {
        return pid;
    }

    public String getAdresa() {
        return adresa;
    }

    public String getLocalitate() {
        return localitate;
    }

    public String getTelefon() {
        return telefon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
