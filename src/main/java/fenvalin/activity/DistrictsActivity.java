/*
 * Lets the user pick a district from the districtsFull names, stores the chosen row index through
 * DefaultsHelper and opens the client list, which reads that index for its title and its server
 * requests. A tap while offline is refused with a toast and stores nothing. When DefaultsHelper
 * reports cached data, onCreate starts ClientsActivity at once and finishes itself.
 */
package fenvalin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import fenvalin.R;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.User;
import fenvalin.server.BEHandler;

public class DistrictsActivity extends AppCompatActivity {

    ListView listView;

    User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_districts);

        // With cached data the user jumps straight to the client list and this screen is closed;
        // setup below still runs.
        if (DefaultsHelper.hasCache()) {
            Intent clientsActivityIntent = new Intent(this, ClientsActivity.class);
            this.startActivity(clientsActivityIntent);
            this.finish();
        }

        // Get the layout views from the xml
        listView = findViewById(R.id.districts_list_view);

        // To change the title

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_districts_activity);
        }

        // Read from the "currentUser" extra; null when the starting intent has none.
        currentUser = (User) getIntent().getSerializableExtra("currentUser");

        displayContentList();
    }

    public void displayContentList() {
        // Rows come from districtsFull, so a row's position is the district index used with both
        // district arrays in the other activities.
        ArrayAdapter<String> districtsAdapter = new ArrayAdapter<String>(this, R.layout.district_item_list, getResources().getStringArray(R.array.districtsFull));

        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The network is checked before the index is saved, so an offline tap leaves the
                // previous district in place.
                if (!BEHandler.getInstance().isNetworkAvailable()) {
                    String errorText = getResources().getString(R.string.no_internet_connection);
                    Toast toast = Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                // Save the District value in the shared preferences
                DefaultsHelper.setDistrictIndex(getApplicationContext(), position);
                // Show intent to go to the next view. Clients view
                Intent clientsActivityIntent = new Intent(DistrictsActivity.this, ClientsActivity.class);
                // Unlike the cache path, this screen is not finished, so back from the client list
                // returns here.
                DistrictsActivity.this.startActivity(clientsActivityIntent);

            }
        });

        listView.setAdapter(districtsAdapter);
    }

}
