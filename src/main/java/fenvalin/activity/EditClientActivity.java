/*
 * A form for creating a client or editing one passed in the intent, under the extra keys defined
 * by ClientsActivity. Save first shows a dialog listing the field values; confirming calls
 * saveClientInfo, which checks the network and the name, builds a JSON object and sends it through
 * BEHandler on the app's request queue. On a success reply the client built from the server's
 * "data" is returned as RESULT_OK together with the list position received at start, so
 * ClientsActivity can insert or replace it; cancel finishes with no result.
 */
package fenvalin.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Client;
import fenvalin.server.BEHandler;

public class EditClientActivity extends AppCompatActivity {

    /**
     * Form fields, each also added to myEditTextList in the order they are looked up in onCreate.
     */
    EditText clientName, clientCodFiscal, clientNumarRegistru,
            adresa, localitate, judet,
            telefon;
    Button cancelBtn, saveBtn;
    Client client;
    /**
     * -1 when the form was opened for a new client, otherwise the client's index in the caller's
     * full list; echoed back unchanged in the result.
     */
    Integer clientListPosition;
    ProgressDialog progress;

    /**
     * Holds all seven form fields in the order they are looked up in onCreate.
     */
    ArrayList<EditText> myEditTextList;
    ActionBar actionBar;

    Context mContext;

    /**
     * Runs before onCreate; mContext refers to the activity itself so the anonymous listeners can
     * hand it to the dialog builder, where this would be the listener.
     */
    public EditClientActivity() {
        this.myEditTextList = new ArrayList<EditText>();
        this.mContext = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_client);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        actionBar = getSupportActionBar();

        // To change the status color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // Keeps the keyboard hidden when the form opens, even though the fields are editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // get the reference of EditText components
        clientName = findViewById(R.id.client_name);
        myEditTextList.add(clientName);
        clientCodFiscal = findViewById(R.id.client_cod_fiscal);
        myEditTextList.add(clientCodFiscal);
        clientNumarRegistru = findViewById(R.id.client_numar_registru);
        myEditTextList.add(clientNumarRegistru);
        adresa = findViewById(R.id.client_adresa);
        myEditTextList.add(adresa);
        localitate = findViewById(R.id.client_localitate);
        myEditTextList.add(localitate);
        judet = findViewById(R.id.client_judet);
        myEditTextList.add(judet);
        telefon = findViewById(R.id.client_telefon);
        myEditTextList.add(telefon);

