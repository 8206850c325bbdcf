/*
 * Collects a point of sale's details on a form and sends them to the backend, either as a new
 * record for a client or as an edit of an existing one. onCreate reads the Pos, Client and list
 * position from the launching Intent; a position of -1 selects add mode, and any other value fills
 * the fields from the Pos. The save button shows a summary for confirmation, then savePosInfo
 * builds a JSON body and queues a Volley request through BEHandler. On a success reply the
 * activity returns the server's Pos and the same list position to its caller and finishes.
 */
package fenvalin.activity;

import android.app.Activity;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Client;
import fenvalin.model.Pos;
import fenvalin.server.BEHandler;

/**
 * Must be started with PosesActivity extras; in edit mode the Pos extra must be present, because
 * onCreate reads from it.
 */
public class EditPosActivity extends AppCompatActivity {

    ActionBar actionBar;
    Context mContext = this;
    ArrayList<EditText> myEditTextList = new ArrayList<EditText>();
    EditText posNume, posAdresa, posOras, posJudet, posPersContact, posTelefon;
    RadioButton diRadioBtn, ddRadioBtn, psRadioBtn, ikaRadioBtn;
    RadioGroup radioGroup;
    EditText codUnic;
    Button generateCod;
    ProgressDialog progress;
    Pos pos;
    Client client;
    /**
     * Set to -1 when the Intent carries no position, which isNewPos treats as add mode; otherwise
     * the row index is passed back unchanged in the result.
     */
    Integer posListPosition;
    /**
     * The pool that random() draws from, so generated codes hold digits only.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789";

    Button posCancelBtn;
    Button posSaveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pos);
        // Portrait is locked only below Android O; from O on the activity follows the device
        // orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        actionBar = getSupportActionBar();
        // Tint the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        // Keeps the soft keyboard closed when the form opens, even though the first field is
        // editable.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        posNume = findViewById(R.id.pos_nume);
        myEditTextList.add(posNume);
        posAdresa = findViewById(R.id.pos_adresa);
        myEditTextList.add(posAdresa);
        posOras = findViewById(R.id.pos_oras);
        myEditTextList.add(posOras);
        posJudet = findViewById(R.id.pos_judet);
        myEditTextList.add(posJudet);
        posPersContact = findViewById(R.id.pos_persoana_contact);
        myEditTextList.add(posPersContact);
        posTelefon = findViewById(R.id.pos_telefon);
        myEditTextList.add(posTelefon);

        codUnic = findViewById(R.id.cod_unic);

        diRadioBtn = findViewById(R.id.di_radio_button);
        ddRadioBtn = findViewById(R.id.dd_radio_button);
        psRadioBtn = findViewById(R.id.ps_radio_button);
        ikaRadioBtn = findViewById(R.id.ika_radio_button);
        radioGroup = findViewById(R.id.radio_group);

        generateCod = findViewById(R.id.generate_cod);
        generateCod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites any code the user typed or that came from the Pos with a fresh
                // six-digit code.
                codUnic.setText(random(), TextView.BufferType.EDITABLE);
            }
        });


        // Client is needed only for a new point of sale, and Pos only for an edit; the unused one
        // may be absent.
        Intent intent = getIntent();
        client = (Client) intent.getSerializableExtra(ClientsActivity.kSelectedClient);
        pos = (Pos)intent.getSerializableExtra(PosesActivity.kSelectedPos);
        posListPosition = intent.getIntExtra(PosesActivity.kPosListPosition,-1);
        // The county field always starts with the full name at the stored district index; in edit
        // mode nothing below replaces it with the Pos's own value.
        String[] districtsFull = getResources().getStringArray(R.array.districtsFull);
        String fullDistrictName = districtsFull[DefaultsHelper.getDistrictIndex()];
        posJudet.setText(fullDistrictName);


        if(posListPosition == -1){
            actionBar.setTitle(R.string.title_add_pos);
        } else {
            // The edit title is the resource text with the point of sale's name added directly,
            // with no separator inserted here.
            actionBar.setTitle( getResources().getString(R.string.title_edit_pos) + pos.getNume() );

            posNume.setText(pos.getNume(), TextView.BufferType.EDITABLE);
            posAdresa.setText(pos.getAdresa(), TextView.BufferType.EDITABLE);
            posOras.setText(pos.getOras(), TextView.BufferType.EDITABLE);
            codUnic.setText(pos.getCodUnic(), TextView.BufferType.EDITABLE);
            posPersContact.setText(pos.getPersoanaContact(), TextView.BufferType.EDITABLE);
            posTelefon.setText(pos.getTelefon(), TextView.BufferType.EDITABLE);

            // Maps the stored channel code to its radio button; a value outside DI, DD, PS and IKA
            // leaves no button checked, and stringForCanalDistributie then returns an empty string
            // on save.
            if (pos.getCanalDistributie().equals("DI")) {
                diRadioBtn.setChecked(true);
            } else if(pos.getCanalDistributie().equals("DD")) {
                ddRadioBtn.setChecked(true);
            } else if(pos.getCanalDistributie().equals("PS")) {
                psRadioBtn.setChecked(true);
            } else if(pos.getCanalDistributie().equals("IKA")) {
                ikaRadioBtn.setChecked(true);
            }
        }

        posCancelBtn = findViewById(R.id.pos_cancel_button);
        posCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        posSaveBtn = findViewById(R.id.pos_save_button);
        posSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(mContext);
                }

                // The confirmation text repeats every field, one per line, so the user can check
                // the values before anything is sent; the channel is shown as its code.
                String bodyString = getResources().getString(R.string.entity_name) + " " + posNume.getText();
                bodyString += "\n" + getResources().getString(R.string.entity_address) + " " + posAdresa.getText();
                bodyString += "\n" + getResources().getString(R.string.entity_city) + " " + posOras.getText();
                bodyString += "\n" + getResources().getString(R.string.entity_region) + " " + posJudet.getText();
                bodyString += "\n" + getResources().getString(R.string.pos_contact_person) + " " + posPersContact.getText();
                bodyString += "\n" + getResources().getString(R.string.entity_phone) + " " + posTelefon.getText();
                bodyString += "\n" + getResources().getString(R.string.pos_distribution_channel) + " " + stringForCanalDistributie();
                bodyString += "\n" + getResources().getString(R.string.pos_unique_code) + " " + codUnic.getText();

                builder.setTitle(R.string.save_confirmation_title)
                        .setMessage(bodyString)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing is sent until the user confirms; the negative button
                                // just closes the dialog and keeps the form as it is.
                                savePosInfo();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        // Built once here and reused for every save; it cannot be cancelled, so it stays up until
        // one of the two Volley listeners dismisses it.
        progress = new ProgressDialog(this);
        progress.setTitle(R.string.please_wait);
        progress.setCancelable(false);

        // Only the tablet resource flag triggers the larger text sizes; phones keep the layout's
        // sizes.
        if( getResources().getBoolean(R.bool.isTablet) ){
            updateTabletTextSize();
        }
    }

    /**
     * setTextSize(float) uses scaled pixels, so fields get 30 sp while labels and radio buttons
     * get 20 sp.
     */
    void updateTabletTextSize(){
        posNume.setTextSize(30); posAdresa.setTextSize(30); posOras.setTextSize(30);
        codUnic.setTextSize(30); posPersContact.setTextSize(30);
        posTelefon.setTextSize(30); posJudet.setTextSize(30);
        //Labels
        Integer labelsSize = 20;
        ((TextView)findViewById(R.id.label_nume)).setTextSize(labelsSize);
        ((TextView)findViewById(R.id.label_adresa)).setTextSize(labelsSize);
        ((TextView)findViewById(R.id.label_oras)).setTextSize(labelsSize);
        ((TextView)findViewById(R.id.label_judet)).setTextSize(labelsSize);
        ((TextView)findViewById(R.id.label_persoana_contact)).setTextSize(labelsSize);
        ((TextView)findViewById(R.id.label_telefon)).setTextSize(labelsSize);
        ((TextView)findViewById(R.id.label_canal_distributie)).setTextSize(labelsSize);
        ((TextView)findViewById(R.id.label_cod_unic)).setTextSize(labelsSize);


        diRadioBtn.setTextSize(20);
        ddRadioBtn.setTextSize(20);
        psRadioBtn.setTextSize(20);
        ikaRadioBtn.setTextSize(20);
    }

