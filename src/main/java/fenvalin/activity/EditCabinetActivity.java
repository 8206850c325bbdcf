/*
 * Lets the user create or edit one cabinet record for a client and point of sale passed in by the
 * calling screens, then confirm it through a report screen and send it to the server or keep it
 * offline. onCreate reads the intent extras, finds the views and wires the listeners. Radio groups
 * write their choice into the shared cabinet object at once, while spinners and text fields are
 * copied into it only in goToCabinetConfirmation. A new serie is looked up through
 * getSeriesFromServer for suggestions and through checkSerieOnServer for its serie id and model,
 * and photos are written by the camera app into files named by a timestamp. Request code 1 serves
 * both the camera and the report screen, so onActivityResult tells them apart by the report's
 * confirmation extra and the two image flags, and confirmCabinet ends the flow by returning the
 * cabinet and its list position to the caller.
 */
package fenvalin.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.helper.DefaultsHelper;
import fenvalin.helper.PhotoHelper;
import fenvalin.model.Cabinet;
import fenvalin.model.Client;
import fenvalin.model.Model;
import fenvalin.model.Pos;
import fenvalin.server.BEHandler;

/**
 * The fields are shared between onCreate's listeners, the server callbacks and the save path, so
 * all of them read and write the one cabinet object held here.
 */
public class EditCabinetActivity extends AppCompatActivity {

    // Control for isNewLada (-1 means a new lada)
    Integer cabinetPosition, cabinetOfflinePosition;

    // Controls user interface - new lada
    Button saveBtn, cancelBtn;
    Button changeCabinetImageBtn;
    Button changeSerieImageBtn;
    Button btnScanOldSerie, btnScanNewSerie;
    RadioGroup existaRadioGroup, usageRadioGroup, distributionRadioGroup, fonctionalityRadioGroup;
    /**
     * displayInventoryContent checks these buttons from the cabinet's indexes, and checking one
     * fires its group's listener, which writes the matching index back into the cabinet.
     */
    RadioButton existaRadioBtn, nuexistaRadioBtn, usageRadioBtn1, usageRadioBtn2, distributionRadioBtn1, distributionRadioBtn2,
            fonctionalityRadioBtn1, fonctionalityRadioBtn2, fonctionalityRadioBtn3, fonctionalityRadioBtn4;
    ImageView cabinetImageView, serieImageView;
    EditText basketsNumberEt, observatiiEt, serieVecheEt, serieNouaEt;
    ListView listView;
    TextView responsibleTv, observatiiTv, titleLadaTv, serieVecheTv;
    Spinner spinnerModels, spinnerStatusEstetic, spinnerStatusGeamuri, spinnerStatusCapac;

    /**
     * The activity itself, used as the context for the adapters and the alert dialog builder.
     */
    Context mContext = EditCabinetActivity.this;
    /**
     * Replaced in onCreate by the cached list. The spinner's names are built in the same order, so
     * a spinner position is also an index into this list, which goToCabinetConfirmation and
     * updateModelOnSpinner depend on.
     */
    ArrayList<Model> models = new ArrayList<>();
    /**
     * Set just before the camera is launched and cleared after any result with request code 1;
     * onActivityResult checks isChangingCabinetImage first, so only one image is updated per
     * result.
     */
    boolean isChangingSerieImage = false;
    boolean isChangingCabinetImage = false;

    // Delegate and helpers
    ArrayList<String> barCodesArray = new ArrayList<>();
    /**
     * Created at the end of onCreate and not cancelable, so the user cannot dismiss it during the
     * upload in confirmCabinet; both upload callbacks dismiss it.
     */
    ProgressDialog progress;
    /**
     * Each is the capture time in whole seconds minus one, as text, and names the file <external
     * storage>/<name>.jpg that the camera writes to; it moves into the cabinet only after the
     * picture loads.
     */
    String temporaryCabinetImageName, temporarySerieImageName;
    /**
     * The serie last picked from the list; the new-serie watcher skips the search when the field's
     * text equals it, so filling the field from a pick does not start a fresh search.
     */
    String selectedBarCode = "";
    /**
     * Client and point of sale come from the calling screens and are only read, by clientInfo,
     * posInfo and the pos id copied into the cabinet on save.
     */
    Client client;
    Pos pos;
    /**
     * Either the cabinet passed in for editing or a fresh one made in onCreate; listeners and
     * server callbacks change this one instance, and it is the object returned to the caller.
     */
    Cabinet cabinet;

