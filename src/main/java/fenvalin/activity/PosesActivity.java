/*
 * Shows one client's details and a searchable list of its points of sale, loaded from the backend
 * through a Volley request or, when there is no network or the request fails, from a local cache.
 * Two lists are kept: allPosArray holds every loaded entry, and posArray is the filtered view the
 * adapter shows, so every change to allPosArray has to be copied into posArray and followed by
 * notifyDataSetChanged. Tapping an entry opens the cabinets screen, the add button opens the
 * editor for a new entry, and the menu opens the client editor. All three use request code 1 and
 * are handled together in onActivityResult, and going back returns the possibly edited client and
 * its list position to the caller.
 */
package fenvalin.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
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
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.adapters.PosAdapter;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Client;
import fenvalin.model.Pos;
import fenvalin.server.BEHandler;

public class PosesActivity extends AppCompatActivity {
    /**
     * This list instance is handed to PosAdapter, so it is always cleared and refilled in place
     * rather than reassigned, or the adapter would keep showing a stale list.
     */
    List<Pos> posArray = new ArrayList<Pos>();
    /**
     * Full unfiltered set: the source for search filtering and the list whose indices are passed
     * to the cabinets screen.
     */
    List<Pos> allPosArray = new ArrayList<Pos>();

    /**
     * Extra keys for the index within allPosArray and for the selected entry; the same keys are
     * read back from result intents in onActivityResult.
     */
    public static String kPosListPosition = "posListPosition";
    public static String kSelectedPos = "pos";
    TextView clientNameTv;
    TextView clientCodFiscalTv;
    TextView clientNumarRegistruTv;
    TextView clientOrasTv;
    TextView clientAdresaTv;
    TextView clientTelefonTv;
    ProgressDialog progress;

    MenuItem editClientBtn;
    ActionBar actionBar;


