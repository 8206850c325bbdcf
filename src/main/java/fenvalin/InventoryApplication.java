/*
 * Keeps app-wide state for an inventory app that records cabinets offline and uploads them later:
 * a singleton instance, one Volley request queue, the shared cabinet list and the last known
 * location. A timer pass finds cabinets flagged local-only. Each one is either sent to resolve its
 * serial first or uploaded directly. A successful upload clears the flag, persists the list and
 * deletes the cabinet's photo files. Other methods let screens add, replace, persist or trim the
 * list, and start location updates.
 */
package fenvalin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Cabinet;
import fenvalin.model.Model;
import fenvalin.server.BEHandler;
import fenvalin.server.BERequest;

public class InventoryApplication extends Application
{
    /**
     * Set only in onCreate, so getInstance returns null before the application object is created.
     */
    private static InventoryApplication instance ;
    private RequestQueue mAppRequestQueue;
    /**
     * Shared between UI code, response callbacks and the timer pass; entries with isLocalOnly set
     * are the ones still waiting for the server.
     */
    public List<Cabinet> cabinets = new ArrayList<>();
    Timer timer;
    public Location lastLocation;
    public LocationManager locationManager;

    public static InventoryApplication getInstance()
    {
        return instance ;
    }

    public RequestQueue getRequestQueue()
    {
        return mAppRequestQueue ;
    }