    // Scanner
    private Boolean scanOldSerie = false;
    /**
     * Registered at field initialisation, before the activity starts, as registerForActivityResult
     * requires. scanOldSerie, set by scan() just before launch, routes the result: an old serie
     * goes straight into its field without any check, while a new serie is sent to
     * checkSerieOnServer, which fills the field only on server success or when offline. Null
     * contents mean the scanner returned no code, such as after a cancel.
     */
    ActivityResultLauncher<ScanOptions> barLauncher = registerForActivityResult(new ScanContract(), result -> {
        if(result.getContents() != null) {
            String serie = result.getContents();
            if (scanOldSerie) {
                serieVecheEt.setText(serie);
            } else {
                checkSerieOnServer(serie);
            }
        } else {
            Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT).show();
        }
    });

    /**
     * Order matters: the extras and the cabinet are set up before any view, because listeners and
     * spinner defaults read the cabinet, and displayInventoryContent runs last since it needs
     * every view found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cabinet);

        // Force Portrat Orientation if android API < 26
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar actionBar = getSupportActionBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A permit-all thread policy turns off StrictMode's checks for disk and network work on
        // this main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Intent intent = getIntent();
        // Serializable extras whose keys belong to the screens that open this one.
        client = (Client) intent.getSerializableExtra(ClientsActivity.kSelectedClient);
        pos = (Pos) intent.getSerializableExtra(PosesActivity.kSelectedPos);

        cabinet = (Cabinet) getIntent().getSerializableExtra(CabinetsActivity.kSelectedCabinet);
        // A missing extra yields -1 for both positions, which isNewLada reads as a new cabinet.
        cabinetPosition = getIntent().getIntExtra(CabinetsActivity.kCabinetListPosition, -1);
        cabinetOfflinePosition = getIntent().getIntExtra(CabinetsActivity.kCabinetOfflinePosition, -1);
        // Taken once here; later code calls isNewLada() again and gets the same answer, since
        // cabinetPosition is never reassigned.
        Boolean isNewLada = isNewLada();

        if (!isNewLada) {
            actionBar.setTitle(R.string.title_edit_cabinet);
        } else {
            // A new cabinet starts with id 0, the same id getSeriesFromServer sends for a new
            // cabinet.
            cabinet = new Cabinet();
            cabinet.setId(0);
            actionBar.setTitle(R.string.title_add_cabinet);
        }

        // Save lada geo location.
        if (InventoryApplication.getInstance().lastLocation != null) {
            // When the application holds a last known location, it overwrites the cabinet's
            // coordinates, for an edited cabinet as well; both are stored as decimal strings.
            cabinet.setLatitude(Double.toString(InventoryApplication.getInstance().lastLocation.getLatitude()));
            cabinet.setLongitude(Double.toString(InventoryApplication.getInstance().lastLocation.getLongitude()));
        }

        // Fetch & display inventory information
        titleLadaTv = findViewById(R.id.title_lada_tv);
        // The placeholder title stays for a new cabinet; displayInventoryContent replaces it with
        // the model name when editing.
        titleLadaTv.setText(getResources().getString(R.string.name_new_cabinet));

        cabinetImageView = findViewById(R.id.image_product);
        // A local file under the image name wins over the server copy; PhotoActivity gets either a
        // file URI under "imageUri" or a URL under "imageUrl". The URL is photosUrl + folder id +
        // "/" + cabinet id + "/" + name + ".jpg", so folder 7, id 42 and name "abc" give photosUrl
        // followed by "7/42/abc.jpg".
        cabinetImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Show picture in full screen
                Intent photoIntent = new Intent(EditCabinetActivity.this, PhotoActivity.class);

                File photoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getCabinetImageName() + ".jpg");

                if(photoFile.exists()) {
                    Uri imageURI = Uri.fromFile(photoFile);
                    photoIntent.putExtra("imageUri", imageURI);
                } else {
                    String photoURLString = BEHandler.getInstance().photosUrl + cabinet.getIdFolder() + "/" + cabinet.getId() + "/" + cabinet.getCabinetImageName() + ".jpg";
                    photoIntent.putExtra("imageUrl", photoURLString);
                }

                startActivity(photoIntent);
            }
        });

        serieImageView = findViewById(R.id.image_serie_product);
        // Same lookup as the cabinet image, using the serie image name.
        serieImageView.setOnClickListener(view -> {

            // Show picture in full screen
            Intent photoIntent = new Intent(EditCabinetActivity.this, PhotoActivity.class);

            File photoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getSerieImageName() + ".jpg");

            if(photoFile.exists()) {
                Uri imageURI = Uri.fromFile(photoFile);
                photoIntent.putExtra("imageUri", imageURI);
            } else {
                String photoURLString = BEHandler.getInstance().photosUrl + cabinet.getIdFolder() + "/" + cabinet.getId() + "/" + cabinet.getSerieImageName() + ".jpg";
                photoIntent.putExtra("imageUrl", photoURLString);
            }

            startActivity(photoIntent);
        });

        changeCabinetImageBtn = findViewById(R.id.change_picture_button);
        // Both camera and storage permission must already be granted; otherwise both are requested
        // with code 232 and nothing else happens, so the camera starts only when the user taps
        // again after granting.
        changeCabinetImageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (ContextCompat.checkSelfPermission(EditCabinetActivity.this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(EditCabinetActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {

                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    // Whole seconds minus one: at 1,234,567,890 ms this gives 1,234,566, so the
                    // picture goes to 1234566.jpg.
                    Long ts = (System.currentTimeMillis() / 1000) - 1;
                    temporaryCabinetImageName = ts.toString();

                    // Set before launch so onActivityResult knows which image the returning result
                    // belongs to.
                    isChangingCabinetImage = true;

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // With EXTRA_OUTPUT the camera writes the full picture to this file, and
                    // onActivityResult loads it from there by name rather than from the result
                    // intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                            .getExternalStorageDirectory().getAbsolutePath() + "/" + temporaryCabinetImageName + ".jpg")));

                    // Request code 1 is also used for the report screen; onActivityResult
                    // separates the two by the report's confirmation extra.
                    startActivityForResult(intent, 1);
                } else {
                    ActivityCompat.requestPermissions(EditCabinetActivity.this, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 232);
                }

            }

        });

        changeSerieImageBtn = findViewById(R.id.change_serie_picture_button);
        // Mirrors the cabinet-image button but fills temporarySerieImageName and
        // isChangingSerieImage.
        changeSerieImageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (ContextCompat.checkSelfPermission(EditCabinetActivity.this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(EditCabinetActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {

                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    Long ts = (System.currentTimeMillis() / 1000) - 1;
                    temporarySerieImageName = ts.toString();

                    isChangingSerieImage = true;

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                            .getExternalStorageDirectory().getAbsolutePath() + "/" + temporarySerieImageName + ".jpg")));

                    startActivityForResult(intent, 1);
                } else {
                    ActivityCompat.requestPermissions(EditCabinetActivity.this, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 232);
                }

            }

        });

        // Observation responsible.
        responsibleTv = findViewById(R.id.responsabil_textview);
        // The responsible name comes from stored defaults and is shown with an editable buffer;
        // goToCabinetConfirmation copies whatever the view holds into the cabinet.
        responsibleTv.setText(DefaultsHelper.getResponsabil(), TextView.BufferType.EDITABLE);

        // Observation notes.
        observatiiEt = findViewById(R.id.observatii_edittext);
        observatiiTv = findViewById(R.id.observatii_textview);
        // cabinet_notes takes one integer format argument, the note length, which starts at 0.
        String totalNotes = String.format(getResources().getString(R.string.cabinet_notes), 0);
        observatiiTv.setText(totalNotes);

        observatiiEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, programmatic ones included, so the setText in
                // displayInventoryContent also refreshes the count.
                String totalNotes = String.format(getResources().getString(R.string.cabinet_notes), s.length());
                observatiiTv.setText(totalNotes);
            }
        });

        // Save button.
        saveBtn = findViewById(R.id.button_save);
        // Starts validation; the cabinet is sent only after the report screen confirms.
        saveBtn.setOnClickListener(view -> goToCabinetConfirmation());


        // Cancel button.
        cancelBtn = findViewById(R.id.button_cancel);
        // Finishing without setResult gives the caller RESULT_CANCELED, so nothing changed on this
        // screen is returned.
        cancelBtn.setOnClickListener(view -> finish());

        // Defaults for cabinet usage.
        usageRadioGroup = findViewById(R.id.radio_group_utilizare);
        usageRadioBtn2 = findViewById(R.id.cumparare_radio_button);
        usageRadioBtn1 = findViewById(R.id.vanzare_radio_button);

        // Writes the index the moment a button is checked: vanzare_radio_button maps to 0 and
        // cumparare_radio_button to 1, matching usageRadioBtn1 and usageRadioBtn2 in
        // displayInventoryContent.
        usageRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.cumparare_radio_button:
                    cabinet.setUsageForIndex(1);
                    break;

                case R.id.vanzare_radio_button:
                    cabinet.setUsageForIndex(0);
                    break;
            }
        });

        // Defaults for cabinet distribution.
        distributionRadioGroup = findViewById(R.id.radio_group_segment_distributie);
        distributionRadioBtn1 = findViewById(R.id.traditional_radio_button);
        distributionRadioBtn2 = findViewById(R.id.scooping_radio_button);

        // traditional_radio_button maps to 0 and scooping_radio_button to 1, as
        // distributionRadioBtn1 and distributionRadioBtn2 do when a cabinet is displayed.
        distributionRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.scooping_radio_button:
                    cabinet.setDistributionForIndex(1);
                    break;

                case R.id.traditional_radio_button:
                    cabinet.setDistributionForIndex(0);
                    break;
            }
        });

        // Defaults for cabinet functionality.
        fonctionalityRadioGroup = findViewById(R.id.radio_group_functionalitate);
        fonctionalityRadioBtn1 = findViewById(R.id.operational_radio_button);
        fonctionalityRadioBtn2 = findViewById(R.id.nonoperational_radio_button);
        fonctionalityRadioBtn3 = findViewById(R.id.service_radio_button);
        fonctionalityRadioBtn4 = findViewById(R.id.casare_radio_button);

        // The buttons map to 0 to 3 in the order of fonctionalityRadioBtn1 to
        // fonctionalityRadioBtn4; goToCabinetConfirmation treats -1 as no choice made.
        fonctionalityRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.operational_radio_button:
                    cabinet.setFonctionalityForIndex(0);
                    break;

                case R.id.nonoperational_radio_button:
                    cabinet.setFonctionalityForIndex(1);
                    break;

                case R.id.service_radio_button:
                    cabinet.setFonctionalityForIndex(2);
                    break;

                case R.id.casare_radio_button:
                    cabinet.setFonctionalityForIndex(3);
                    break;
            }
        });

        // Defaults for cabinet aesthetic status.
        spinnerStatusEstetic = findViewById(R.id.spinner_status_estetic);
        // The list order defines the stored index: the selected position is saved through
        // setAestheticStatusForIndex, and the cabinet's index preselects an item unless it is -1.
        ArrayList<String> optionsListA = new ArrayList<>();
        optionsListA.add(getResources().getString(R.string.cabinet_aesthetic_type1));
        optionsListA.add(getResources().getString(R.string.cabinet_aesthetic_type2));
        optionsListA.add(getResources().getString(R.string.cabinet_aesthetic_type3));
        optionsListA.add(getResources().getString(R.string.cabinet_aesthetic_type4));
        setSpinnerContent(optionsListA, spinnerStatusEstetic, cabinet.getAestheticStatusIndex());

        // Defaults for cabinet windows status.
        spinnerStatusGeamuri = findViewById(R.id.spinner_status_geamuri);
        // Three options; position 0 to 2 is stored as the windows status index.
        ArrayList<String> optionsListG = new ArrayList<>();
        optionsListG.add(getResources().getString(R.string.cabinet_windows_type1));
        optionsListG.add(getResources().getString(R.string.cabinet_windows_type2));
        optionsListG.add(getResources().getString(R.string.cabinet_windows_type3));
        setSpinnerContent(optionsListG, spinnerStatusGeamuri, cabinet.getWindowsStatusIndex());

        // Defaults for cabinet cover status.
        spinnerStatusCapac = findViewById(R.id.spinner_status_capac);
        // Two options, stored by position 0 or 1 as the cover status index.
        ArrayList<String> optionsListC = new ArrayList<>();
        optionsListC.add(getResources().getString(R.string.cabinet_topover_type_not_exists));
        optionsListC.add(getResources().getString(R.string.cabinet_topover_type_exists));
        setSpinnerContent(optionsListC, spinnerStatusCapac, cabinet.getCoverStatusIndex());

        // Holds the existence controls so a resource flag can hide them together.
        LinearLayout layoutPrezentaLada = findViewById(R.id.layout_prezenta_lada);

        // Defaults for cabinet existence.
        existaRadioGroup = findViewById(R.id.radio_group_exista);
        existaRadioBtn = findViewById(R.id.exista_radio_button);
        nuexistaRadioBtn = findViewById(R.id.nuexista_radio_button);
        // These checks run before the listener below is attached, so they never open the
        // confirmation dialog. With the option hidden every cabinet is marked as existing; with it
        // shown, a new cabinet gets no button checked here.
        if (getResources().getBoolean(R.bool.hide_cabinet_existence_option)) {
            layoutPrezentaLada.setVisibility(View.GONE);
            existaRadioBtn.setChecked(true);
        } else {
            if (!isNewLada) {
                existaRadioBtn.setChecked(!cabinet.getNotExists());
                nuexistaRadioBtn.setChecked(cabinet.getNotExists());
            }
        }

        existaRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                // Only a switch to nuexista_radio_button reacts; choosing exista_radio_button
                // needs no confirmation.
                boolean isChecked = checkedId == R.id.nuexista_radio_button;
                if (isChecked) {
                    // The "ignore" tag marks programmatic changes that must not open the dialog
                    if (existaRadioBtn.getTag() == null || !existaRadioBtn.getTag().equals("ignore")) {
                        // On Lollipop and later the dialog gets the Material alert theme.
                        AlertDialog.Builder builder
                                = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                ? new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert)
                                : new AlertDialog.Builder(mContext);
                        builder.setTitle(getResources().getString(R.string.cabinet_not_exists_confirmation)).setMessage("")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Marking a cabinet as missing needs GPS on; when it is
                                        // off the settings dialog opens and this returns before
                                        // cabinet.setNotExists, so the cabinet's flag stays as it
                                        // was.
                                        Boolean location_enabled = statusCheck();
                                        if (!location_enabled) {
                                            return;
                                        }

                                        existaRadioBtn.setChecked(false);
                                        nuexistaRadioBtn.setChecked(true);

                                        // Written directly, since the report reads the flag from
                                        // the cabinet rather than from the views.
                                        cabinet.setNotExists(true);

                                        // An existing cabinet goes straight to the report with
                                        // request code 1, without the form checks of
                                        // goToCabinetConfirmation; the report text then uses only
                                        // the model, old serie and responsible person as stored in
                                        // the cabinet. A new cabinet keeps only the flag and stays
                                        // on the form.
                                        if (!isNewLada()) {
                                            Intent reportIntent = new Intent(EditCabinetActivity.this, ReportActivity.class);
                                            reportIntent.putExtra(ReportActivity.kClientInfo, clientInfo());
                                            reportIntent.putExtra(ReportActivity.kPosInfo, posInfo());
                                            reportIntent.putExtra(ReportActivity.kCabinetInfo, cabinetInfo());
                                            reportIntent.putExtra(ReportActivity.kCabinetNotExist, nuexistaRadioBtn.isChecked());
                                            startActivityForResult(reportIntent, 1);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    // Declining restores the existing state; the cabinet's flag
                                    // was not changed, so nothing else needs undoing.
                                    public void onClick(DialogInterface dialog, int which) {
                                        existaRadioBtn.setChecked(true);
                                        nuexistaRadioBtn.setChecked(false);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
            }
        });

        // Observation baskets number.
        basketsNumberEt = findViewById(R.id.cosuri_status_edittext);

        // Bar codes list view.
        listView = findViewById(R.id.barcode_listview);

        serieVecheTv = findViewById(R.id.serie_veche_textview);
        serieVecheEt = findViewById(R.id.serie_veche_edittext);
        serieNouaEt = findViewById(R.id.serie_noua_edittext);
        // Drives the suggestion list for the new serie.
        serieNouaEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {

                // Searches only while this field has focus, so text set by code while focus is
                // elsewhere, such as from a scan or displayInventoryContent, does not reach the
                // server. Otherwise each typed character sends one request.
                if (getCurrentFocus() == serieNouaEt) {

                    // Skips the search right after a list pick, whose setText would otherwise
                    // bring back the list it just hid.
                    if (editable.toString().equals(selectedBarCode)) {
                        return;
                    }

                    // An emptied field sends nothing and leaves the last list as it is.
                    if (!editable.toString().equals("")) {
                        getSeriesFromServer(editable.toString());
                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        btnScanOldSerie = findViewById(R.id.btn_scan_old_serie);
        btnScanOldSerie.setOnClickListener(view -> scan(true));
        // The old-serie scan button is shown only when a resource flag allows it; typing the old
        // serie works either way.
        if (!getResources().getBoolean(R.bool.is_old_serie_scanable)) {
            btnScanOldSerie.setVisibility(View.GONE);
        }

        // New series go through checkSerieOnServer after scanning.
        btnScanNewSerie = findViewById(R.id.btn_scan_new_serie);
        btnScanNewSerie.setOnClickListener(view -> scan(false));

        // Defaults for models.
        spinnerModels = findViewById(R.id.spinner_models);
        // Names are taken in list order so that spinner position i shows models.get(i).
        models = DefaultsHelper.getCachedModels();

        ArrayList<String> modelNames = new ArrayList<>();
        for (int i = 0; i < models.size(); i++) {
            modelNames.add(models.get(i).getName());
        }

        ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(mContext, R.layout.models_item_list, modelNames);
        spinnerModels.setAdapter(modelAdapter);

        // If model is not selectable.
        boolean isModelSelectable = getResources().getBoolean(R.bool.is_model_selectable);
        // A disabled spinner can still be moved by updateModelOnSpinner after a server check,
        // which is then the only way the model changes.
        if (!isModelSelectable) {
            spinnerModels.setEnabled(false);
        }

        // A null or empty image name shows the add label, any other name the change label.
        String uiButtonTitle = cabinet.getCabinetImageName() == null || cabinet.getCabinetImageName().isEmpty() ? getResources().getString(R.string.button_add_image) : getResources().getString(R.string.button_change_image);
        changeCabinetImageBtn.setText(uiButtonTitle);

        uiButtonTitle = cabinet.getSerieImageName() == null || cabinet.getSerieImageName().isEmpty() ? getResources().getString(R.string.button_add_image) : getResources().getString(R.string.button_change_image);
        changeSerieImageBtn.setText(uiButtonTitle);

        // Only confirmCabinet shows it.
        progress = new ProgressDialog(this);
        progress.setTitle(R.string.please_wait);
        progress.setCancelable(false);

        // Only an edited cabinet fills the views from its stored data.
        if (!isNewLada) {
            displayInventoryContent();
        }
    }

    // Helpers
    public Boolean isNewLada() {
        // Unboxes the Integer and compares it with -1, the default onCreate uses for a missing
        // extra.
        return cabinetPosition == -1;
    }

    /**
     * Fills every view from the cabinet for editing. For each image, a file under the image name
     * on external storage is used first; otherwise Picasso loads the server copy from the same URL
     * form the click handlers build.
     */
    public void displayInventoryContent() {

        File photoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getCabinetImageName() + ".jpg");

        if(photoFile.exists()) {

            Uri imageURI = Uri.fromFile(photoFile);
            try {

                Bitmap bmp = MediaStore.Images.Media.getBitmap(
                        InventoryApplication.getInstance().getContentResolver(), imageURI);

                // Local pictures are scaled to 800 pixels wide, keeping the aspect ratio with
                // integer division: a 3000 x 4000 picture gives 800 x 1066.
                int finalBitmapWidth = 800;
                int finalBitmapHeight = (finalBitmapWidth * bmp.getHeight()) / bmp.getWidth();

                Bitmap drawnBitmap = Bitmap.createScaledBitmap(bmp, finalBitmapWidth, finalBitmapHeight, true);
                // Clearing first drops the previous drawable before the new bitmap is set.
                cabinetImageView.setImageDrawable(null);
                cabinetImageView.setImageBitmap(drawnBitmap);

            } catch (IOException e) {
                // An unreadable file leaves the view as it was and only logs the exception.
                e.printStackTrace();
            }

        } else {

            String imageURLString = BEHandler.getInstance().photosUrl + cabinet.getIdFolder() + "/" + cabinet.getId() + "/" + cabinet.getCabinetImageName() + ".jpg";
            // Picasso loads in the background and sets the image when done; the mandatory-picture
            // check in goToCabinetConfirmation looks only at whether a drawable is set.
            Picasso.get().load(imageURLString).into(cabinetImageView);
            cabinetImageView.setVisibility(View.VISIBLE);
        }

        // The serie image follows the same local-then-server path.
        File photoFile2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getSerieImageName() + ".jpg");

        if(photoFile2.exists()) {

            Uri imageURI = Uri.fromFile(photoFile2);
            try {

                Bitmap bmp = MediaStore.Images.Media.getBitmap(
                        InventoryApplication.getInstance().getContentResolver(), imageURI);

                int finalBitmapWidth = 800;
                int finalBitmapHeight = (finalBitmapWidth * bmp.getHeight()) / bmp.getWidth();

                Bitmap drawnBitmap = Bitmap.createScaledBitmap(bmp, finalBitmapWidth, finalBitmapHeight, true);
                serieImageView.setImageDrawable(null);
                serieImageView.setImageBitmap(drawnBitmap);


            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {

            String imageURLString = BEHandler.getInstance().photosUrl + cabinet.getIdFolder() + "/" + cabinet.getId() + "/" + cabinet.getSerieImageName() + ".jpg";
            Picasso.get().load(imageURLString).into(serieImageView);
            serieImageView.setVisibility(View.VISIBLE);
        }

        // The title becomes the stored model name.
        titleLadaTv.setText(cabinet.getModelString());

        // This setText fires the notes watcher, and the count is then set again below from the
        // cabinet's own text.
        observatiiEt.setText(cabinet.getObservatii(), TextView.BufferType.EDITABLE);

        serieVecheEt.setText(cabinet.getSerieVeche(), TextView.BufferType.EDITABLE);

        responsibleTv.setText(DefaultsHelper.getResponsabil(), TextView.BufferType.EDITABLE);

        basketsNumberEt.setText(cabinet.getBasketsNumber(), TextView.BufferType.EDITABLE);

        observatiiTv.setText(String.format(getResources().getString(R.string.cabinet_notes), cabinet.getObservatii().length()));

        // A serie id of 0 means no new serie is linked, so the field is emptied; otherwise the
        // stored serie text is shown. Focus is not on the field here, so the watcher sends no
        // search.
        if (cabinet.getSerieNouaID() == 0) {
            serieNouaEt.setText("", TextView.BufferType.EDITABLE);
        } else {
            serieNouaEt.setText(cabinet.getSerieNouaString(), TextView.BufferType.EDITABLE);
        }

        // Selects the spinner row whose model id matches the cabinet's.
        updateModelOnSpinner();

        // Any usage index other than 0, -1 included, checks the second button, whose listener then
        // writes 1 back into the cabinet.
        if (cabinet.getUsageIndex() == 0) {
            usageRadioBtn1.setChecked(true);
        } else {
            usageRadioBtn2.setChecked(true);
        }

        // Same for distribution: any index but 0 ends as 1.
        if (cabinet.getDistributionIndex() == 0) {
            distributionRadioBtn1.setChecked(true);
        } else {
            distributionRadioBtn2.setChecked(true);
        }

        // Indexes 0 to 2 pick their own button; any other value, -1 included, checks the fourth,
        // which stores 3.
        if (cabinet.getFonctionalityIndex() == 0) {
            fonctionalityRadioBtn1.setChecked(true);
        } else if (cabinet.getFonctionalityIndex() == 1) {
            fonctionalityRadioBtn2.setChecked(true);
        } else if (cabinet.getFonctionalityIndex() == 2) {
            fonctionalityRadioBtn3.setChecked(true);
        } else {
            fonctionalityRadioBtn4.setChecked(true);
        }

        // The "ignore" tag is set only while the existence buttons are checked, so a cabinet
        // stored as missing does not reopen the dialog; it is cleared so that later user taps do.
        existaRadioBtn.setTag("ignore");
        existaRadioBtn.setChecked(!cabinet.getNotExists());
        nuexistaRadioBtn.setChecked(cabinet.getNotExists());
        existaRadioBtn.setTag(null);
    }

    /**
     * Binds the options and preselects defaultIndex; -1 keeps the adapter's first item selected.
     */
    public void setSpinnerContent(ArrayList<String> optionsList, Spinner currentSpinner, int defaultIndex) {
        ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(mContext, R.layout.status_item_list, optionsList);
        currentSpinner.setAdapter(optionsAdapter);

        if (defaultIndex == -1) {
            return;
        }

        currentSpinner.setSelection(defaultIndex);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Methods for barcode & scanner
    public void getSeriesFromServer(String serie) {

        // Without network it shows a toast and returns before clearing, so the previous
        // suggestions stay.
        if (!BEHandler.getInstance().isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        // Cleared before sending, so the list never mixes two searches.
        barCodesArray.clear();

        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();

        // A new cabinet is sent with id 0.
        Integer cabinetID;
        if (isNewLada()) {
            cabinetID = 0;
        } else {
            cabinetID = cabinet.getId();
        }
        queue.add(BEHandler.getInstance().searchBarCodeOnServer(cabinetID, serie, response -> {

            // A null response is ignored and leaves the list unchanged.
            if (response == null) {
                return;
            }

            try {

                // The response is turned to text and parsed as a JSON object; a non-empty "error"
                // wins, otherwise a "data" array lists the candidate series.
                JSONObject respObj = new JSONObject(String.valueOf(response));

                String error = respObj.optString("error");

                // optString returns "" for a missing key, so only a non-empty error message
                // counts.
                if (!error.isEmpty()) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    barCodesArray.clear();
                    displaySearchResults(barCodesArray);
                    return;
                }

                JSONArray dataArray = respObj.optJSONArray("data");
                // No data array hides the list.
                if (dataArray == null) {

                    barCodesArray.clear();
                    displaySearchResults(barCodesArray);

                } else {

                    // Every element is added as text; optString turns a missing or null entry into
                    // "". The list is cleared first, so an earlier search's answer is not kept.
                    barCodesArray.clear();
                    for (int i = 0; i < dataArray.length(); i++) {
                        barCodesArray.add(dataArray.optString(i));
                    }

                    displaySearchResults(barCodesArray);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
            // Network failures only show a toast; the list keeps its last content.
            Toast.makeText(getApplicationContext(), "Local error: " + error, Toast.LENGTH_SHORT).show();
        }));
    }

    /**
     * Checks a serie on the server and, on success, links it to the cabinet with its id and model.
     * Both scans and list picks end here.
     */
    public void checkSerieOnServer(String scannedText) {

        // Offline, the text is accepted as is into the field and the cabinet's serie string, while
        // the serie id and model stay untouched.
        if (!BEHandler.getInstance().isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "No internet, the serie will be checked later", Toast.LENGTH_SHORT).show();

            serieNouaEt.setText(scannedText);
            cabinet.setSerieNouaString(scannedText);

            return;
        }

        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();

        queue.add(BEHandler.getInstance().checkBarCodeOnServer(scannedText, new Response.Listener() {

            @Override
            public void onResponse(Object response) {

                if (response == null) {
                    return;
                }

                try {

                    JSONObject respObj = new JSONObject(String.valueOf(response));

                    String error = respObj.optString("error");

                    // On a server error the field and the cabinet stay unchanged.
                    if (!error.isEmpty()) {
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Only a non-empty "success" message applies the result; a response with
                    // neither key changes nothing.
                    String successMessage = respObj.optString("success");
                    if (!successMessage.isEmpty()) {

                        // When this runs after a list pick the field has focus, but the text
                        // equals selectedBarCode, so the watcher does not search again.
                        serieNouaEt.setText(scannedText);

                        // The stored serie string comes from the server, not from the scanned
                        // text, so the two can differ.
                        String serieNoua = respObj.optString("serieNouaString");
                        cabinet.setSerieNouaString(serieNoua);

                        // optInt returns 0 for a missing key, which displayInventoryContent reads
                        // as no serie linked.
                        int serieNouaID = respObj.optInt("serieNouaID");
                        cabinet.setSerieNouaID(serieNouaID);

                        // A model in the answer updates the cabinet's model id and name and moves
                        // the spinner to it.
                        JSONObject modelJSON = respObj.optJSONObject("model");
                        if (modelJSON != null) {
                            Model model = new Model(modelJSON);
                            cabinet.setModelID(model.getId());
                            cabinet.setModelString(model.getName());
                            updateModelOnSpinner();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Toast.makeText(getApplicationContext(), "Local error: " + error, Toast.LENGTH_SHORT).show();
            }

        }));
    }

    /**
     * Records which serie field the next scan result is for, then opens the custom capture screen
     * with the beep off and the orientation locked.
     */
    public void scan(Boolean old_scan) {
        // Scanning activity.
        scanOldSerie = old_scan;
        ScanOptions options = new ScanOptions();
        options.setBeepEnabled(false);
        options.setOrientationLocked(true);
        options.setCaptureActivity(BarcodeScanningActivity.class);
        barLauncher.launch(options);
    }

    /**
     * Shows the given suggestions under the new-serie field, or hides the list when there are
     * none. Every caller passes the barCodesArray field, so the adapter and the click handler read
     * the same list.
     */
    public void displaySearchResults(ArrayList<String> barCodesArray) {

        if (barCodesArray.size() == 0) {
            listView.setVisibility(View.GONE);
            return;
        }

        listView.setVisibility(View.VISIBLE);

        // A new adapter is made for each search result, wrapping the list instance itself.
        ArrayAdapter<String> searchAdapter = new ArrayAdapter<String>(this, R.layout.series_item_list, barCodesArray);
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pick is remembered first so that the watcher skips the setText below.
                selectedBarCode = barCodesArray.get(position);
                serieNouaEt.setText(selectedBarCode);
                listView.setVisibility(View.GONE);
                // The picked serie is checked on the server as a scanned one is, which gives the
                // cabinet its serie id and model.
                checkSerieOnServer(selectedBarCode);
            }
        });

        // The list sits inside a scrolling parent; stopping the parent from intercepting between
        // down and up lets the list scroll itself, and returning true after passing the event on
        // keeps it from going further.
        listView.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    // Allow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            // Handle ListView touch events.
            v.onTouchEvent(event);
            return true;
        });

        listView.setAdapter(searchAdapter);
    }

    /**
     * Selects the first model whose id equals the cabinet's; with no match the selection is left
     * as it is.
     */
    public void updateModelOnSpinner() {
        for (int i = 0; i < models.size(); i++) {
            Model currentModel = models.get(i);
            if (currentModel.getId() == cabinet.getModelID()) {
                spinnerModels.setSelection(i);
                break;
            }
        }
    }

    /**
     * Checks the form in a fixed order, stopping at the first failing rule with a toast: model,
     * pictures, serie, existence, the fields an existing cabinet needs, then GPS. Only then are
     * the fields copied into the cabinet and the report opened.
     */
    public void goToCabinetConfirmation() {

        // An empty model name counts as no model chosen.
        if (spinnerModels.getSelectedItem().toString().equals("")) {
            Toast.makeText(this, getResources().getString(R.string.warning_cabinet_type), Toast.LENGTH_LONG).show();
            return;
        }

        if (getResources().getBoolean(R.bool.mandatory_pictures)) {
            // When pictures are mandatory, both views must have a drawable, whether from the
            // camera, a local file or a finished Picasso load.
            if ((cabinetImageView.getDrawable() == null) || (serieImageView.getDrawable() == null)) {
                Toast.makeText(this, getResources().getString(R.string.warning_pictures), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // && binds tighter than ||, so the serie is required when neither existence button is
        // checked or when exista is checked; with neither checked, the user sees the serie
        // warnings before the existence warning.
        if (!existaRadioBtn.isChecked() && !nuexistaRadioBtn.isChecked() || existaRadioBtn.isChecked()) {
            if (serieNouaEt.getText().toString().equals("")) {
                Toast.makeText(this, getResources().getString(R.string.warning_serie_unilever), Toast.LENGTH_LONG).show();
                return;
            }
            // Exactly 8 characters: "1234567" fails here, "12345678" passes.
            if (serieNouaEt.getText().length() != 8) {
                Toast.makeText(this, getResources().getString(R.string.warning_serie_unilever_chars_nb), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Reached only with a valid serie or with nuexista checked.
        if (!existaRadioBtn.isChecked() && !nuexistaRadioBtn.isChecked()) {
            Toast.makeText(this, getResources().getString(R.string.warning_cabinet_exists), Toast.LENGTH_LONG).show();
            return;
        }

        // A missing cabinet skips the usage, distribution, functionality and basket checks; -1
        // marks a choice never made.
        if (existaRadioBtn.isChecked()) {

            if (cabinet.getUsageIndex() == -1) {
                Toast.makeText(this, getResources().getString(R.string.warning_cabinet_usage), Toast.LENGTH_LONG).show();
                return;
            } else if (cabinet.getDistributionIndex() == -1) {
                Toast.makeText(this, getResources().getString(R.string.warning_cabinet_distribution), Toast.LENGTH_LONG).show();
                return;
            } else if (cabinet.getFonctionalityIndex() == -1) {
                Toast.makeText(this, getResources().getString(R.string.warning_cabinet_fonctionality), Toast.LENGTH_LONG).show();
                return;
            }

            if (basketsNumberEt.getText().toString().equals("")) {
                Toast.makeText(this, getResources().getString(R.string.warning_cabinet_baskets), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // GPS must be on; when it is off the settings dialog opens and the save stops here, so the
        // user taps save again.
        Boolean location_enabled = statusCheck();
        if (!location_enabled) {
            return;
        }

        cabinet.setPosID(pos.getId());
        cabinet.setModelString(spinnerModels.getSelectedItem().toString());
        // ArrayAdapter uses the position as item id, so this is the position in models, which
        // holds the same order as the spinner names.
        cabinet.setModelID(models.get((int) spinnerModels.getSelectedItemId()).getId());
        cabinet.setSerieVeche(serieVecheEt.getText().toString());
        cabinet.setResponsabilScanare(responsibleTv.getText().toString());
        // Spinner positions are stored as indexes, in the order the option lists were built in
        // onCreate.
        cabinet.setAestheticStatusForIndex(spinnerStatusEstetic.getSelectedItemPosition());
        cabinet.setWindowsStatusForIndex(spinnerStatusGeamuri.getSelectedItemPosition());
        cabinet.setCoverStatusForIndex(spinnerStatusCapac.getSelectedItemPosition());
        cabinet.setBasketsNumber(basketsNumberEt.getText().toString());
        cabinet.setObservatii(observatiiEt.getText().toString());
        // Set from the button so the report and the upload agree with what the user sees.
        cabinet.setNotExists(nuexistaRadioBtn.isChecked());


        // The report returns through onActivityResult with request code 1, and confirmCabinet runs
        // only if it carries the confirmation extra.
        Intent reportIntent = new Intent(this, ReportActivity.class);
        reportIntent.putExtra(ReportActivity.kClientInfo, clientInfo());
        reportIntent.putExtra(ReportActivity.kPosInfo, posInfo());
        reportIntent.putExtra(ReportActivity.kCabinetInfo, cabinetInfo());
        reportIntent.putExtra(ReportActivity.kCabinetNotExist, nuexistaRadioBtn.isChecked());
        startActivityForResult(reportIntent, 1);
    }

    /**
     * Builds one display text for the report: headline and name, " - address" and ", locality"
     * when present, then the district, and the registry and tax numbers on new lines when present.
     * A name "Alfa" with empty address and locality "Beta" begins "<client headline> Alfa, Beta,
     * <region label> <district>".
     */
    public String clientInfo() {

        String clientDisplayString = getResources().getString(R.string.client_headline) + " " + client.getName();

        if (!client.getAdresa().isEmpty()) {
            clientDisplayString += " - " + client.getAdresa();
        }

        if (!client.getLocalitate().isEmpty()) {
            clientDisplayString += ", " + client.getLocalitate();
        }

        // The district is taken from stored defaults as an index into the full districts array and
        // is always added.
        String[] allDistricts = getResources().getStringArray(R.array.districtsFull);
        int districtIndex = DefaultsHelper.getDistrictIndex();
        String districtString = allDistricts[districtIndex];
        clientDisplayString += ", " + getResources().getString(R.string.entity_region) + " " + districtString;

        if (!client.getNumarRegistru().isEmpty()) {
            clientDisplayString += "\n" + getResources().getString(R.string.client_jreg) + " " + client.getNumarRegistru();
        }

        if (!client.getCodFiscal().isEmpty()) {
            clientDisplayString += "\n" + getResources().getString(R.string.client_tax_number) + " " + client.getCodFiscal();
        }

        return clientDisplayString;
    }

    /**
     * Same pattern for the point of sale: name, then address, town and county joined by ", " when
     * present, and the distribution channel on its own line.
     */
    public String posInfo() {

        String posDisplayString = getResources().getString(R.string.pos_headline) + " " + pos.getNume();

        if (!pos.getAdresa().isEmpty()) {
            posDisplayString += "\n" + getResources().getString(R.string.entity_address) + " " + pos.getAdresa();
        }

        if (!pos.getOras().isEmpty()) {
            posDisplayString += ", " + pos.getOras();
        }

        if (!pos.getJudet().isEmpty()) {
            posDisplayString += ", " + pos.getJudet();
        }

        if (!pos.getCanalDistributie().isEmpty()) {
            posDisplayString += "\n" + getResources().getString(R.string.pos_distribution_channel) + " " + pos.getCanalDistributie();
        }

        return posDisplayString;
    }

    /**
     * Builds the cabinet part of the report from the cabinet and the current views. Model and old
     * serie come first; a missing cabinet adds only the responsible person, while an existing one
     * adds the new serie, the labels of the checked radio buttons, the three spinner texts, the
     * basket count and the responsible person.
     */
    public String cabinetInfo() {

        String cabinetString = getResources().getString(R.string.report_cabinet_headline) + "\n"
                + getResources().getString(R.string.cabinet_type_label) + " " + cabinet.getModelString();

        if (!cabinet.getSerieVeche().isEmpty()) {
            cabinetString += "\n" + getResources().getString(R.string.cabinet_serie_betty_label) + " " + cabinet.getSerieVeche();
        }

        if (cabinet.getNotExists()) {
            cabinetString += "\n" + getResources().getString(R.string.cabinet_responsabil) + " " + cabinet.getResponsabilScanare();
        } else {

            // Usage, distribution and functionality are read from the checked buttons' labels, so
            // the text follows what is on screen rather than the stored indexes.
            cabinetString +=
                    "\n" + getResources().getString(R.string.cabinet_serie_unilever_label) + " " + cabinet.getSerieNouaString() + "\n"
                            + getResources().getString(R.string.cabinet_usage_headline) + " " + ((RadioButton) findViewById(usageRadioGroup.getCheckedRadioButtonId())).getText() + "\n"
                            + getResources().getString(R.string.cabinet_distribution_headline) + " " + ((RadioButton) findViewById(distributionRadioGroup.getCheckedRadioButtonId())).getText() + "\n"
                            + getResources().getString(R.string.cabinet_fonctionality_headline) + " " + ((RadioButton) findViewById(fonctionalityRadioGroup.getCheckedRadioButtonId())).getText() + "\n"
                            + getResources().getString(R.string.cabinet_aesthetic_headline) + " " + spinnerStatusEstetic.getSelectedItem().toString() + "\n"
                            + getResources().getString(R.string.cabinet_windows_headline) + " " + spinnerStatusGeamuri.getSelectedItem().toString() + "\n"
                            + getResources().getString(R.string.cabinet_topover_headline) + " " + spinnerStatusCapac.getSelectedItem().toString() + "\n"
                            + getResources().getString(R.string.cabinet_baskets_headline) + " " + cabinet.getBasketsNumber() + "\n\n"
                            + getResources().getString(R.string.cabinet_responsabil) + " " + cabinet.getResponsabilScanare();
        }

        return cabinetString;
    }

    /**
     * Only the GPS provider counts, so a device with just network location is treated as off. On
     * false it has already shown the settings dialog, and every caller stops the action it was
     * doing.
     */
    public boolean statusCheck() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
            return false;
        }
        return true;
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; the positive button opens the system
     * location settings and the negative one just closes it.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.location_activation_advice))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.location_activation_buton), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
                                        @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Handles both uses of request code 1. A RESULT_OK carrying the report's confirmation extra
     * sends the cabinet; any other RESULT_OK is treated as a camera result and applied to the
     * image whose flag is set. Both flags are cleared afterwards whatever the outcome, so a
     * cancelled capture leaves the previous image and name in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {

                // A null intent, as a camera result can return, counts as not confirmed.
                Boolean complete = data != null && data.getBooleanExtra(ReportActivity.kReportConfirmed, false);
                if(complete) {

                    confirmCabinet();

                } else {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;

                    try {

                        // The cabinet image is checked first, so if both flags were set only it is
                        // updated.
                        if (isChangingCabinetImage) {

                            cabinetImageView.setImageDrawable(null);
                            Bitmap drawnBitmap = PhotoHelper.getLocalBitmap(temporaryCabinetImageName);
                            cabinetImageView.setImageBitmap(drawnBitmap);
                            changeCabinetImageBtn.setText("Schimbare");
                            // The cabinet takes the new name only after the bitmap loaded without
                            // an IOException, so a failed load keeps the previous image name.
                            cabinet.setCabinetImageName(temporaryCabinetImageName);
                            temporaryCabinetImageName = null;
                            isChangingCabinetImage = false;

                        } else if (isChangingSerieImage) {

                            serieImageView.setImageDrawable(null);
                            Bitmap drawnBitmap = PhotoHelper.getLocalBitmap(temporarySerieImageName);
                            serieImageView.setImageBitmap(drawnBitmap);
                            changeSerieImageBtn.setText("Schimbare");

                            cabinet.setSerieImageName(temporarySerieImageName);
                            temporarySerieImageName = null;
                            isChangingSerieImage = false;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            isChangingCabinetImage = false;
            isChangingSerieImage = false;
        }
    }

    /**
     * Finishes the save: offline it stores the cabinet locally, online it sends the cabinet's JSON
     * and stores it locally if the request fails. Offline, on request failure and on server
     * success, the cabinet and its list position are returned with RESULT_OK and the screen
     * closes.
     */
    public void confirmCabinet() {

        if (!BEHandler.getInstance().isNetworkAvailable()) {

            Toast.makeText(getApplicationContext(), "Nu aveti internet, lada a fost salvata offline", Toast.LENGTH_SHORT).show();

            // A new cabinet is handed to addCabinetOffline; an existing one is marked local only,
            // saved at its offline position, and the offline store is then persisted.
            if (isNewLada()) {
                InventoryApplication.getInstance().addCabinetOffline(cabinet); // Save Cabinet obtject.
            } else {
                cabinet.isLocalOnly = true;
                InventoryApplication.getInstance().saveCabinetOffline(cabinet, cabinetOfflinePosition, true);
                InventoryApplication.getInstance().saveCabinetsOfflineUserDefaults();
            }


            // The caller gets the updated cabinet and the list position it came from, -1 for a new
            // one.
            Intent intent = new Intent();
            intent.putExtra(CabinetsActivity.kSelectedCabinet, cabinet);
            intent.putExtra(CabinetsActivity.kCabinetListPosition, cabinetPosition);
            setResult(RESULT_OK, intent);
            finish();

            return;
        }

        // Shown before the request so the user cannot act until a callback dismisses it.
        progress.show();

        // The Runnable only adds the request to the queue, from a background thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                RequestQueue queueUpdate = InventoryApplication.getInstance().getRequestQueue();

                queueUpdate.add(BEHandler.getInstance().updateAllInfo(cabinet.getJson(), new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {

                        // Dismissed first, so every outcome, a null response included, closes the
                        // dialog.
                        progress.dismiss();

                        if (response == null) {
                            return;
                        }

                        try {

                            JSONObject respObj = new JSONObject(String.valueOf(response));

                            // An empty "error" falls through to the success check; a response with
                            // neither key only closes the dialog and leaves the screen open.
                            String error = respObj.optString("error");

                            // On error the activity stays open so the user can retry.
                            if (!error.isEmpty()) {
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            String success = respObj.optString("success");
                            if (!success.isEmpty()) {

                                Toast.makeText(getApplicationContext(), success, Toast.LENGTH_SHORT).show();
                                // A confirmed upload clears the local-only mark before the cabinet
                                // is returned.
                                cabinet.isLocalOnly = false;
                                Intent intent = new Intent();
                                intent.putExtra(CabinetsActivity.kSelectedCabinet, cabinet);
                                intent.putExtra(CabinetsActivity.kCabinetListPosition, cabinetPosition);
                                setResult(RESULT_OK, intent);
                                // finish() does not stop this callback, so both local picture
                                // files are still deleted below; later views of the cabinet then
                                // load the pictures from photosUrl.
                                finish();

                                // Delete temporary image files
                                new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getCabinetImageName() + ".jpg").delete();
                                new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cabinet.getSerieImageName() + ".jpg").delete();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), "Local error: " + error, Toast.LENGTH_SHORT).show();

                        // A network error stores the cabinet offline, as without network, and
                        // returns it before the screen closes; the timer uploads it later.
                        cabinet.isLocalOnly = true;
                        InventoryApplication.getInstance().saveCabinetOffline(cabinet, cabinetOfflinePosition, true);
                        InventoryApplication.getInstance().saveCabinetsOfflineUserDefaults();
                        Intent intent = new Intent();
                        intent.putExtra(CabinetsActivity.kSelectedCabinet, cabinet);
                        intent.putExtra(CabinetsActivity.kCabinetListPosition, cabinetPosition);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }));
            }
        });
    }
}