    ListView listView;
    SearchView searchView;
    Client client;
    /**
     * Index of this client in the caller's list, or -1 when the extra is absent; used to overwrite
     * the cached client and returned on back.
     */
    Integer clientListPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poses);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Request portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        // Hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        clientNameTv = findViewById(R.id.client_name_textview);
        clientCodFiscalTv = findViewById(R.id.client_cod_fiscal_textview);
        clientNumarRegistruTv = findViewById(R.id.client_numar_registru_textview);
        clientOrasTv = findViewById(R.id.client_oras_textview);
        clientAdresaTv = findViewById(R.id.client_adresa_textview);
        clientTelefonTv = findViewById(R.id.client_telefon_textview);


        Intent intent = getIntent();
        // The client extra must be present, since the title and displayClientInfo dereference it
        // straight away.
        client = (Client) intent.getSerializableExtra(ClientsActivity.kSelectedClient);
        clientListPosition = intent.getIntExtra(ClientsActivity.kClientListPosition, -1);

        actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.title_poses_activity) + " " + client.getName());

        // Not cancelable, so the screen is blocked while a request runs; both the response and the
        // error listener dismiss it.
        progress = new ProgressDialog(this);
        progress.setTitle(R.string.please_wait);
        progress.setCancelable(false);


        searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Rebuilds posArray from allPosArray on every keystroke using a case-insensitive
                // substring match on name, address or city, so the query "Str" becomes "str" and
                // matches an address such as "str. Mare 5".
                posArray.clear();

                if (newText.length() == 0) {
                    posArray.addAll(allPosArray);
                } else {
                    String query = newText.toLowerCase();
                    for (int i = 0; i < allPosArray.size(); i++) {
                        Pos pos = allPosArray.get(i);
                        if (pos.getNume().toLowerCase().contains(query) || pos.getAdresa().toLowerCase().contains(query) || pos.getOras().toLowerCase().contains(query))
                            posArray.add(pos);
                    }
                }

                ((PosAdapter) listView.getAdapter()).notifyDataSetChanged();
                // Scrolls back to the top so the first filtered result is visible.
                listView.setSelectionAfterHeaderView();

                // Returning false leaves the SearchView's own default handling in place.
                return false;
            }
        });

        // A tap anywhere on the collapsed search view expands it for typing.
        searchView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                searchView.setIconified(false);
            }
        });

        Button button = findViewById(R.id.add_button);
        // The label is a glyph from an icon font loaded from assets, so it only renders correctly
        // with this typeface set.
        Typeface fontello = Typeface.createFromAsset(getApplicationContext().getAssets(), "fontello.ttf");
        button.setTypeface(fontello);
        button.setText("\uE807");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(PosesActivity.this, EditPosActivity.class);
                myIntent.putExtra(ClientsActivity.kSelectedClient, client);
                // No position extra is sent, so the editor's result arrives without one and lands
                // in the new-entry branch of onActivityResult.
                startActivityForResult(myIntent, 1);
            }
        });

        // listView is only assigned below; the search listener uses it only once the user types,
        // which is after onCreate has finished.
        displayClientInfo();

        listView = findViewById(R.id.pos_listview);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(PosesActivity.this, CabinetsActivity.class);
                // position indexes the filtered posArray, so the entry's index in the full list is
                // found with indexOf, which compares using Pos.equals.
                Pos selectedPos = posArray.get(position);
                myIntent.putExtra(kSelectedPos, selectedPos);
                Integer indexInAllPosArray = allPosArray.indexOf(selectedPos);
                myIntent.putExtra(kPosListPosition, indexInAllPosArray);

                myIntent.putExtra(ClientsActivity.kSelectedClient, client);
                startActivityForResult(myIntent, 1);
            }
        });
        PosAdapter adapter = new PosAdapter(this, posArray);
        listView.setAdapter(adapter);

        // Must come after setAdapter, because both the network path and the cache path cast
        // listView.getAdapter().
        getPoses();

        // Formatting for tablet
        if (getResources().getBoolean(R.bool.isTablet)) {
            updateTabletTextSize();
        }
    }

    /**
     * Fixed tablet sizes: 20 for the client fields and 30 for the title, in setTextSize's default
     * unit (sp).
     */
    void updateTabletTextSize() {
        Integer textSize = 20;

        clientNameTv.setTextSize(textSize);
        clientCodFiscalTv.setTextSize(textSize);
        clientNumarRegistruTv.setTextSize(textSize);
        clientOrasTv.setTextSize(textSize);
        clientAdresaTv.setTextSize(textSize);
        clientTelefonTv.setTextSize(textSize);

        ((TextView) findViewById(R.id.poses_title_textview)).setTextSize(30);

    }

    void displayClientInfo() {
        clientNameTv.setText(client.getName());
        clientCodFiscalTv.setText(client.getCodFiscal());
        clientNumarRegistruTv.setText(client.getNumarRegistru());

        clientAdresaTv.setText(client.getAdresa());
        clientTelefonTv.setText(client.getTelefon());

        // Builds the city line from the locality followed by a comma when it is not empty, then
        // the region abbreviation and the full district name chosen by the stored district index,
        // so locality "X" with district "Y" gives "X, <abbr> Y". The district comes from the
        // stored default, not from the client.
        String localityString = client.getLocalitate().length() != 0 ? client.getLocalitate() + ", " : "";
        String districtString = getResources().getStringArray(R.array.districtsFull)[DefaultsHelper.getDistrictIndex()];
        String cityString = localityString + getResources().getString(R.string.region_abbreviation) + " " + districtString;
        clientOrasTv.setText(cityString);

        // The address view's parent layout is hidden when both the address and the phone text are
        // empty.
        LinearLayout clientDetailsView = (LinearLayout) clientAdresaTv.getParent();
        clientDetailsView.setVisibility(clientAdresaTv.getText().length() == 0 && clientTelefonTv.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_button, menu);

        editClientBtn = menu.findItem(R.id.button_edit);
        // The edit button is shown only when a client is present and its user ID matches the
        // current user ID from DefaultsHelper.
        if (client != null && client.getUserID() == DefaultsHelper.getUserId())
            editClientBtn.setVisible(true);
        else
            editClientBtn.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the client editor with the client and its position; the result comes back through the
     * client branch of onActivityResult.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.button_edit) {
            Intent intent = new Intent(this, EditClientActivity.class);
            intent.putExtra(ClientsActivity.kSelectedClient, client);
            intent.putExtra(ClientsActivity.kClientListPosition, clientListPosition);

            startActivityForResult(intent, 1);

        }
        return super.onOptionsItemSelected (item);
    }

    /**
     * Replaces allPosArray with this client's cached list, but refills posArray in place so the
     * adapter sees the change; a null cache leaves both lists empty.
     */
    public void getLocalPoses(){
        allPosArray = DefaultsHelper.getCachedPoses(client);
        if (allPosArray == null) {
            allPosArray = new ArrayList<Pos>();
        }

        posArray.clear();
        posArray.addAll(allPosArray);
        PosAdapter adapter = (PosAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    public void getPoses() {

        // When offline, the request is skipped and the cache is used immediately, without showing
        // the progress dialog.
        if (!BEHandler.getInstance().isNetworkAvailable()){
            getLocalPoses();
            return;
        }

        progress.show();

        // Sends the short district name from the districts array, using the same stored index that
        // displayClientInfo applies to districtsFull, together with the client ID.
        String districtString = getResources().getStringArray(R.array.districts)[DefaultsHelper.getDistrictIndex()];
        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();
        queue.add(BEHandler.getInstance().getPoses(client.getId(),districtString, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                progress.dismiss();

                // A null response is treated as no connection, and the current lists are left as
                // they are.
                if (response == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {

                    // Expects a JSON object with a "data" array. Each element becomes one Pos
                    // added to both lists, so indexOf in the click handler finds the same
                    // instance, and earlier contents are discarded first.
                    JSONObject jObj = new JSONObject(String.valueOf(response));
                    JSONArray jsonArray = jObj.optJSONArray("data");
                    if (jsonArray != null) {
                        posArray.clear();
                        allPosArray.clear();

                        Pos pos;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            pos = new Pos(jsonArray.optJSONObject(i));
                            posArray.add(pos);
                            allPosArray.add(pos);
                        }

                        PosAdapter adapter = (PosAdapter) listView.getAdapter();
                        adapter.notifyDataSetChanged();

                    } else {
                        // Without a "data" array, the server's "error" text is shown and both
                        // lists stay unchanged.
                        String error = jObj.optString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Server error. Loaded data from cache", Toast.LENGTH_SHORT).show();
                    getLocalPoses();
                } catch (ParseException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Server error. Loaded data from cache", Toast.LENGTH_SHORT).show();
                    getLocalPoses();
                }

            }

        },
        new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError response) {
                progress.dismiss();

                // Any request failure falls back to the cached list for this client.
                Toast.makeText(getApplicationContext(), "Local error. Loaded data from cache", Toast.LENGTH_SHORT).show();
                getLocalPoses();
            }
        }));

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All child screens share request code 1, so the branch is chosen by content: a client
        // extra means the client was edited, and otherwise the result carries a point of sale.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Client updatedClient = (Client) data.getSerializableExtra(ClientsActivity.kSelectedClient);
            if (updatedClient != null) {
                client = updatedClient;
                displayClientInfo();
                actionBar.setTitle(getResources().getString(R.string.title_poses_activity) + " " + client.getName());


                List<Client> cachedClients = DefaultsHelper.getCachedClients();

                // Overwrites the caller's cached entry at clientListPosition so the stored client
                // list reflects the edit.
                cachedClients.set(clientListPosition, updatedClient);
                DefaultsHelper.saveCachedClients(cachedClients);

                // Returning here keeps a client edit from falling through into the point-of-sale
                // handling below.
                return;

            }

            Pos newPos = (Pos) data.getSerializableExtra(kSelectedPos);

            Integer resultListPosition = data.getIntExtra(kPosListPosition, -1);

            // Position -1 means a newly created entry: it is put at the top and the search is
            // cleared so it is visible. Any other position means an existing entry changed, so the
            // whole list is reloaded.
            if (resultListPosition == -1) {
                allPosArray.add(0, newPos);
                searchView.setQuery("", false);
                searchView.clearFocus();
                posArray.clear();
                posArray.addAll(allPosArray);
                PosAdapter adapter = (PosAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();

            } else {
                // Cleared before reloading; getPoses refills it on success, and the cache path
                // replaces it outright.
                allPosArray.clear();
                getPoses();
            }

        }
    }

    /**
     * Back always finishes with RESULT_OK and the current client, so the caller can update its row
     * even when nothing was edited.
     */
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(ClientsActivity.kSelectedClient, client);
        intent.putExtra(ClientsActivity.kClientListPosition, clientListPosition);

        setResult(RESULT_OK, intent);
        finish();
    }

}
