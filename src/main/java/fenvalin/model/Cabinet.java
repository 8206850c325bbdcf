/*
 * Holds one refrigerated cabinet's inventory record for a point of sale, built from a server JSON
 * object or field by field. Several text attributes (usage, distribution, functionality,
 * aesthetic, windows, cover) are stored as fixed words. Paired index getters and setters map those
 * words to and from list positions in both directions. getJson builds the outgoing JSON with the
 * stored user id from DefaultsHelper, and attaches each referenced photo from external storage as
 * a resized JPEG in Base64. The keys read in the constructor differ from those written by getJson,
 * so the two are not a round trip.
 */
package fenvalin.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.helper.DefaultsHelper;

/**
 * Serializable, so a cabinet can be passed through Java serialization; Gson also stores lists of
 * cabinets through DefaultsHelper.
 */
public class Cabinet  implements Serializable {
    private int id;
    private int posID;
    private String modelString;
    private String serieVeche;
    private String serieNouaString;
    private String responsabilScanare;
    private String imageName;
    private String serieImageName;

    private String utilizare;
    private String segment_distributie;
    private String functionalitate;
    private String statusEstetic;
    private String statusGeamuri;
    private String statusCapac;
    private String basketsNumber;
    private String observatii;
    private int serieNouaID;
    private int modelID;
    private boolean wasChecked;

    private boolean notExists;

    private String latitude;
    private String longitude;

    /**
     * Public and read only from the incoming JSON; getJson does not write it.
     */
    public boolean isLocalOnly;

    public Cabinet() {
    }

    /**
     * Missing keys leave ints at 0 and strings at "" because the opt getters are used. The
     * declared exceptions are not raised by these calls.
     */
    public Cabinet(JSONObject obj) throws ParseException, JSONException {
        this.id = obj.optInt("id");
        this.posID = obj.optInt("posID");
        this.modelID = obj.optInt("modelID");
        this.modelString = obj.optString("modelString");
        this.imageName = obj.optString("numePoza");
        this.serieImageName = obj.optString("numePozaSerie");
        this.serieVeche = obj.optString("serieVeche");
        this.serieNouaID = obj.optInt("serieNouaID");
        this.serieNouaString = obj.optString("serieNouaString");
        this.responsabilScanare = obj.optString("responsabilScanare");

        this.utilizare = obj.optString("utilizare");
        this.segment_distributie = obj.optString("segment_distributie");
        this.functionalitate = obj.optString("functionalitate");
        this.statusEstetic = obj.optString("status_estetic");
        this.statusGeamuri = obj.optString("status_geamuri");
        this.statusCapac = obj.optString("status_capac");
        this.basketsNumber = obj.optString("status_cosuri");
        this.observatii = obj.optString("observatii");

        // Both flags are true only when the value's text is exactly "1"; a JSON true reads as
        // "true" and gives false.
        this.notExists = obj.optString("notExists").equals("1");
        this.latitude = obj.optString("latitude");
        this.longitude= obj.optString("longitude");
        this.wasChecked= obj.optString("wasChecked").equals("1");
        this.isLocalOnly = obj.optBoolean("isLocalOnly");
    }

    public int getId() {
        return id;
    }
    /**
     * Ids below 100 are used whole, and larger ids give their first two digits: 57 gives "57",
     * 1234 gives "12". Negative ids are below 100 and are kept whole.
     */
    public String getIdFolder() {
        if(id < 100)
        {
            return id + "";
        }
        else
        {
            String numericString = id + "";
            return numericString.substring(0, 2);
        }
    }

    public String getModelString() {
        return modelString;
    }

    public int getModelID() {
        return modelID;
    }

    public String getResponsabilScanare() {
        return responsabilScanare;
    }

    public String getSerieVeche() {
        return serieVeche;
    }

    public int getSerieNouaID() {
        return serieNouaID;
    }

    public String getObservatii() {
        return observatii;
    }

