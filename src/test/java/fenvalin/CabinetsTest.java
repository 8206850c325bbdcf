/*
 * Drives the cabinet inventory flow of the first point of sale of the first client against the
 * Backend. It covers listing and sorting, offline listing, creating and editing through
 * EditCabinetActivity and the confirming ReportActivity, form validation, scanning, serie search,
 * photos, offline saving and later upload, and location. The test plays the barcode scanner and
 * the camera itself, answering their intents with results and writing a real JPEG wherever the
 * capture intent asks. The expected ids follow from the Backend's tables, which start with four
 * cabinets, three of them at this point of sale, so a newly saved cabinet becomes record 5.
 */
package fenvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import fenvalin.activity.BarcodeScanningActivity;
import fenvalin.activity.CabinetsActivity;
import fenvalin.activity.EditCabinetActivity;
import fenvalin.activity.PhotoActivity;
import fenvalin.activity.ReportActivity;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Cabinet;

public class CabinetsTest extends AppTestCase {

    @Test
    public void cabinetsShowStateAndSortByModelAndExistence() {
        CabinetsActivity cabinets = openAlfaCentru();
        ListView list = cabinets.findViewById(R.id.cabinets_list_view);

        // Each line is one row's visible texts joined by spaces. The middle cabinet has no new
        // serie, so its row has no " - serie" part and only one trailing glyph.
        assertEquals("Frigo 200 - UL100001 \uE809 \uE830\nPolar 400 \uE830\nArctic 300 - UL100002 \uE809 \uE830\n", rows(list));
        // Each of the three rows is expected to draw its name in a different colour; which cabinet
        // state gives which colour is decided by the adapter.
        assertEquals(Color.parseColor("#008000"), nameColor(list, 0));
        assertEquals(Color.parseColor("#000000"), nameColor(list, 1));
        assertEquals(Color.parseColor("#D3D3D3"), nameColor(list, 2));
        assertEquals("Alfa Centru", text(cabinets, R.id.pos_name_textview));
        assertEquals("Chisinau", text(cabinets, R.id.pos_oras_textview));

        // The first tap on model sort orders ascending by model name, and a second tap reverses
        // that order.
        click(cabinets, R.id.sort_model_button);
        assertEquals("Arctic 300,Frigo 200,Polar 400", models(list));
        click(cabinets, R.id.sort_model_button);
        assertEquals("Polar 400,Frigo 200,Arctic 300", models(list));
        // Sorting by existence is also checked across two taps: the first leaves the reversed
        // model order unchanged, and the second puts the third original row first.
        click(cabinets, R.id.sort_active_button);
        assertEquals("Polar 400,Frigo 200,Arctic 300", models(list));
        click(cabinets, R.id.sort_active_button);
        assertEquals("Arctic 300,Polar 400,Frigo 200", models(list));
    }

    @Test
    public void offlineCabinetsComeFromTheStore() {
        CabinetsActivity online = openAlfaCentru();
        // The online instance is finished so that restarting its intent builds a new one. The
        // network is switched off first, so the new instance can only show what the earlier online
        // load stored.
        online.finish();
        setNetwork(false);

        CabinetsActivity offline = (CabinetsActivity) start(online.getIntent());

        // The offline list keeps the server's original order, not the sorted order the previous
        // test produced.
        assertEquals("Frigo 200,Polar 400,Arctic 300", models(offline.findViewById(R.id.cabinets_list_view)));
    }