        // adding a click listener to button
        saveBtn = findViewById(R.id.save_button);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on the confirmation uses the Material alert theme; older
                    // versions get the default dialog theme.
                    builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(mContext);
                }

                // build message
                String infoMessage = getResources().getString(R.string.entity_name) + " " + EditClientActivity.this.clientName.getText();
                infoMessage += "\n" + getResources().getString(R.string.client_tax_number) + " " + EditClientActivity.this.clientCodFiscal.getText();
                infoMessage += "\n" + getResources().getString(R.string.client_jreg) + " " + EditClientActivity.this.clientNumarRegistru.getText();
                infoMessage += "\n" + getResources().getString(R.string.entity_address) + " " + EditClientActivity.this.adresa.getText();
                infoMessage += "\n" + getResources().getString(R.string.entity_city) + " " + EditClientActivity.this.localitate.getText();
                infoMessage += "\n" + getResources().getString(R.string.entity_region) + " " + EditClientActivity.this.judet.getText();
                infoMessage += "\n" + getResources().getString(R.string.entity_phone) + " " + EditClientActivity.this.telefon.getText();

                builder.setTitle(R.string.save_confirmation_title)
                        .setMessage(infoMessage)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Network and name checks run only now, after the user has
                                // confirmed.
                                EditClientActivity.this.saveClientInfo();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // do nothing, leave the dialog
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        // add click listener to cancel button
        cancelBtn = findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult returns RESULT_CANCELED, which ClientsActivity
                // ignores.
                EditClientActivity.this.finish();
            }
        });

        // Get the Intent that started this activity and extract the selected client
        Intent intent = getIntent();
        client = (Client) intent.getSerializableExtra(ClientsActivity.kSelectedClient);
        // A missing extra, as when opened from the add button, reads as -1 and marks a new client.
        clientListPosition = intent.getIntExtra(ClientsActivity.kClientListPosition, -1);

        // Get the name of this district
        String districtName = getResources().getStringArray(R.array.districtsFull)[DefaultsHelper.getDistrictIndex()];
        // The district field is filled before the client branch and the branch never overwrites
        // it, so an edited client also shows the current district.
        judet.setText(districtName);

        if (client == null) {
            // Create new client
            // Set control title
            actionBar.setTitle(R.string.title_add_client);
        } else {
            // Set control title
            actionBar.setTitle(getResources().getString(R.string.title_edit_client) + client.getName());

            // Display info from the client
            clientName.setText(client.getName(), TextView.BufferType.EDITABLE);
            clientCodFiscal.setText(client.getCodFiscal(), TextView.BufferType.EDITABLE);
            clientNumarRegistru.setText(client.getNumarRegistru(), TextView.BufferType.EDITABLE);
            adresa.setText(client.getAdresa(), TextView.BufferType.EDITABLE);
            localitate.setText(client.getLocalitate(), TextView.BufferType.EDITABLE);
            telefon.setText(client.getTelefon(), TextView.BufferType.EDITABLE);
        }

        // Created last in onCreate; saveClientInfo shows it and both request handlers dismiss it.
        progress = new ProgressDialog(this);
        progress.setTitle(R.string.please_wait);
        progress.setCancelable(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Steps run in order: network check, non-empty name, JSON build, progress dialog, request. The
     * name check counts raw characters, so a name of only spaces passes.
     */
    public void saveClientInfo() {
        if (!BEHandler.getInstance().isNetworkAvailable()) {
            String errorText = getResources().getString(R.string.no_internet_connection);
            Toast toast = Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        // Check against empty name
        if (clientName.getText().length() == 0) {
            Toast.makeText(getApplicationContext(),"Name cannot be empty",Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonInfo = new JSONObject();
        try {
            // Generate array from the input
            jsonInfo.put("id", clientListPosition == -1 ? "0" : client.getId());
            jsonInfo.put("name", clientName.getText().toString());
            jsonInfo.put("codFiscal", clientCodFiscal.getText().toString());
            jsonInfo.put("numarRegistru", clientNumarRegistru.getText().toString());
            jsonInfo.put("adresa", adresa.getText().toString());
            jsonInfo.put("localitate", localitate.getText().toString());
            // The district sent comes from the districts array at the stored index, not from the
            // district field on the form.
            jsonInfo.put("judet", getResources().getStringArray(R.array.districts)[DefaultsHelper.getDistrictIndex()]);
            jsonInfo.put("telefon", telefon.getText().toString());
            jsonInfo.put("userID", DefaultsHelper.getUserId());
        } catch (JSONException e) {
            // A failed put is only logged, and the request still goes out with the fields added
            // before it.
            e.printStackTrace();
        }

        progress.show();

        RequestQueue queue = InventoryApplication.getInstance().getRequestQueue();
        // request a value from the server
        queue.add(BEHandler.getInstance().updateClientInfo(jsonInfo,
                // on response
                response -> {
                    progress.dismiss();

                    if (response == null) {
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_connection), Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject(String.valueOf(response));
                        // Check error
                        String errorText = obj.optString("error");
                        // A non-empty "error" wins even if "success" is also present; the form
                        // stays open for another try.
                        if (!errorText.isEmpty()) {
                            Toast toast = Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        String successText = obj.optString("success");
                        // When the reply has neither text, nothing further happens and the form
                        // stays open.
                        if (!successText.isEmpty()) {
                            Toast toast = Toast.makeText(getApplicationContext(), successText, Toast.LENGTH_SHORT);
                            toast.show();

                            // getJSONArray throws when "data" is missing, which ends in the
                            // "Server error!" toast; only the first element is taken as the saved
                            // client.
                            JSONArray clientsArray = obj.getJSONArray("data");
                            Client updatedClient = new Client(clientsArray.optJSONObject(0));

                            Intent intent = new Intent();
                            intent.putExtra(ClientsActivity.kSelectedClient, updatedClient);
                            // The original position goes back so ClientsActivity inserts the
                            // client for -1 or replaces the entry at that index.
                            intent.putExtra(ClientsActivity.kClientListPosition, clientListPosition);

                            // The result is set before finish, since it must be in place when the
                            // activity closes.
                            EditClientActivity.this.setResult(RESULT_OK, intent);

                            EditClientActivity.this.finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Server error!", Toast.LENGTH_SHORT).show();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Server error!", Toast.LENGTH_SHORT).show();
                    }

                },
                // on error
                error -> {
                    // Network failures dismiss the dialog and leave the form open with its input
                    // intact.
                    progress.dismiss();
                    Toast.makeText(getApplicationContext(),"Local error: "+ error,Toast.LENGTH_SHORT).show();
                }));
    }
}