    /**
     * Depends only on the list position, not on whether a Pos was passed.
     */
    public Boolean isNewPos(){
        if(posListPosition == -1){ return true; }
        return false;
    }

    /**
     * Does nothing but show a toast when there is no network, so the progress dialog is never
     * shown in that case.
     */
    public void savePosInfo(){
        if( !BEHandler.getInstance().isNetworkAvailable() ){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection),Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject params = new JSONObject();
        try {
            // A new point of sale is sent with id "0", and an edit sends the existing id.
            params.put("id", isNewPos() ? "0" : pos.getId() );
            params.put("userID", DefaultsHelper.getUserId());
            // The client id comes from the Client extra for a new record and from the Pos itself
            // for an edit.
            params.put("clientID", isNewPos() ? client.getId() : pos.getClientID() );
            params.put("nume", posNume.getText());
            params.put("adresa", posAdresa.getText());
            params.put("oras", posOras.getText());
            // The county sent comes from the districts array at the stored district index, not
            // from the text in the county field or from districtsFull.
            params.put("judet", getResources().getStringArray(R.array.districts)[ DefaultsHelper.getDistrictIndex() ]);
            params.put("canalDistributie", stringForCanalDistributie());
            params.put("codUnic", codUnic.getText());
            params.put("persoanaContact", posPersContact.getText());
            params.put("telefon", posTelefon.getText());
        } catch (JSONException e) {
            // If building the body fails, the error is only printed and the request is still sent
            // with the keys put so far.
            e.printStackTrace();
        }
        // Shown before queuing; each response path dismisses it first, before any other check.
        progress.show();
        RequestQueue requestQueue = InventoryApplication.getInstance().getRequestQueue();
        BEHandler handler = BEHandler.getInstance();
        Request<?> postRequest = handler.updatePosInfo(params,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        progress.dismiss();
                        // A null reply dismisses the dialog and leaves the form open with no
                        // message.
                        if(response == null){
                            return;
                        }
                        try {
                            // The reply is turned into text and parsed again, so any object whose
                            // String.valueOf gives JSON is accepted.
                            JSONObject respObj = new JSONObject(String.valueOf(response));
                            // optString returns "" when the key is absent.
                            String errorStr = respObj.optString("error");

                            // A non-empty error wins over success; the toast shows the server text
                            // and the form stays open for another try.
                            if (!errorStr.isEmpty()){
                                Toast.makeText(getApplicationContext(), errorStr,Toast.LENGTH_SHORT).show();
                                return;
                            }
                            String successStr = respObj.optString("success");
                            // If the reply has neither an error nor a success text, nothing
                            // happens and the form stays open.
                            if(!successStr.isEmpty()){
                                Toast.makeText(getApplicationContext(), successStr, Toast.LENGTH_SHORT).show();
                                JSONArray respData = respObj.getJSONArray("data");
                                // The saved Pos is rebuilt from the first element of the data
                                // array, so values set by the server replace what the user typed.
                                pos = new Pos(respData.optJSONObject(0));
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra(PosesActivity.kSelectedPos, pos);
                                // The caller gets back the same position it sent, -1 for a new
                                // record, which lets it tell an insert from a replacement.
                                resultIntent.putExtra(PosesActivity.kPosListPosition, posListPosition);
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON and a ParseException from building the Pos both end
                            // in the same generic toast, with the form kept open.
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Server error!", Toast.LENGTH_SHORT).show();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Server error!", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures reported by Volley show the error's text, and
                        // the form stays open.
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(),"Local error: " + error, Toast.LENGTH_SHORT).show();
                    }
                }
        );
        requestQueue.add(postRequest);
    }

    /**
     * Turns the checked radio button into the channel code sent to the server and shown in the
     * confirmation.
     */
    public String stringForCanalDistributie(){
        int selectedId = radioGroup.getCheckedRadioButtonId();
        switch (selectedId){
            case R.id.di_radio_button:
                return "DI";
            case R.id.dd_radio_button:
                return "DD";
            case R.id.ps_radio_button:
                return "PS";
            case R.id.ika_radio_button:
                return "IKA";
            // getCheckedRadioButtonId returns -1 when nothing is checked, which lands here, so the
            // channel is sent as an empty string.
            default:
                return "";
        }
    }

    /**
     * Builds a six-character code, each character drawn on its own from the ten digits, so leading
     * zeros are kept, for example "048213", and there are 1,000,000 possible codes. No check is
     * made against codes already used.
     */
    private static String random() {
        Random generator = new Random();
        StringBuilder randomStringBuilder = new StringBuilder(6);
        char tempChar;
        for (int i = 0; i < 6; i++){
            tempChar = ALLOWED_CHARACTERS.charAt(generator.nextInt(ALLOWED_CHARACTERS.length()));
            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }
}
