/*
 * Holds one point-of-sale record as a mutable bean. It is filled either through setters after the
 * no-argument constructor, or in one step from a backend JSON object. The JSON constructor reads
 * every field except isLocalOnly by key, so a response with missing keys still yields an object
 * with defaults instead of failing. All fields are ints, a boolean or Strings, so Java
 * serialization can write the whole object.
 */
package fenvalin.model;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clasa Pos
 */
public class Pos implements Serializable {
    private int id;
    private int clientID;
    private int userID;
    private String nume;
    private String adresa;
    private String oras;
    private String judet;
    private String codUnic;
    private String canalDistributie;
    private String persoanaContact;
    private String telefon;
    private boolean isLocalOnly;
    private int totalLazi, totalLaziVerificate;

    /**
     * Leaves every String field null, unlike the JSON constructor, which gives missing strings the
     * empty string.
     */
    public Pos() {

    }

    /**
     * optInt and optString never throw on a missing key: an absent number becomes 0 and an absent
     * text becomes "", and a numeric string such as "7" for id is parsed to 7. For example
     * {"id":3,"nume":"X"} gives id 3, clientID 0, nume X and an empty telefon.
     */
    public Pos(JSONObject elem) throws ParseException, JSONException {
        this.id = elem.optInt("id");
        this.clientID = elem.optInt("clientID");
        this.userID = elem.optInt("userID");
        this.nume = elem.optString("nume");
        this.adresa = elem.optString("adresa");
        this.oras = elem.optString("oras");
        this.judet = elem.optString("judet");
        this.codUnic = elem.optString("codUnic");
        this.canalDistributie = elem.optString("canalDistributie");
        this.persoanaContact = elem.optString("persoanaContact");
        this.telefon = elem.optString("telefon");
        // The two counters also default to 0 when the server omits them.
        this.totalLazi = elem.optInt("totalLazi");
        this.totalLaziVerificate = elem.optInt("totalLaziVerificate");

    }

    public int getId() {
        return id;
    }

    public int getClientID() {
        return clientID;
    }


    public String getAdresa() {
        return adresa;
    }

    public String getOras() {
        return oras;
    }

    public String getJudet() {
        return judet;
    }

    public String getCodUnic() {
        return codUnic;
    }

    public String getCanalDistributie() {
        return canalDistributie;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }

    public void setAdresa(String adresa) {
        this.adresa = adresa;
    }

    public void setOras(String oras) {
        this.oras = oras;
    }

    public void setJudet(String judet) {
        this.judet = judet;
    }

    public void setCodUnic(String codUnic) {
        this.codUnic = codUnic;
    }

    public void setCanalDistributie(String canalDistributie) {
        this.canalDistributie = canalDistributie;
    }

    public String getNume() {
        return nume;
    }

    public void setNume(String nume) {
        this.nume = nume;
    }

    public String getPersoanaContact() {
        return persoanaContact;
    }

    public void setPersoanaContact(String persoanaContact) {
        this.persoanaContact = persoanaContact;
    }

    public String getTelefon() {
        return telefon;
    }

    public void setTelefon(String telefon) {
        this.telefon = telefon;
    }

    public int getTotalLazi() {
        return totalLazi;
    }

    public void setTotalLazi(int totalLazi) {
        this.totalLazi = totalLazi;
    }

    public int getTotalLaziVerificate() {
        return totalLaziVerificate;
    }

    public void setTotalLaziVerificate(int totalLaziVerificate) {
        this.totalLaziVerificate = totalLaziVerificate;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }
}
