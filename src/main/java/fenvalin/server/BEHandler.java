/*
 * Builds the Volley requests for the app's backend calls from one lazily created shared instance.
 * The constructor reads the base URL and folder from the application's string resources, so the
 * application object must exist before the first getInstance call. Each request method puts its
 * arguments into a JSON object, posts its text to backendUrl plus an endpoint name, turns off
 * response caching, sets a retry policy and returns the request without sending it. The caller
 * adds it to a request queue and gets the raw body string in its listener. isNetworkAvailable is a
 * separate check callers can run before queuing.
 */
package fenvalin.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;

/**
 * Clasa pentru manipularea Backend-ului. Singleton
 */
public class BEHandler {

    /**
     * Created on the first getInstance call and reused afterwards, so both URLs stay fixed for the
     * life of the process.
     */
    private static BEHandler instance = null;
    /**
     * Passed to every BERequest as its minutes-until-expire value, so all requests built here
     * carry 60.
     */
    private final int EXPIRATION_TIME = 60;
    /**
     * Public prefix for photo files: base URL, folder and /photos/, with no index.php segment.
     */
    public String photosUrl;

    /**
     * Prefix that every endpoint name is appended to; with base B/ and folder F it is
     * B/index.php/F/, so login posts to B/index.php/F/login.
     */
    private String backendUrl;

    private BEHandler() {
        // The base URL resource has to end with a separator, because both URLs join it to the next
        // segment with no slash in between.
        String rootFolder = InventoryApplication.getInstance().getResources().getString(R.string.folder);
        String baseUrl = InventoryApplication.getInstance().getResources().getString(R.string.base_url);
        photosUrl = baseUrl + rootFolder + "/photos/";
        backendUrl = baseUrl + "index.php/" + rootFolder + "/";
    }

    public static BEHandler getInstance() {
        if (instance == null) {
            instance = new BEHandler();
        }
        return instance;
    }

    /**
     * Sends username and password as keys of the JSON POST body; the listener receives the
     * server's reply as an unparsed string.
     */
    public BERequest login(String userName, String pass, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JSONObject contentObject = new JSONObject();
        try {
            contentObject.put("username", userName);
            contentObject.put("password", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BERequest jsObjRequest = new BERequest(Request.Method.POST, backendUrl + "login", contentObject.toString(), listener, errorListener, EXPIRATION_TIME);
        // Caching is off, so each call reaches the server instead of returning a stored reply.
        jsObjRequest.setShouldCache(false);
        // 15000 ms socket timeout; a maximum retry count of -1 leaves Volley no retry attempts, so
        // a timeout goes straight to errorListener.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsObjRequest;
    }

    /**
     * Posts the district name alone, with the same 15-second, no-retry policy as login.
     */
    public BERequest getClients(String district, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JSONObject contentObject = new JSONObject();
        try {
            contentObject.put("district", district);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BERequest jsObjRequest = new BERequest(Request.Method.POST, backendUrl + "getClients", contentObject.toString(), listener, errorListener, EXPIRATION_TIME);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsObjRequest;
    }

    /**
     * clientId must not be null because toString is called on it; the id goes to the server as a
     * JSON string, and the userName argument is sent under the district key.
     */
    public BERequest getPoses(Integer clientId, String userName, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JSONObject contentObject = new JSONObject();
        try {
            contentObject.put("clientID", clientId.toString());
            contentObject.put("district", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BERequest jsObjRequest = new BERequest(Request.Method.POST, backendUrl + "getPos", contentObject.toString(), listener, errorListener, EXPIRATION_TIME);
        jsObjRequest.setShouldCache(false);
        // Unlike the other calls, this one keeps Volley's default timeout, retry count and backoff
        // multiplier, so a slow reply may be retried.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsObjRequest;
    }

    /**
     * Hits the same getPos endpoint as getPoses but sends no clientID, only the district value.
     */
    public BERequest getAllPoses(String userName, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JSONObject contentObject = new JSONObject();
        try {
            contentObject.put("district", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BERequest jsObjRequest = new BERequest(Request.Method.POST, backendUrl + "getPos", contentObject.toString(), listener, errorListener, EXPIRATION_TIME);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsObjRequest;
    }

    /**
     * Sends an empty JSON object, so the body is {} and the endpoint gets no arguments.
     */
    public BERequest getModelsList(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JSONObject contentObject = new JSONObject();
        BERequest jsObjRequest = new BERequest(Request.Method.POST, backendUrl + "getModelsList", contentObject.toString(), listener, errorListener, EXPIRATION_TIME);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsObjRequest;
    }

    /**
     * Posts the caller's JSON object unchanged, so the caller must build every key the server
     * expects.
     */
    public BERequest updateClientInfo(JSONObject contentObject, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        BERequest jsObjRequest = new BERequest(Request.Method.POST, backendUrl + "updateClientInfo", contentObject.toString(), listener, errorListener, EXPIRATION_TIME);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsObjRequest;
    }

    public BERequest getCabinetsList(String posId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JSONObject contentObject = new JSONObject();
        try {
            contentObject.put("posID", posId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BERequest jsObjRequest = new BERequest(Request.Method.POST, backendUrl + "getCabinetsList", contentObject.toString(), listener, errorListener, EXPIRATION_TIME);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsObjRequest;
    }

    /**
     * As in updateClientInfo, the body is the caller's object as given, posted to updatePosInfo.
     */
    public BERequest updatePosInfo(JSONObject contentObject, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        BERequest jsObjRequest = new BERequest(Request.Method.POST, backendUrl + "updatePosInfo", contentObject.toString(), listener, errorListener, EXPIRATION_TIME);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsObjRequest;
    }

    /**
     * The user name key here is userName with a capital N, unlike username in login, so the two
     * bodies are not interchangeable.
     */
    public BERequest updatePassword(String username, String password, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JSONObject contentObject = new JSONObject();
        try {
            contentObject.put("userName", username);
            contentObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BERequest jsObjRequest = new BERequest(Request.Method.POST, backendUrl + "updatePassword", contentObject.toString(), listener, errorListener, EXPIRATION_TIME);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsObjRequest;
    }

    public BERequest checkBarCodeOnServer(String barCode, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JSONObject contentObject = new JSONObject();
        try {
            contentObject.put("barcode", barCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BERequest jsObjRequest = new BERequest(Request.Method.POST, backendUrl + "checkBarCode", contentObject.toString(), listener, errorListener, EXPIRATION_TIME);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsObjRequest;
    }

    /**
     * ladaID is put as an Integer, so it travels as a JSON number, unlike clientID in getPoses.
     */
    public BERequest searchBarCodeOnServer(Integer ladaId, String searchedBarCode, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JSONObject contentObject = new JSONObject();
        try {
            contentObject.put("searchedBarcode", searchedBarCode);
            contentObject.put("ladaID", ladaId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BERequest jsObjRequest = new BERequest(Request.Method.POST, backendUrl + "searchBarCode", contentObject.toString(), listener, errorListener, EXPIRATION_TIME);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsObjRequest;
    }

    /**
     * Posts the caller's complete object to updateAllInfo with the same 15-second, no-retry
     * policy.
     */
    public BERequest updateAllInfo(JSONObject contentObject, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        BERequest jsObjRequest = new BERequest(Request.Method.POST, backendUrl + "updateAllInfo", contentObject.toString(), listener, errorListener, EXPIRATION_TIME);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsObjRequest;
    }

    /**
     * Returns true only when a ConnectivityManager exists and reports an active network that is
     * connected; a missing service or no active network gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) InventoryApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