    public void onCreate()
    {
        super.onCreate();
        instance = this ;
        // The queue is created before the timer is scheduled, so the first pass at 2 s finds it
        // set.
        mAppRequestQueue = Volley.newRequestQueue(this);
        cabinets = DefaultsHelper.getCachedCabinets();
        // Periodically retry uploading cabinets that were saved only locally
        timer = new Timer();
        // First run 2000 ms after start, then every 30000 ms; a failed upload simply waits for the
        // next pass.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run()
            {
                uploadLocalCabinets();
            }
        }, 2000, 30000);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        timer.cancel();
    }

    private void uploadLocalCabinets()
    {
        // Offline passes do nothing, so flagged cabinets stay flagged for a later pass.
        if (!BEHandler.getInstance().isNetworkAvailable()) {
            return;
        }
        // Runs on the Timer thread while UI code may add to the same list, so it walks a copy.
        for (final Cabinet cabinet : new ArrayList<>(cabinets))
        {
            if (cabinet.isLocalOnly)
            {
                // A serial id of 0 means the serial has not been resolved yet. Resolving it comes
                // first, and the upload follows from its callback.
                if (cabinet.getSerieNouaID() == 0)
                {
                    checkSerieCabinet(cabinet);
                }
                else
                {
                    uploadCabinetData(cabinet);
                }
            }
        }
    }

    public void checkSerieCabinet(final Cabinet cabinet)
    {
        // The response is parsed as JSON text; a null response ends the attempt with no change.
        BERequest request = BEHandler.getInstance().checkBarCodeOnServer(cabinet.getSerieNouaString(),  new Response.Listener() {
                        public void onResponse(Object response)
                        {
                            if (response == null) {
                                return;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(String.valueOf(response));
                                // optInt gives 0 when the key is missing, which stores 0 again and
                                // stops. The cabinet stays local-only and is retried 30 s later. A
                                // reply of 57 stores 57 and goes on.
                                int serieNouaID = jsonObject.optInt("serieNouaID");
                                cabinet.setSerieNouaID(serieNouaID);
                                if (serieNouaID == 0) {
                                    return;
                                }
                                // The model block is optional; without it the cabinet keeps its
                                // existing model id and name.
                                JSONObject modelObject = jsonObject.optJSONObject("model");
                                if (modelObject != null) {
                                    Model model = new Model(modelObject);
                                    cabinet.setModelID(model.getId());
                                    cabinet.setModelString(model.getName());
                                }
                                uploadCabinetData(cabinet);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
            // Network errors are ignored here; the cabinet keeps its flag and the next pass
            // retries it.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        mAppRequestQueue.add(request);
    }

    public void uploadCabinetData(final Cabinet cabinet)
    {
        // Sends the cabinet's full JSON. The flag is cleared only when the reply carries a
        // non-empty success field and no error field.
        BERequest request = BEHandler.getInstance().updateAllInfo(cabinet.getJson(), new Response.Listener() {
            public void onResponse(Object response)
            {
                if (response == null)
                    return;
                try
                {
                    JSONObject jsonObject = new JSONObject(String.valueOf(response));
                    String error = jsonObject.optString("error");

                    // A server-reported error leaves the cabinet flagged, so it is sent again on
                    // the next pass.
                    if (!error.isEmpty())
                    {
                        return;
                    }

                    String status = jsonObject.optString("success");
                    if (!status.isEmpty()) {
                        // The cleared flag and the new id are saved, so a restart does not upload
                        // the cabinet again.
                        cabinet.isLocalOnly = false;
                        // optInt yields 0 if the reply has no id.
                        cabinet.setId(jsonObject.optInt("id"));
                        saveCabinetsOfflineUserDefaults();
                        // Both photos live in the external storage root, named from the cabinet's
                        // image names plus .jpg; the delete results are not checked.
                        File pictureFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/" + cabinet.getCabinetImageName() + ".jpg");
                        pictureFile.delete();
                        pictureFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/" + cabinet.getSerieImageName() + ".jpg");
                        pictureFile.delete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        mAppRequestQueue.add(request);
    }

    public void addCabinetOffline(Cabinet c)
    {
        cabinets.add(c);
        c.isLocalOnly = true;
        // The whole list is persisted at once, so a new cabinet survives a restart before its
        // first upload attempt.
        DefaultsHelper.saveOfflineCabinets(cabinets);
    }

    /**
     * Does not persist anything itself; callers use saveCabinetsOfflineUserDefaults afterwards.
     * Cabinets with a server id are matched by id, the others by position.
     */
    public void saveCabinetOffline(Cabinet c, int cabinetIndex, Boolean isLocalOnly)
    {
        if (c.getId() != 0)
        {
            Boolean found = false;
            for (int index=0; index<cabinets.size(); index++)
            {
                Cabinet cabinet  = cabinets.get(index);
                if (cabinet.getId() == c.getId())
                {
                    // A stored local-only copy is replaced only by another local-only save.
                    // Example: id 12 is stored with unsent edits; a save of id 12 with isLocalOnly
                    // false is skipped, so those edits are not overwritten.
                    if (!cabinet.isLocalOnly || isLocalOnly) {
                        cabinets.set(index, c);
                        c.isLocalOnly = isLocalOnly;
                    }
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                // An unmatched id is appended with its flag left as passed in.
                cabinets.add(c);
            }
            return;
        }
        // -1 appends; any other index replaces that slot and must lie between 0 and size minus 1.
        if (cabinetIndex == -1)
        {
            cabinets.add(c);
        }
        else
        {
            cabinets.set(cabinetIndex, c);
        }
        c.isLocalOnly = true;
    }

    public void saveCabinetsOfflineUserDefaults() {
        DefaultsHelper.saveOfflineCabinets(cabinets);
    }

    /**
     * Drops every cabinet already on the server, keeping only those still waiting for upload; the
     * stored copy is not updated here.
     */
    public void clearOfflineCabinets() {
        List<Cabinet> remCabinets = new ArrayList<Cabinet>();
        for(Cabinet c : cabinets) {
            if (!c.isLocalOnly) {
                remCabinets.add(c);
            }
        }
        cabinets.removeAll(remCabinets);
    }

    public void initializeLocation(Activity activity)
    {
        // Runs until updates are requested; without permission the manager is left unset, so a
        // later call after the grant requests them.
        if (locationManager == null)
        {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            LocationListener ll = new MyLocationListener();

            // Updates start if either fine or coarse permission is granted. The first check uses
            // the application context and the second uses the activity.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // Only fine location is requested, with request code 1.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                locationManager = null;
                return;
            }
            // Both providers report at most every 1000 ms and 1000 m to one listener, so
            // lastLocation holds whichever fix arrived last.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1000, ll);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1000, ll);
        }
    }

    private class MyLocationListener implements LocationListener
    {
        public void onLocationChanged(Location location) {
            // Stays null until the first fix arrives.
            lastLocation = location;
        }

        public void onStatusChanged(String s, int i, Bundle b) {}

        public void onProviderDisabled(String s) {}

        public void onProviderEnabled(String s) {}
    }
}
