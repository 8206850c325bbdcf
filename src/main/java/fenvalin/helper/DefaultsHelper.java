/*
 * Reads and writes app settings and offline data in the application's default SharedPreferences,
 * reached through the InventoryApplication instance, so callers need no Context. Simple values
 * (user id, district index, person in charge) are written with apply. Cached lists of clients,
 * points of sale, models and cabinets are serialized to JSON strings with Gson and written with
 * commit, which blocks until stored. Only saving clients sets the "has cache" flag, and clearCache
 * resets it together with the client, model and point-of-sale strings.
 */
package fenvalin.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import fenvalin.InventoryApplication;
import fenvalin.model.Cabinet;
import fenvalin.model.Client;
import fenvalin.model.Model;
import fenvalin.model.Pos;

/**
 * All members are static, and every key below names one preference entry that the paired setters
 * and getters share.
 */
public class DefaultsHelper {
    static String kDISTRICT = "districtIndex";
    static String USER_ID = "userID";
    static String SAVED_CLIENTS = "clientsData" ;
    static String SAVED_POSES = "posesData" ;
    static String SAVED_MODELS = "modelsData" ;
    static String SAVED_CABINETS = "cabinetsData" ;
    /**
     * Only saveCachedClients sets this true and only clearCache sets it false, so it says nothing
     * about whether the poses or models are present.
     */
    static String HAS_CACHE = "hasCache";

    static String RESPONSABIL = "responsabil";

    /**
     * Each call returns a fresh editor, so changes must be applied or committed on the same editor
     * that made them.
     */
    public static SharedPreferences.Editor getEditor() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        return prefs.edit();
    }

    public static void setUserId(Context mContext, Integer userId) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(USER_ID, userId);
        editor.apply();
    }

    public static Integer getUserId() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        // 0 is returned when no user id has been stored.
        return prefs.getInt(USER_ID, 0);
    }

    public static void setDistrictIndex(Context mContext, int districtIndex) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(kDISTRICT, districtIndex);
        editor.apply();
    }

    public static int getDistrictIndex() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        return prefs.getInt(kDISTRICT, 0);
    }

    public static void setResponsabil(String responsabil) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(RESPONSABIL, responsabil);
        editor.apply();
    }

    public static String getResponsabil() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        // An empty string is returned when nothing has been stored.
        return prefs.getString(RESPONSABIL,"");
    }

    /**
     * The whole list is stored as one JSON string, replacing any earlier list, and the cache flag
     * is set in the same commit.
     */
    public static void saveCachedClients(List<Client> clients) {
        Gson gson = new GsonBuilder().create();
        String clientsString = gson.toJson(clients);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(SAVED_CLIENTS, clientsString);
        editor.putBoolean(HAS_CACHE, true);
        editor.commit();
    }

    public static List<Client> getCachedClients() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        String clientsString = prefs.getString(SAVED_CLIENTS, null);
        if (clientsString != null) {
            Type listType = new TypeToken<List<Client>>() {}.getType();
            // Null is returned when no clients have been stored or after clearCache. Callers must
            // handle that, unlike getCachedModels and getCachedCabinets, which return empty lists.
            return new Gson().fromJson(clientsString, listType);
        }
        return null;
    }

    public static void clearCache() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(HAS_CACHE, false);
        // Putting null into SharedPreferences removes the key, so the getters then see it as never
        // stored.
        editor.putString(SAVED_CLIENTS, null);
        editor.putString(SAVED_MODELS, null);
        editor.putString(SAVED_POSES, null);
        editor.commit();
        // The offline cabinet string is not touched by this commit; the application instance is
        // called instead.
        InventoryApplication.getInstance().clearOfflineCabinets();
    }

    public static Boolean hasCache() {
                SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        return prefs.getBoolean(HAS_CACHE, false);
    }

    /**
     * Replaces the stored points of sale for all clients at once, so saving one client's list
     * drops the others.
     */
    public static void saveCachedPoses(List<Pos> poses) {
        Gson gson = new GsonBuilder().create();

        String posesString = gson.toJson(poses);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(SAVED_POSES, posesString);
        editor.commit();
    }

    /**
     * Decodes every stored point of sale and keeps those whose client id equals currentClient's
     * id. The result is null if nothing is stored and an empty list if nothing matches.
     * currentClient must be non-null whenever data is stored.
     */
    public static List<Pos> getCachedPoses(Client currentClient) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        List<Pos> clientPoses = new ArrayList<>();
        String posesString = prefs.getString(SAVED_POSES, null);
        if (posesString != null) {
            Type listType = new TypeToken<List<Pos>>() {}.getType();
            List<Pos> allPoses = new Gson().fromJson(posesString, listType);
            for (int i = 0; i < allPoses.size(); i++){
                Pos p = allPoses.get(i);
                if (p.getClientID() == currentClient.getId()){
                    clientPoses.add(p);
                }
            }
            return clientPoses;
        }
        return null;
    }

    public static void saveCachedModels(List<Model> models) {
        Gson gson = new GsonBuilder().create();

        String modelsString = gson.toJson(models);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(SAVED_MODELS, modelsString);
        editor.commit();
    }

    /**
     * Always returns a list, empty when nothing is stored. The decoded items are copied into a new
     * ArrayList so the declared ArrayList return type holds.
     */
    public static ArrayList<Model> getCachedModels() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        ArrayList<Model> models = new ArrayList<>();
        String modelsString = prefs.getString(SAVED_MODELS, null);
        if (modelsString != null) {
            Type listType = new TypeToken<List<Model>>() {}.getType();
            List<Model> allModels = new Gson().fromJson(modelsString, listType);
            for (int i = 0; i < allModels.size(); i++){
                Model m = allModels.get(i);
                models.add(m);
            }
            return models;
        }
        return models;
    }

    /**
     * Overwrites the whole stored cabinet list with this one.
     */
    public static void saveOfflineCabinets(List<Cabinet> cabinets) {
        Gson gson = new GsonBuilder().create();

        String cabinetsString = gson.toJson(cabinets);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(SAVED_CABINETS, cabinetsString);
        editor.commit();
    }

    /**
     * Always returns a list, empty when no cabinets are stored.
     */
    public static List<Cabinet> getCachedCabinets() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(InventoryApplication.getInstance());
        List<Cabinet> cabinets = new ArrayList<>();
        String cabinetsString = prefs.getString(SAVED_CABINETS, null);
        if (cabinetsString != null) {
            Type listType = new TypeToken<List<Cabinet>>() {}.getType();
            List<Cabinet> allCabinets = new Gson().fromJson(cabinetsString, listType);
            for (int i = 0; i < allCabinets.size(); i++){
                Cabinet c = allCabinets.get(i);
                cabinets.add(c);
            }
            return cabinets;
        }
        return cabinets;
    }
}
