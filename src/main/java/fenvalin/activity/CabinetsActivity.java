/*
 * Shows one point of sale's details and the cabinets that belong to it, and lets the user sort
 * them, open or add a cabinet, and edit the point of sale. onCreate reads the point of sale and
 * client from the launching intent, fills the header, and calls getProductsList. When the network
 * is up, that call fetches the cabinets from the server and merges each into the application-wide
 * offline cabinet store on a background thread. getProductsFromCache then filters that store by
 * point-of-sale id into the list behind the adapter; offline or on error, only the store is used.
 * Every child screen is started with request code 1, and the back button hands the possibly
 * updated point of sale back to the caller.
 */
package fenvalin.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.adapters.CabinetsAdapter;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Cabinet;
import fenvalin.model.Client;
import fenvalin.model.Model;
import fenvalin.model.Pos;
import fenvalin.server.BEHandler;
import fenvalin.server.BERequest;

public class CabinetsActivity extends AppCompatActivity {

    /**
     * Extra keys shared with EditCabinetActivity; kCabinetOfflinePosition is only put when the
     * chosen cabinet has id 0.
     */
    public static String kSelectedCabinet = "selectedCabinet";
    public static String kCabinetListPosition = "cabinetListPosition";
    public static String kCabinetOfflinePosition = "kCabinetOfflinePosition";

    ListView listView;

    ProgressDialog progress;

    Pos pos;
    /**
     * Index of this point of sale in the caller's list, -1 when the extra is absent; it is passed
     * on unchanged to children and back to the caller.
     */
    Integer posListPosition;
    Client client;

    Button sortModelBtn;
    Button sortActiveBtn;
    /**
     * Direction flags are flipped before each sort, so the first tap sorts ascending and the next
     * tap reverses it.
     */
    Boolean nameSorted = false;
    Boolean activeSorted = false;

    /**
     * The adapter holds this exact list instance; it is only cleared and refilled in place, so
     * reassigning the field would leave the adapter showing a stale list.
     */
    List<Cabinet> cabinets = new ArrayList<>();
    List<Model> models = new ArrayList<>();

    Button addNewLadaBtn;

    ActionBar actionBar;

    MenuItem editBtn;