    @Test
    public void newCabinetIsReportedAndUploadedWithItsPhotos() throws Exception {
        CabinetsActivity cabinets = openAlfaCentru();
        EditCabinetActivity edit = newCabinet(cabinets);
        assertEquals("Lada noua", title(edit));
        // The model spinner holds three models, matching the three distinct models in the list.
        assertEquals(3, ((Spinner) edit.findViewById(R.id.spinner_models)).getCount());
        assertEquals("Ana Popescu", text(edit, R.id.responsabil_textview));

        // The old serie is scanned first, and fillNewCabinet then scans the new one and fills the
        // rest of the form.
        scan(edit, R.id.btn_scan_old_serie, "B-9001");
        File photo = fillNewCabinet(edit, "UL200004");
        // Scanning the new serie selects that serie's model in the spinner.
        assertEquals("Arctic 300", ((Spinner) edit.findViewById(R.id.spinner_models)).getSelectedItem());
        assertEquals("Schimbare", text(edit, R.id.change_picture_button));
        assertNotNull(((ImageView) edit.findViewById(R.id.image_serie_product)).getDrawable());
        type(edit, R.id.observatii_edittext, "Langa casa");
        // The counter shows the remarks' length: "Langa casa" is 10 characters.
        assertEquals("Observatii (10 caractere)", text(edit, R.id.observatii_textview));

        // Saving a valid form opens the report directly, with no dialog before it.
        click(edit, R.id.button_save);
        ReportActivity report = next(edit, ReportActivity.class);
        assertTrue(text(report, R.id.client_info_tv).startsWith("Client: Alfa Market SRL - str. Stefan cel Mare 10, Chisinau, Raion: Chisinau"));
        assertTrue(text(report, R.id.pos_info_tv).startsWith("Punct de vanzare: Alfa Centru"));
        assertTrue(text(report, R.id.lada_info_tv).contains("Serie veche: B-9001\nSerie noua: UL200004\nUtilizare: Vanzare"));
        // The date line has the form yyyy-MM-dd HH:mm.
        assertTrue(text(report, R.id.date_info_tv).matches("Data: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(View.GONE, report.findViewById(R.id.cabinet_not_exists_tv).getVisibility());

        // confirm hands the report's result to the edit screen, and only then does the save to the
        // backend start.
        confirm(report, edit);
        assertEquals("Lada a fost salvata", waitForToast());
        waitFor(edit::isFinishing);
        returnResult(edit, cabinets);

        // The cabinets list reloads after the result, and the new cabinet is appended as the last
        // row.
        waitFor(() -> models(cabinets.findViewById(R.id.cabinets_list_view)).endsWith(",Arctic 300"));
        // The new record has id 5 because four already existed. serieNouaID and modelID are stored
        // as strings.
        JsonObject saved = record("cabinets", 5);
        assertEquals("4", saved.get("serieNouaID").getAsString());
        assertEquals("2", saved.get("modelID").getAsString());
        assertEquals("B-9001", saved.get("serieVeche").getAsString());
        assertEquals("1", saved.get("wasChecked").getAsString());
        // The uploaded photo is served under a path holding the record id twice plus the file
        // name, and the local file is deleted after the upload.
        assertEquals(200, status("inventar/photos/5/5/" + photo.getName()));
        assertFalse(photo.exists());
    }

    @Test
    public void formValidationStopsAtTheFirstMissingField() throws Exception {
        EditCabinetActivity edit = newCabinet(openAlfaCentru());

        // Each step fixes exactly the field named by the previous warning, so the order of the
        // checks is pinned: photos, new serie, its length of 8, exists, usage, segment,
        // functionality, baskets, then GPS.
        assertSaveRefused(edit, "Ambele poze sunt obligatorii");
        takePhoto(edit, R.id.change_picture_button);
        takePhoto(edit, R.id.change_serie_picture_button);
        assertSaveRefused(edit, "Seria noua este obligatorie");
        type(edit, R.id.serie_noua_edittext, "UL2000");
        // A six-character serie is refused; the check requires exactly 8 characters.
        assertSaveRefused(edit, "Seria noua trebuie sa aiba 8 caractere");
        type(edit, R.id.serie_noua_edittext, "UL200004");
        assertSaveRefused(edit, "Alegeti daca lada exista");
        check(edit, R.id.exista_radio_button);
        assertSaveRefused(edit, "Alegeti utilizarea lazii");
        check(edit, R.id.cumparare_radio_button);
        assertSaveRefused(edit, "Alegeti segmentul de distributie");
        check(edit, R.id.scooping_radio_button);
        assertSaveRefused(edit, "Alegeti functionalitatea lazii");
        check(edit, R.id.service_radio_button);
        assertSaveRefused(edit, "Completati numarul de cosuri");
        type(edit, R.id.cosuri_status_edittext, "4");

        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, save shows an alert instead of opening the report, and no
        // activity is started.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(edit, R.id.button_save);
        assertEquals("Localizarea GPS este oprita. Activati-o pentru a salva lada.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(edit).getNextStartedActivity());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(edit, R.id.button_save);
        // The radio choices made above appear as these lines in the report.
        assertTrue(text(next(edit, ReportActivity.class), R.id.lada_info_tv).contains("Utilizare: Stocare\nSegment de distributie: Scooping\nFunctionalitate: In service"));
    }

    @Test
    public void scannedSerieHeldByAnotherCabinetIsRefused() {
        EditCabinetActivity edit = newCabinet(openAlfaCentru());

        // UL100001 already belongs to the first cabinet, so the scan is refused with a toast and
        // the field stays empty.
        scan(edit, R.id.btn_scan_new_serie, "UL100001");

        assertEquals("Seria este deja alocata", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(edit, R.id.serie_noua_edittext));
    }

    @Test
    public void pickedSerieFromSearchIsSavedOnTheCabinet() throws Exception {
        CabinetsActivity cabinets = openAlfaCentru();
        // Row 1 is the cabinet that has an old serie but no new one.
        clickRow(cabinets, R.id.cabinets_list_view, 1);
        EditCabinetActivity edit = next(cabinets, EditCabinetActivity.class);
        assertEquals("Editare lada", title(edit));
        assertEquals("B-1002", text(edit, R.id.serie_veche_edittext));

        EditText serie = edit.findViewById(R.id.serie_noua_edittext);
        serie.requestFocus();
        // The serie field is given focus both on the view and as the activity's current focus
        // before typing, so code that checks focus sees it.
        shadowOf(edit).setCurrentFocus(serie);
        // Counting Volley dispatcher threads before and after the search shows that the search
        // does not start a new request queue.
        long dispatchers = volleyDispatchers();
        serie.setText("UL2000");
        ListView found = edit.findViewById(R.id.barcode_listview);
        waitFor(() -> found.getVisibility() == View.VISIBLE);
        // The prefix UL2000 matches two series, and each result row is shown in order.
        assertEquals("UL200004\nUL200005\n", rows(found));
        assertEquals(dispatchers, volleyDispatchers());
        clickRow(edit, R.id.barcode_listview, 1);
        // Picking a result sets the field and, once the lookup completes, selects that serie's
        // model.
        waitFor(() -> "Polar 400".equals(((Spinner) edit.findViewById(R.id.spinner_models)).getSelectedItem()));
        assertEquals("UL200005", serie.getText().toString());

        // fillForm skips scanning, because the serie was picked from the search.
        fillForm(edit);
        click(edit, R.id.button_save);
        confirm(next(edit, ReportActivity.class), edit);

        waitFor(edit::isFinishing);
        // The existing record 2 is updated in place with the picked serie's id and its model's id.
        assertEquals("5", record("cabinets", 2).get("serieNouaID").getAsString());
        assertEquals("3", record("cabinets", 2).get("modelID").getAsString());
    }

    @Test
    public void notExistsIsConfirmedAndReportedAtOnce() {
        CabinetsActivity cabinets = openAlfaCentru();
        clickRow(cabinets, R.id.cabinets_list_view, 1);
        EditCabinetActivity edit = next(cabinets, EditCabinetActivity.class);

        // performClick is used here because checking the "not exists" radio must open its
        // confirmation dialog.
        edit.findViewById(R.id.nuexista_radio_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirmati ca lada nu exista?", shadowOf(dialog).getTitle().toString());
        // Answering no reverts the choice to "exists" and opens nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(((RadioButton) edit.findViewById(R.id.exista_radio_button)).isChecked());
        assertNull(shadowOf(edit).getNextStartedActivity());

        edit.findViewById(R.id.nuexista_radio_button).performClick();
        // Answering yes goes straight to the report, without the rest of the form being filled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ReportActivity report = next(edit, ReportActivity.class);
        assertEquals(View.VISIBLE, report.findViewById(R.id.cabinet_not_exists_tv).getVisibility());
        confirm(report, edit);

        waitFor(edit::isFinishing);
        // Confirming the report stores both notExists and wasChecked as "1" on the existing
        // record.
        assertEquals("1", record("cabinets", 2).get("notExists").getAsString());
        assertEquals("1", record("cabinets", 2).get("wasChecked").getAsString());
    }

    @Test
    public void reportBackReturnsNothing() throws Exception {
        EditCabinetActivity edit = newCabinet(openAlfaCentru());
        fillNewCabinet(edit, "UL200004");
        click(edit, R.id.button_save);
        ReportActivity report = next(edit, ReportActivity.class);

        // Going back from the report returns RESULT_CANCELED, so the edit screen stays open and
        // the backend still holds four cabinets.
        click(report, R.id.button_back);
        returnResult(report, edit);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(report).getResultCode());
        assertFalse(edit.isFinishing());
        assertEquals(4, backend.table("cabinets").size());
    }

    @Test
    public void photoOpensFullScreenFromFileThenFromBackend() throws Exception {
        CabinetsActivity cabinets = openAlfaCentru();
        EditCabinetActivity edit = newCabinet(cabinets);
        fillNewCabinet(edit, "UL200004");

        // Before saving, tapping the photo opens PhotoActivity with the local file's Uri.
        click(edit, R.id.image_product);
        Intent local = shadowOf(edit).getNextStartedActivity();
        assertNotNull(local.getParcelableExtra("imageUri"));
        PhotoActivity photo = (PhotoActivity) start(local);
        waitFor(() -> ((ImageView) photo.findViewById(R.id.photo_imageview)).getDrawable() != null);

        click(edit, R.id.button_save);
        confirm(next(edit, ReportActivity.class), edit);
        waitFor(edit::isFinishing);
        returnResult(edit, cabinets);
        // Once the list reloads to four rows, row 3 is the new cabinet, and its photo now comes
        // from the Backend's URL.
        waitFor(() -> ((ListView) cabinets.findViewById(R.id.cabinets_list_view)).getAdapter().getCount() == 4);

        clickRow(cabinets, R.id.cabinets_list_view, 3);
        EditCabinetActivity uploaded = next(cabinets, EditCabinetActivity.class);
        click(uploaded, R.id.image_product);
        Intent remote = shadowOf(uploaded).getNextStartedActivity();
        assertTrue(remote.getStringExtra("imageUrl").startsWith("http://localhost:8089/inventar/photos/5/5/"));
        PhotoActivity remotePhoto = (PhotoActivity) start(remote);
        waitFor(() -> ((ImageView) remotePhoto.findViewById(R.id.photo_imageview)).getDrawable() != null);
    }

    @Test
    public void offlineCabinetIsSavedLocallyThenUploadedByTheTimer() throws Exception {
        CabinetsActivity cabinets = openAlfaCentru();
        setNetwork(false);
        EditCabinetActivity edit = newCabinet(cabinets);
        File photo = fillNewCabinet(edit, "UL300006");
        // Scanning while offline skips the serie check and says so in a toast.
        assertEquals("No internet, the serie will be checked later", ShadowToast.getTextOfLatestToast());
        click(edit, R.id.button_save);
        confirm(next(edit, ReportActivity.class), edit);

        // The cabinet is saved offline, appended to the list, held in the application's cabinets
        // flagged local-only, and its photo is kept on disk.
        assertEquals("Nu aveti internet, lada a fost salvata offline", waitForToast());
        returnResult(edit, cabinets);
        assertEquals("Frigo 200,Polar 400,Arctic 300,Frigo 200", models(cabinets.findViewById(R.id.cabinets_list_view)));
        Cabinet local = InventoryApplication.getInstance().cabinets.get(3);
        assertTrue(local.isLocalOnly);
        assertTrue(photo.exists());

        setNetwork(true);
        // The wait is longer because the upload waits for the application's timer after the
        // network returns. Afterwards the local cabinet takes the backend's id 5, the photo is
        // deleted, and the cached copy loses its local-only flag.
        waitFor(() -> !local.isLocalOnly, 40000);
        JsonObject saved = record("cabinets", 5);
        assertEquals("6", saved.get("serieNouaID").getAsString());
        assertEquals("1", saved.get("posID").getAsString());
        assertEquals(5, local.getId());
        assertFalse(photo.exists());
        assertFalse(DefaultsHelper.getCachedCabinets().get(3).isLocalOnly);
    }

    @Test
    public void failedUploadKeepsTheCabinetOffline() throws Exception {
        EditCabinetActivity edit = newCabinet(openAlfaCentru());
        fillNewCabinet(edit, "UL200004");
        click(edit, R.id.button_save);
        ReportActivity report = next(edit, ReportActivity.class);
        // The backend is stopped after the report opens, so the upload fails. The edit screen
        // still finishes with RESULT_OK and keeps the cabinet cached as local-only with its serie.
        backend.stop();
        confirm(report, edit);

        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Cabinet saved = DefaultsHelper.getCachedCabinets().get(3);
        assertTrue(saved.isLocalOnly);
        assertEquals("UL200004", saved.getSerieNouaString());
    }

    @Test
    public void unknownSerieIsNotUploadedWithoutItsId() {
        launch();
        Cabinet cabinet = new Cabinet();
        cabinet.setPosID(1);
        cabinet.setSerieNouaString("UL999999");
        InventoryApplication.getInstance().addCabinetOffline(cabinet);

        InventoryApplication.getInstance().checkSerieCabinet(cabinet);
        // This idles for a fixed 1.5 seconds of wall time, then checks that a serie the backend
        // doesn't know leaves the cabinet local-only and the backend table unchanged.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);

        assertTrue(cabinet.isLocalOnly);
        assertEquals(4, backend.table("cabinets").size());
    }

    @Test
    public void lastLocationFillsNewCabinet() throws Exception {
        CabinetsActivity cabinets = openAlfaCentru();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The simulated GPS fix is delivered by idle before the cabinet is created, and the saved
        // record carries these coordinates as strings.
        fix.setLatitude(47.01);
        fix.setLongitude(28.86);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        idle();

        EditCabinetActivity edit = newCabinet(cabinets);
        fillNewCabinet(edit, "UL200004");
        click(edit, R.id.button_save);
        confirm(next(edit, ReportActivity.class), edit);

        waitFor(edit::isFinishing);
        assertEquals("47.01", record("cabinets", 5).get("latitude").getAsString());
        assertEquals("28.86", record("cabinets", 5).get("longitude").getAsString());
    }

    @Test
    public void locationPermissionIsAskedForWhenMissing() {
        // With location denied, launching asks for it through the platform's permission request
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        Activity login = launch();

        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(login).getNextStartedActivity().getAction());
        // After fine location alone is granted and the app is relaunched, a simulated fix reaches
        // the application's lastLocation.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        idle();
        assertNotNull(InventoryApplication.getInstance().lastLocation);
    }

    private CabinetsActivity openAlfaCentru() {
        CabinetsActivity cabinets = openCabinets(openPoses(openClients(), 0), 0);
        // The screen counts as ready only once all three cabinets of this point of sale are
        // listed.
        waitFor(() -> ((ListView) cabinets.findViewById(R.id.cabinets_list_view)).getAdapter().getCount() == 3);
        return cabinets;
    }

    private EditCabinetActivity newCabinet(CabinetsActivity cabinets) {
        click(cabinets, R.id.new_lada_button);
        return next(cabinets, EditCabinetActivity.class);
    }

    /** Everything a new existing cabinet needs: the scanned serie and the rest of the form. */
    private File fillNewCabinet(EditCabinetActivity edit, String serie) throws IOException {
        scan(edit, R.id.btn_scan_new_serie, serie);
        return fillForm(edit);
    }

    /** Both photos, exists, the usage, distribution and functionality radios, baskets. */
    private File fillForm(EditCabinetActivity edit) throws IOException {
        // Returns the first photo's file, so callers can check that the upload deletes it.
        File photo = takePhoto(edit, R.id.change_picture_button);
        takePhoto(edit, R.id.change_serie_picture_button);
        check(edit, R.id.exista_radio_button);
        check(edit, R.id.vanzare_radio_button);
        check(edit, R.id.traditional_radio_button);
        check(edit, R.id.operational_radio_button);
        type(edit, R.id.cosuri_status_edittext, "2");
        return photo;
    }

    /** Plays the scanner: answers the scan intent with the serie read. */
    private void scan(EditCabinetActivity edit, int buttonId, String serie) {
        // Resetting lets the wait below tell a toast caused by this scan from earlier ones.
        ShadowToast.reset();
        click(edit, buttonId);
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals(BarcodeScanningActivity.class.getName(), intent.getComponent().getClassName());
        // The scan is answered with ZXing's result extra, as the scanner activity would answer.
        shadowOf(edit).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, serie));
        // The scan is done once the target field holds the serie, or once a toast shows it was
        // refused or left unchecked.
        waitFor(() -> serie.equals(text(edit, buttonId == R.id.btn_scan_new_serie ? R.id.serie_noua_edittext : R.id.serie_veche_edittext))
                || ShadowToast.getTextOfLatestToast() != null);
    }

