/*
 * Shows the clients of the district stored in DefaultsHelper as a searchable list with a side
 * index of first letters, and opens a client (PosesActivity) or a blank form (EditClientActivity)
 * from it. onCreate takes clients from the DefaultsHelper cache when one exists; otherwise
 * getClients fetches them and then queues the points-of-sale request, getModels fetches models,
 * and each response is parsed and written to the cache. Two lists are kept: allClients holds every
 * loaded client, and clients holds the subset matching the search text, which displayResults turns
 * into the adapter and side index. Edited or new clients come back through onActivityResult, which
 * updates allClients, saves the cache and resets the filter; leaving with back clears the cache.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.adapters.ClientAdapter;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Client;
import fenvalin.model.Model;
import fenvalin.model.Pos;
import fenvalin.server.BEHandler;

public class ClientsActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Intent extra keys shared with the activities started from here: kSelectedClient carries a
     * Client, and kClientListPosition carries that client's index in allClients, with -1 meaning a
     * new client.
     */
    public static String kSelectedClient = "client";
    public static String kClientListPosition = "clientListPosition";

    /**
     * The list the adapter shows; the search listener clears it and refills it from allClients on
     * every change, so it must stay a separate list object from allClients.
     */
    List<Client> clients = new ArrayList<Client>();
    List<Client> allClients = new ArrayList<Client>();
    SearchView searchView;
    Button newClientBtn;
    ListView listView;
    /**
     * Maps the lower-cased first character of each row label to the first row position that has
     * it, in row order; rebuilt on every displayResults.
     */
    private Map<String, Integer> mapIndex;

    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clients);
        // Portrait is forced only below Android O; on O and later the orientation is left
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Get the name of this district
            String districtName = getResources().getStringArray(R.array.districtsFull)[DefaultsHelper.getDistrictIndex()];
            // Complete the title with the name of the district
            String currentTitle = getResources().getString(R.string.title_clients_activity) + " " + districtName;
            actionBar.setTitle(currentTitle);
        }

        // To change the status color

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        searchView = findViewById(R.id.search_view);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because onQueryTextChange has already
                // filtered on each keystroke.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // search logic here.
                clients.clear();
                // An empty query restores the full list, so clearing the search shows every client
                // again.
                if (newText.length() == 0){
                    // Copy all entities
                    clients.addAll(allClients);
                } else {
                    // Search through filter
                    for (int i=0; i < allClients.size(); i++) {
                        Client client = allClients.get(i);
                        // Only the name match ignores case; tax code and pid must contain the text
                        // exactly, so "ab" finds a client named "ABC Trade" but not one whose code
                        // is "AB12".
                        if (client.getName().toLowerCase().contains(newText.toLowerCase()) ||
                                client.getCodFiscal().contains(newText) ||
                                client.getPid().contains(newText)) {
                            clients.add(client);
                        }
                    }
                }
                // The adapter is null until displayResults runs, so typing before the first load
                // only refills clients; after it, the rows and the side index follow the filter.
                if(listView.getAdapter() != null) {
                    displayResults();
                    // Jumps back to the first row, since the old scroll position has no meaning in
                    // the new filtered list.
                    listView.setSelectionAfterHeaderView();
                }
                return true;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick(View v) {
                // A tap anywhere on the collapsed search view expands it for typing, not only a
                // tap on its icon.
                searchView.setIconified(false);
            }
        });

        newClientBtn = findViewById(R.id.add_button);
        // The add button's label is a single glyph from the fontello font in the app's assets, so
        // the typeface must be set before the text.
        Typeface fontello = Typeface.createFromAsset(getApplicationContext().getAssets(), "fontello.ttf");
        newClientBtn.setTypeface(fontello);
        newClientBtn.setText("\uE807");
        newClientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show client edit form
                Intent myIntent = new Intent(ClientsActivity.this, EditClientActivity.class);
                // Shares request code 1 with the row click; onActivityResult tells a new client
                // from an edit by the position extra, which is absent here and so reads as -1.
                ClientsActivity.this.startActivityForResult(myIntent, 1);
            }
        });

        listView = findViewById(R.id.list_view);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                Intent myIntent = new Intent(ClientsActivity.this, PosesActivity.class);

                // position indexes the filtered list the adapter shows, while the index sent on is
                // looked up in allClients, so a result can replace the right entry while a filter
                // is on; with only the fifth client matching, row 0 is sent as index 4.
                Client selectedClient = clients.get(position);
                myIntent.putExtra(kSelectedClient, selectedClient);
                Integer selectedIndex = allClients.indexOf(selectedClient);
                myIntent.putExtra(kClientListPosition, selectedIndex);
                ClientsActivity.this.startActivityForResult(myIntent, 1);
            }
        });

        // One non-cancelable dialog serves getClients, so the user waits until the response or the
        // error handler dismisses it.
        progress = new ProgressDialog(this);
        progress.setTitle(R.string.please_wait);
        progress.setCancelable(false);

        // Load cached clients
        if (DefaultsHelper.hasCache()) {
            // The cached list becomes allClients itself, while clients receives copies of its
            // elements, so filtering never empties the source list.
            allClients = DefaultsHelper.getCachedClients();
            clients.addAll(allClients);
            displayResults();
        } else {
            // Load clients
            getClients();
            // Only called when there is no cache; this request and the two queued by getClients
            // run independently and may finish in any order.
            getModels();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu has nothing in it.
        return true;
    }

    /**
     * Loads the district's clients from the server. When offline it shows a toast and returns
     * before the points-of-sale request too. The progress dialog is dismissed in both handlers; a
     * reply with a "data" array replaces both lists, saves the cache and redraws, and any other
     * reply shows its "error" text.
     */
    public void getClients() {
        BEHandler beHandler = BEHandler.getInstance();
        if (!beHandler.isNetworkAvailable()) {
            String errorText = getResources().getString(R.string.no_internet_connection);
            Toast toast = Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        progress.show();

        // Get district string
        String districtName = getResources().getStringArray(R.array.districts)[DefaultsHelper.getDistrictIndex()];

        // instantiate the RequestQueue
        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();

        // request a value from the server
        queue.add(beHandler.getClients(districtName,
                // on response
                response -> {
                    progress.dismiss();

                    if (response == null) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Server error!", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    try {
                        // The response is turned into text and parsed again, so the handler works
                        // on a fresh JSONObject whatever type it arrives as.
                        JSONObject obj = new JSONObject(String.valueOf(response));
                        JSONArray clientsArray = obj.optJSONArray("data");
                        if (clientsArray != null) {
                            // Lists are cleared only once a "data" array is present, so an error
                            // reply keeps the clients already shown.
                            clients.clear();
                            allClients.clear();

                            for (int i = 0; i < clientsArray.length(); i++)
                            {
                                // If building a client throws, the loop stops with the clients
                                // added so far, and neither the cache nor the list view is
                                // updated.
                                Client client = new Client(clientsArray.optJSONObject(i));
                                clients.add(client);
                                allClients.add(client);
                            }
                            // Save cached clients
                            DefaultsHelper.saveCachedClients(allClients);
                            displayResults();
                        } else {
                            String errorText = obj.optString("error");
                            Toast toast = Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    } catch (JSONException e) {
                        // Parse failures are only logged; the dialog is already dismissed and the
                        // user sees no message.
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                },
                // on error
                error -> {
                    progress.dismiss();
                    Toast.makeText(getApplicationContext(),"Local error: "+ error, Toast.LENGTH_SHORT).show();
                }));

        // Queued right after the clients request, not from its response, so points of sale load
        // even when the clients reply is an error.
        getAllPoses(districtName, queue);
    }

    /**
     * Fetches every point of sale of the district and saves them to the cache, with no progress
     * dialog. A null response or network error is ignored without a message; a reply without
     * "data" shows its "error" text.
     */
    public void getAllPoses(String districtName, RequestQueue queue) {
        queue.add(BEHandler.getInstance().getAllPoses(districtName,
                // on response
                response -> {
                    if (response == null) {
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject(String.valueOf(response));
                        JSONArray posesArray = obj.optJSONArray("data");
                        ArrayList<Pos> allPoses = new ArrayList<>();
                        if (posesArray != null) {
                            for (int i = 0; i < posesArray.length(); i++)
                            {
                                Pos pos = new Pos(posesArray.optJSONObject(i));
                                allPoses.add(pos);
                            }
                            // Save cached poses
                            DefaultsHelper.saveCachedPoses(allPoses);
                        } else {
                            String errorText = obj.optString("error");
                            Toast toast = Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                },
                // on error
                error -> {

                }));
    }

    /**
     * Fetches the model list, which takes no district, and caches it only when "data" is present;
     * a reply without it is ignored silently, while network errors are shown with a "Models:"
     * prefix.
     */
    public void getModels() {
        // instantiate the RequestQueue
        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();

        // request a value from the server
        queue.add(BEHandler.getInstance().getModelsList(
                // on response
                response -> {
                    if (response == null) {
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject(String.valueOf(response));
                        JSONArray modelsArray = obj.optJSONArray("data");
                        if (modelsArray != null) {
                            ArrayList<Model> allModels = new ArrayList<>();
                            for (int i = 0; i < modelsArray.length(); i++) {
                                Model model = new Model(modelsArray.optJSONObject(i));
                                allModels.add(model);
                            }
                            // Save cached models
                            DefaultsHelper.saveCachedModels(allModels);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                },
                // on error
                error -> {
                    Toast.makeText(getApplicationContext(),"Models: Local error: "+ error, Toast.LENGTH_SHORT).show();
                }));

    }

    /**
     * Builds a fresh adapter from clients each time, so the list scrolls back to the top; the
     * labels also drive the side index.
     */
    public void displayResults(){
        ArrayList<String> list = new ArrayList<String>();
        for (Client c : clients) {
            // Each label is the name plus "  >", so a label always has at least three characters.
            list.add(c.getName() + "  >");
        }

        ListAdapter adapter = new ClientAdapter(this, clients, list);
        listView.setAdapter(adapter);

        // Display the side index
        getIndexList(list);
        displayIndex();
    }

    private void getIndexList(ArrayList<String> list) {
        mapIndex = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < list.size(); i++) {
            String label = list.get(i);

            // Safe against short names because of the suffix: an empty name gives label "  >" and
            // index key " ".
            String letter = label.substring(0, 1).toLowerCase();

            // The first row with a letter wins; labels "Alfa", "alt", "Beta" give {a=0, b=2}.
            if (mapIndex.get(letter) == null)
                mapIndex.put(letter, i);
        }
    }

    /**
     * Replaces the side index with one TextView per key, in the order the letters first appear;
     * old views are removed first, so repeated calls don't pile up entries.
     */
    private void displayIndex() {
        LinearLayout indexLayout = findViewById(R.id.side_index);

        List<String> indexList = new ArrayList<String>(mapIndex.keySet());
        indexLayout.removeAllViews();
        for (String index : indexList) {
            TextView textView = (TextView) getLayoutInflater().inflate(
                    R.layout.side_index_item, null);
            textView.setText(index);
            textView.setOnClickListener(this);
            indexLayout.addView(textView);
        }
    }

    @Override
    public void onClick(View view) {
        TextView selectedIndex = (TextView) view;
        // Scrolls the list to the first row recorded for the tapped letter; only side index views
        // use this listener, so the cast holds.
        listView.setSelection(mapIndex.get(selectedIndex.getText()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clear cache when leaving this view
        DefaultsHelper.clearCache();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Get the edited client
                Client editedClient = (Client)data.getSerializableExtra(kSelectedClient);
                // -1 is both the default and what the add button's form returns, so a missing
                // extra also means a new client.
                Integer selectedIndex = data.getIntExtra(kClientListPosition, -1);
                if (selectedIndex == -1) {
                    // This is a new client. Add it to the list.
                    allClients.add(0, editedClient);
                } else {
                    // Update the client entry
                    allClients.set(selectedIndex, editedClient);
                }
                // Save cached clients
                DefaultsHelper.saveCachedClients(allClients);
                // Reset the filter
                searchView.setQuery("", false);
                searchView.clearFocus();
                // The adapter and the side index are rebuilt, so the new row and its letter are
                // shown even when the first load failed and no adapter was set.
                clients.clear();
                clients.addAll(allClients);
                displayResults();
                // Scrolls to the top so a new client, placed at index 0, is visible.
                listView.setSelectionAfterHeaderView();
            }
        }
    }
}