    public String getSerieNouaString() {
        return serieNouaString;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPosID(int posID) {
        this.posID = posID;
    }

    public int getPosID() {
        return posID;
    }

    public void setModelString(String modelString) {
        this.modelString = modelString;
    }

    public void setModelID(int modelID) {
        this.modelID = modelID;
    }

    public void setResponsabilScanare(String responsabilScanare) {
        this.responsabilScanare = responsabilScanare;
    }

    public void setSerieVeche(String serieVeche) {
        this.serieVeche = serieVeche;
    }

    public void setSerieNouaString(String serieNouaString) {
        this.serieNouaString = serieNouaString;
    }

    public void setSerieNouaID(int serieNouaID) {
        this.serieNouaID = serieNouaID;
    }

    public void setObservatii(String observatii) {
        this.observatii = observatii;
    }

    public String getCabinetImageName() {
        return imageName;
    }
    public void setCabinetImageName(String imageName) {
        this.imageName = imageName;
    }
    public String getSerieImageName() {
        return serieImageName;
    }
    public void setSerieImageName(String imageName) {
        this.serieImageName = imageName;
    }


    public boolean getWasChecked() {
        return wasChecked;
    }

    public boolean getNotExists() {
        return notExists;
    }
    public void setNotExists(boolean notExists) {
        this.notExists = notExists;
    }

    public String getUsage() {
        return utilizare;
    }
    /**
     * Returns -1 for null or an unknown word, leaving no list position selected.
     */
    public int getUsageIndex() {
        if(utilizare == null) return -1;
        if(utilizare.equals("Vanzare"))return 0;
        if(utilizare.equals("Stocare"))return 1;
        return -1;
    }
    /**
     * Only 0 gives "Vanzare"; any other index, including -1, gives "Stocare".
     */
    public void setUsageForIndex(int index){
        if(index == 0) utilizare = "Vanzare";
        else utilizare = "Stocare";
    }

    public String getDistribution() {
        return segment_distributie;
    }
    /**
     * Returns -1 for null or an unknown word.
     */
    public int getDistributionIndex() {
        if(segment_distributie == null) return -1;
        if(segment_distributie.equals("Traditional"))return 0;
        if(segment_distributie.equals("Scooping"))return 1;
        return -1;
    }
    /**
     * Only 1 gives "Scooping"; every other index gives "Traditional".
     */
    public void setDistributionForIndex(int index){
        if(index == 1) segment_distributie = "Scooping";
        else segment_distributie = "Traditional";
    }

    public String getFonctionality() {
        return functionalitate;
    }
    /**
     * Maps 0 to 3 to the four words and returns -1 for null or an unknown word.
     */
    public int getFonctionalityIndex() {
        if(functionalitate == null) return -1;
        if(functionalitate.equals("Operational"))return 0;
        if(functionalitate.equals("Neoperational"))return 1;
        if(functionalitate.equals("In service"))return 2;
        if(functionalitate.equals("Pt casare"))return 3;
        return -1;
    }
    /**
     * Indexes outside 1 to 3 fall to "Operational".
     */
    public void setFonctionalityForIndex(int index) {
        switch (index) {
            case 3: functionalitate = "Pt casare"; break;
            case 2: functionalitate = "In service"; break;
            case 1: functionalitate = "Neoperational"; break;
            default: functionalitate = "Operational"; break;
        }
    }

    public String getAestheticStatus() {
        return statusEstetic;
    }
    /**
     * Unlike usage, null and unknown words map to 0 ("OK") rather than -1.
     */
    public int getAestheticStatusIndex() {
        if(statusEstetic == null) return 0;
        if(statusEstetic.equals("OK"))return 0;
        if(statusEstetic.equals("De colantat fata"))return 1;
        if(statusEstetic.equals("De colantat spate"))return 2;
        if(statusEstetic.equals("De colantat lateral"))return 3;
        return 0;
    }
    /**
     * Indexes outside 1 to 3 fall to "OK".
     */
    public void setAestheticStatusForIndex(int index) {
        switch (index) {
            case 3: statusEstetic = "De colantat lateral"; break;
            case 2: statusEstetic = "De colantat spate"; break;
            case 1: statusEstetic = "De colantat fata"; break;
            default: statusEstetic = "OK"; break;
        }
    }

    public String getWindowsStatus() {
        return statusGeamuri;
    }
    /**
     * The word comparisons are case sensitive; null and any unmatched word give 0.
     */
    public int getWindowsStatusIndex() {
        if(statusGeamuri == null) return 0;
        if(statusGeamuri.equals("Ok"))return 0;
        if(statusGeamuri.equals("Lipsa"))return 1;
        if(statusGeamuri.equals("Defect"))return 2;
        return 0;
    }
    public void setWindowsStatusForIndex(int index) {
        switch (index) {
            case 2: statusGeamuri  = "Defect"; break;
            case 1: statusGeamuri  = "Lipsa"; break;
            default: statusGeamuri = "OK"; break;
        }
    }


    public String getCoverStatus() {
        return statusCapac;
    }
    /**
     * Null and unknown words give 0, the same index as "Nu exista".
     */
    public int getCoverStatusIndex() {
        if(statusCapac == null) return 0;
        if(statusCapac.equals("Nu exista"))return 0;
        if(statusCapac.equals("Exista"))return 1;
        return 0;
    }
    /**
     * Only 1 gives "Exista"; anything else gives "Nu exista".
     */
    public void setCoverStatusForIndex(int index) {
        switch (index) {
            case 1: statusCapac  = "Exista"; break;
            default: statusCapac = "Nu exista"; break;
        }
    }

    public String getBasketsNumber() {
        return basketsNumber;
    }
    public void setBasketsNumber(String basketsNumber) {
        this.basketsNumber = basketsNumber;
    }

    /**
     * Builds the outgoing request body. Failures are printed and not thrown, so the caller always
     * gets an object that may hold only some of the keys.
     */
    public JSONObject getJson()
    {
        JSONObject obj = new JSONObject();
        try {
            // The user id comes from preferences, not from this object, so it is 0 when no user
            // has been stored.
            obj.put("userID", DefaultsHelper.getUserId());
            obj.put("ID", getId());
            obj.put("posID", posID);
            obj.put("modelID", getModelID());
            obj.put("serieNouaID", getSerieNouaID());
            obj.put("serieVecheString", getSerieVeche());
            obj.put("lada_responsabil", getResponsabilScanare());
            obj.put("lada_utilizare", getUsage());
            obj.put("lada_segment_distributie", getDistribution());
            obj.put("lada_functionalitate", getFonctionality());
            obj.put("lada_status_estetic", getAestheticStatus());
            obj.put("lada_status_geamuri", getWindowsStatus());
            obj.put("lada_status_capac", getCoverStatus());
            obj.put("lada_status_cosuri", getBasketsNumber());
            obj.put("lada_observatii", getObservatii());
            // Written as a JSON boolean, whereas the constructor expects the text "1".
            obj.put("notExists", getNotExists());
            obj.put("lada_latitude", getLatitude());
            obj.put("lada_longitude", getLongitude());

            // Only a non-null name is read; an empty name still builds the path "<storage
            // root>/.jpg".
            if(getCabinetImageName() != null)
            {
                // The photo is expected directly in the external storage root as
                // "<imageName>.jpg".
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getCabinetImageName() + ".jpg";
                File imgFile = new File(path);
                Uri selectedImage = Uri.fromFile(imgFile);

                Bitmap image = null;
                try {
                    image = MediaStore.Images.Media.getBitmap(InventoryApplication.getInstance().getContentResolver(), selectedImage);
                    // Scaled to width 800 with the aspect ratio kept by integer arithmetic; for
                    // example, 4000x3000 gives 800x600, and 3000x4000 gives 800x1066.
                    Bitmap resized = Bitmap.createScaledBitmap(image, 800,image.getHeight() * 800 / image.getWidth(), true);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    //Compressing the bmp to jpeg and writing it to the stream using OutputStream
                    resized.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        /*Gets the byte array from the ByteArrayOutputStream.
                           The byte array retrieved can be decoded into Bitmap using BitmapFactory.decodeByteArray*/
                    byte[] byteArray = stream.toByteArray();
                    // Encoded without trailing "=" padding; the name key goes next to the data so
                    // both are present or both are absent.
                    String str = Base64.encodeToString(byteArray, Base64.NO_PADDING);

                    obj.put("imageString", str);
                    obj.put("imageName", getCabinetImageName());
                    stream.close();
                } catch (FileNotFoundException e) {
                    // A missing file skips only this photo's two keys, and the second photo is
                    // still tried.
                    e.printStackTrace();
                }
            }
            if(getSerieImageName() != null)
            {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getSerieImageName() + ".jpg";
                File imgFile = new File(path);
                Uri selectedImage = Uri.fromFile(imgFile);

                Bitmap image = null;
                try {
                    image = MediaStore.Images.Media.getBitmap(InventoryApplication.getInstance().getContentResolver(), selectedImage);
                    // Same scaling as the cabinet photo: width 800, height h*800/w.
                    Bitmap resized = Bitmap.createScaledBitmap(image, 800,image.getHeight() * 800 / image.getWidth(), true);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    //Compressing the bmp to jpeg and writing it to the stream using OutputStream
                    resized.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        /*Gets the byte array from the ByteArrayOutputStream.
                           The byte array retrieved can be decoded into Bitmap using BitmapFactory.decodeByteArray*/
                    byte[] byteArray = stream.toByteArray();
                    String str = Base64.encodeToString(byteArray, Base64.NO_PADDING);

                    obj.put("serieImageString", str);
                    obj.put("serieImageName", getSerieImageName());
                    stream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            // Any other IOException from reading either photo lands here and skips every key after
            // the point of failure.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