    TextView posNameTv;
    TextView posAdresaTv;
    TextView posOrasTv;
    TextView posPersoContactTv;
    TextView posTelTv;
    TextView posCanalDistributieTv;
    TextView posCodUnicTv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cabinets);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = CabinetsActivity.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent intent = getIntent();
        // pos must be present: the title and displayPosDetails dereference it right away, so a
        // missing extra throws a NullPointerException here.
        pos = (Pos) intent.getSerializableExtra(PosesActivity.kSelectedPos);
        posListPosition = intent.getIntExtra(PosesActivity.kPosListPosition, -1);
        client = (Client) intent.getSerializableExtra(ClientsActivity.kSelectedClient);

        actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.pos_headline) + " " + pos.getNume());

        progress = new ProgressDialog(CabinetsActivity.this);
        progress.setTitle(R.string.please_wait);
        progress.setCancelable(false);

        posNameTv = findViewById(R.id.pos_name_textview);
        posAdresaTv = findViewById(R.id.pos_adresa_textview);
        posOrasTv = findViewById(R.id.pos_oras_textview);
        posPersoContactTv = findViewById(R.id.pos_persoana_contact_textview);
        posTelTv = findViewById(R.id.pos_telefon_textview);
        posCanalDistributieTv = findViewById(R.id.pos_canal_distributie_textview);
        posCodUnicTv = findViewById(R.id.pos_cod_unic_textview);


        // Runs only after all header text views are looked up, since it writes to each of them.
        displayPosDetails();

        listView = findViewById(R.id.cabinets_list_view);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectCabinet(i);
            }
        });

        // The adapter starts over an empty list; getProductsList fills it later.
        CabinetsAdapter adapter = new CabinetsAdapter(this, cabinets);
        listView.setAdapter(adapter);

        sortModelBtn = findViewById(R.id.sort_model_button);
        sortModelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortModelBtn.setTypeface(null, Typeface.BOLD);
                sortActiveBtn.setTypeface(null, Typeface.NORMAL);

                nameSorted = !nameSorted;

                // Case-insensitive comparison of model strings; when nameSorted is false the
                // arguments are swapped, giving Z to A.
                Collections.sort(cabinets, new Comparator<Cabinet>() {
                    @Override
                    public int compare(Cabinet s1, Cabinet s2) {
                        if (nameSorted)
                            return s1.getModelString().compareToIgnoreCase(s2.getModelString());
                        else
                            return s2.getModelString().compareToIgnoreCase(s1.getModelString());
                    }
                });

                ((CabinetsAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });

        sortActiveBtn = findViewById(R.id.sort_active_button);
        sortActiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortModelBtn.setTypeface(null, Typeface.NORMAL);
                sortActiveBtn.setTypeface(null, Typeface.BOLD);

                activeSorted = !activeSorted;

                // Boolean.compare orders false before true, so with activeSorted true cabinets
                // whose getNotExists is false come first, and the second tap puts them last.
                Collections.sort(cabinets, new Comparator<Cabinet>() {
                    @Override
                    public int compare(Cabinet s1, Cabinet s2) {
                        if (activeSorted)
                            return Boolean.compare(s1.getNotExists(), s2.getNotExists());
                        else
                            return Boolean.compare(s2.getNotExists(), s1.getNotExists());
                    }
                });

                ((CabinetsAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });

        addNewLadaBtn = findViewById(R.id.new_lada_button);
        // The button shows a private-use character that only renders as a glyph with the bundled
        // fontello.ttf typeface set here.
        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fontello.ttf");
        addNewLadaBtn.setTypeface(font);
        addNewLadaBtn.setText("\ue807");
        addNewLadaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CabinetsActivity.this, EditCabinetActivity.class);
                intent.putExtra(ClientsActivity.kSelectedClient, client);
                intent.putExtra(PosesActivity.kSelectedPos, pos);
                // All child screens use request code 1; onActivityResult tells them apart by which
                // extra comes back.
                startActivityForResult(intent, 1);
            }
        });

        models = DefaultsHelper.getCachedModels();

        // Called after the adapter is attached, because getProductsFromCache notifies it.
        getProductsList();

        if (getResources().getBoolean(R.bool.isTablet)) {
            updateTabletTextSize();
        }

    }

    /**
     * setTextSize(float) uses scaled pixels, so these sizes still follow the user's font scale.
     */
    void updateTabletTextSize() {
        posNameTv.setTextSize(30);
        posAdresaTv.setTextSize(20);
        posCanalDistributieTv.setTextSize(20);
        posCodUnicTv.setTextSize(20);
        posPersoContactTv.setTextSize(20);
        posTelTv.setTextSize(20);
        posOrasTv.setTextSize(20);
        sortModelBtn.setTextSize(20);
        sortActiveBtn.setTextSize(20);

        TextView headlineTv = findViewById(R.id.titleTextView);
        headlineTv.setTextSize(30);

        LinearLayout headerLayout = findViewById(R.id.pos_details_layout);
        headerLayout.invalidate();
    }

    /**
     * The city line adds the region from the user's district setting. With oras "A" and district
     * "B" it reads "A, <abbreviation> B"; with empty oras it reads "<abbreviation> B"; when oras
     * equals the district it reads just oras. getDistrictIndex must be a valid index into
     * districtsFull.
     */
    void displayPosDetails() {
        posNameTv.setText(pos.getNume());
        posAdresaTv.setText(pos.getAdresa());
        posCanalDistributieTv.setText(pos.getCanalDistributie());
        posCodUnicTv.setText(pos.getCodUnic());
        posPersoContactTv.setText(pos.getPersoanaContact());
        posTelTv.setText(pos.getTelefon());

        String[] districtList = getResources().getStringArray(R.array.districtsFull);

        String district = districtList[DefaultsHelper.getDistrictIndex()];
        String orasStr;
        if (pos.getOras().equals(district)) {
            orasStr = pos.getOras();
        } else {
            orasStr = pos.getOras().length() > 0 ? pos.getOras() + ", " : "";
            orasStr += getResources().getString(R.string.region_abbreviation) + " " + district;
        }
        posOrasTv.setText(orasStr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_button, menu);

        editBtn = menu.findItem(R.id.button_edit);

        // only the user who owns the POS may edit it
        if (pos != null && pos.getUserID() == DefaultsHelper.getUserId()) {
            editBtn.setVisible(true);
        } else {
            editBtn.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The edit screen gets the point of sale and its list position; a returned point of sale
        // is applied in onActivityResult.
        if (item.getItemId() == R.id.button_edit) {
            Intent intent = new Intent(this, EditPosActivity.class);
            intent.putExtra(PosesActivity.kSelectedPos, pos);
            intent.putExtra(PosesActivity.kPosListPosition, posListPosition);
            startActivityForResult(intent, 1);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * index is the row in the displayed, possibly re-sorted list, which is why the cabinet itself
     * is sent as well and not just the index.
     */
    public void selectCabinet(int index) {
        Intent intent = new Intent(this, EditCabinetActivity.class);
        Cabinet cab = cabinets.get(index);
        intent.putExtra(kSelectedCabinet, cab);
        intent.putExtra(kCabinetListPosition, index);
        intent.putExtra(PosesActivity.kSelectedPos, pos);
        intent.putExtra(PosesActivity.kPosListPosition, posListPosition);
        intent.putExtra(ClientsActivity.kSelectedClient, client);

        // cabinets not yet synced have no server id; pass their offline index instead
        if (cab.getId() == 0) {
            // indexOf finds the entry in the shared store using Cabinet.equals, which is reference
            // identity unless Cabinet overrides it; entries here come straight from that store,
            // and the result is -1 if the store no longer holds it.
            intent.putExtra(kCabinetOfflinePosition, InventoryApplication.getInstance().cabinets.indexOf(cab));
        }

        startActivityForResult(intent, 1);
    }

    /**
     * Rebuilds the shown list by matching each stored cabinet's POS id to this point of sale.
     * Store order is kept, so any earlier sort is lost. It touches the adapter, so it must run on
     * the UI thread.
     */
    public void getProductsFromCache() {
        cabinets.clear();

        for (Cabinet cab : InventoryApplication.getInstance().cabinets) {
            if (pos.getId() == cab.getPosID()) {
                cabinets.add(cab);
            }
        }

        ((CabinetsAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    public void getProductsList() {

        // With no network the cached cabinets are shown at once and no dialog appears.
        if (!BEHandler.getInstance().isNetworkAvailable()) {
            getProductsFromCache();
            return;
        }

        progress.show();

        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();
        BERequest jsonRequest = BEHandler.getInstance().getCabinetsList(String.valueOf(pos.getId()), new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                if (response != null) {
                    // Parsing and saving run in this Runnable on AsyncTask's shared background
                    // executor, keeping JSON work and store writes off the main thread.
                    Runnable r = new Runnable() {
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                // optJSONArray returns null when "data" is missing or not an
                                // array; the store is then left as is, but the list is still
                                // refreshed from it below.
                                JSONArray res = jsonObject.optJSONArray("data");

                                if (res != null) {
                                    for (int i = 0; i < res.length(); i++) {
                                        Cabinet cab = new Cabinet(res.optJSONObject(i));
                                        // Each parsed cabinet goes into the application store one
                                        // by one; persisting happens once after the loop rather
                                        // than per item.
                                        InventoryApplication.getInstance().saveCabinetOffline(cab, -1, false);
                                    }
                                    InventoryApplication.getInstance().saveCabinetsOfflineUserDefaults();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Back on the UI thread the list is refilled before the dialog closes,
                            // so the dialog covers the whole refresh.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getProductsFromCache();
                                    progress.dismiss();
                                }
                            });
                        }
                    };

                    AsyncTask.execute(r);
                } else {
                    // A null body is handled like no data: show the cache and close the dialog.
                    getProductsFromCache();
                    progress.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any request failure still shows the cached cabinets after a short toast.
                progress.dismiss();
                Toast.makeText(getApplicationContext(), "Local error: " + error, Toast.LENGTH_SHORT).show();

                getProductsFromCache();

            }
        });
        queue.add(jsonRequest);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Pos p = (Pos) data.getSerializableExtra(PosesActivity.kSelectedPos);
                Cabinet cab = (Cabinet) data.getSerializableExtra(CabinetsActivity.kSelectedCabinet);

                Integer position = data.getIntExtra(kCabinetListPosition, -1);

                // A returned cabinet triggers a full reload instead of patching one row; otherwise
                // a returned point of sale replaces pos and refreshes the header and title.
                if (cab != null) {
                    getProductsList();
                } else if (p != null) {
                    pos = p;
                    displayPosDetails();
                    actionBar.setTitle(getResources().getString(R.string.pos_headline) + " " + pos.getNume());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK with the current point of sale and its list position, whether
        // or not it was edited.
        Intent intent = new Intent();
        intent.putExtra(PosesActivity.kSelectedPos, pos);
        intent.putExtra(PosesActivity.kPosListPosition, posListPosition);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