    /** Plays the camera: writes a JPEG where the capture intent asks and answers OK. */
    private File takePhoto(EditCabinetActivity edit, int buttonId) throws IOException {
        click(edit, buttonId);
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        // The Uri's path is written to directly, which assumes the app passes a file-scheme Uri
        // for the photo.
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera's OK result carries no data, because the image is already at the path the app
        // asked for.
        shadowOf(edit).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
        // After a photo the button's label changes to "Schimbare".
        assertEquals("Schimbare", text(edit, buttonId));
        return new File(output.getPath());
    }

    private void confirm(ReportActivity report, EditCabinetActivity edit) {
        click(report, R.id.button_confirm);
        returnResult(report, edit);
    }

    private void check(Activity activity, int id) {
        ((RadioButton) activity.findViewById(id)).setChecked(true);
    }

    private void assertSaveRefused(EditCabinetActivity edit, String warning) {
        // After the reset, a null toast would mean this tap gave no warning.
        ShadowToast.reset();
        click(edit, R.id.button_save);
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
    }

    private static String models(ListView list) {
        StringBuilder models = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are cast to Cabinet, so this only works on lists backed by the cabinets
            // adapter.
            models.append(i == 0 ? "" : ",").append(((Cabinet) list.getAdapter().getItem(i)).getModelString());
        }
        return models.toString();
    }

    private static int nameColor(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        // A fresh row is built for the given position, and the colour is read from its
        // product_name view.
        return ((TextView) view.findViewById(R.id.product_name)).getCurrentTextColor();
    }

    private static long volleyDispatchers() {
        // This counts every live thread in the JVM that is a Volley NetworkDispatcher.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    private static int status(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + Backend.PORT + "/" + path).openConnection();
        // getResponseCode sends the GET and returns the HTTP status, such as 200 when the Backend
        // serves the file.
        return connection.getResponseCode();
    }
}
