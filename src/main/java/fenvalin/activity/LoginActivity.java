/*
 * Signs a user in against the backend and opens DistrictsActivity. When DefaultsHelper reports
 * cached data, onCreate goes straight to DistrictsActivity and finishes without building the form.
 * Otherwise it wires the fields and button, shows the app version and starts location through
 * InventoryApplication. login checks the network and the inputs, disables the button and queues a
 * BEHandler request; the response listener parses the user, opens the next screen and stores the
 * user id and responsabil value in DefaultsHelper.
 */
package fenvalin.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.User;
import fenvalin.server.BEHandler;

public class LoginActivity extends AppCompatActivity {

    EditText usernameEt, passwordEt;
    Button loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Are we supposed to login ?
        if(DefaultsHelper.hasCache()){
            // Finishing and returning here means this activity leaves the back stack and none of
            // the setup below runs, including the location start.
            Intent intent = new Intent(LoginActivity.this , DistrictsActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Portrait is locked only below Android O, the same as in the other activities.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        getSupportActionBar().setTitle(R.string.title_login_activity);

        // Tint the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        usernameEt = findViewById(R.id.username_edittext);
        passwordEt = findViewById(R.id.password_edittext);
        loginBtn = findViewById(R.id.login_button);

        // Each field hides the keyboard when it loses focus, so moving to the other field or the
        // button doesn't leave it open.
        usernameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){hideKeyboard(v);}
            }
        });
        passwordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){hideKeyboard(v);}
            }
        });

        loginBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButtonPressed();
            }
        });

        // Update Version number
        try {
            // Shows "v." followed by versionName and then versionCode in parentheses; if the
            // package lookup fails, the stack trace is printed and the label keeps its layout
            // text.
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int versionCode = pInfo.versionCode;

            TextView versionTextView = findViewById(R.id.versionTextView);
            versionTextView.setText("v." + version + "(" + versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Location is started only on the path that shows the login form.
        InventoryApplication.getInstance().initializeLocation(this);
    }

    public void loginButtonPressed(){
        // String.valueOf turns the Editable contents into plain strings; no trimming is done, so
        // spaces alone pass the empty check in login.
        login(String.valueOf(usernameEt.getText()),String.valueOf(passwordEt.getText()));
    }

    /**
     * Both early returns happen before the button is disabled, so a rejected attempt never leaves
     * the button stuck.
     */
    public void login(String username, String password) {
        if( !BEHandler.getInstance().isNetworkAvailable() ){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection),Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty username or password stops here with a toast, and no request is sent.
        if(username.length() == 0 || password.length() == 0) {
            Toast.makeText(getApplicationContext(), "User si parola obligatorii",Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button while the request is in flight blocks duplicate logins; both Volley
        // listeners enable it again before anything else.
        loginBtn.setEnabled(false);
        RequestQueue requestQueue = InventoryApplication.getInstance().getRequestQueue();

        BEHandler handler = BEHandler.getInstance();
        Request<?> postRequest = handler.login(username, password,
            new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    loginBtn.setEnabled(true);
                    if(response == null){
                        return;
                    }
                    try {
                        JSONObject respObj = new JSONObject(String.valueOf(response));
                        String errorStr = respObj.optString("error");

                        // optString gives "" for a missing key, so an empty text means no error.
                        if (!errorStr.isEmpty()){
                            Toast.makeText(getApplicationContext(), errorStr,Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The user is read from the first element of the data array; a missing
                        // array or element throws JSONException and gives the generic server error
                        // toast.
                        JSONArray responseData = respObj.getJSONArray("data");
                        User loggedUser = new User(responseData.getJSONObject(0));

                        // The user object travels to DistrictsActivity as an extra named
                        // "currentUser". This activity is not finished on this path, so Back
                        // returns to the form.
                        Intent intent = new Intent(LoginActivity.this, DistrictsActivity.class);
                        intent.putExtra("currentUser", loggedUser);
                        startActivity(intent);
                        // The user id and responsabil value are stored after the next screen has
                        // been started.
                        DefaultsHelper.setUserId(getApplicationContext(), loggedUser.getId());
                        DefaultsHelper.setResponsabil(loggedUser.getResponsabil());

                    } catch (JSONException e) {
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
                    // For network and HTTP failures the button is enabled again and Volley's error
                    // text is shown.
                    loginBtn.setEnabled(true);
                    Toast.makeText(getApplicationContext(),"Local error: " + error, Toast.LENGTH_SHORT).show();
                }
            }
        );
        requestQueue.add(postRequest);
    }

    /**
     * Works from any view in the window, because only its window token is passed to the input
     * method manager.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
