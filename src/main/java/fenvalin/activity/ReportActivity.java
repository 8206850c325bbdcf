/*
 * Shows a read-only summary of a report built from strings passed in the launching intent (client,
 * point of sale and cabinet) plus the current local date and time, and asks the user to confirm
 * it. Back finishes without setting a result, so the caller gets RESULT_CANCELED. Confirm finishes
 * with RESULT_OK and kReportConfirmed set to true, which is the only way the caller receives a
 * positive result.
 */
package fenvalin.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import fenvalin.R;

public class ReportActivity extends AppCompatActivity {

    /**
     * The caller has to use these extra keys; any missing string extra leaves its text view empty.
     */
    public static String kClientInfo = "clientInfo";
    public static String kPosInfo = "posInfo";
    public static String kCabinetInfo = "cabinetInfo";
    public static String kCabinetNotExist = "notExists";
    public static String kReportConfirmed = "reportConfirmed";

    TextView clientInfoTf;
    TextView posInfoTf;
    TextView dateInfoTf;
    TextView ladaInfoTf;
    TextView notExistsTextView;
    Button backBtn;
    Button confirmBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Request portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        Intent intent = getIntent();

        String clientInfo = intent.getStringExtra(kClientInfo);
        clientInfoTf = findViewById(R.id.client_info_tv);
        clientInfoTf.setText(clientInfo);

        String posInfo = intent.getStringExtra(kPosInfo);
        posInfoTf = findViewById(R.id.pos_info_tv);
        posInfoTf.setText(posInfo);

        String cabinetInfo = intent.getStringExtra(kCabinetInfo);
        ladaInfoTf = findViewById(R.id.lada_info_tv);
        ladaInfoTf.setText(cabinetInfo);

        // Defaults to true, so the not-exists notice is shown whenever the caller omits this flag.
        Boolean cabinetNotExists = intent.getBooleanExtra(kCabinetNotExist, true);
        notExistsTextView = findViewById(R.id.cabinet_not_exists_tv);
        notExistsTextView.setVisibility(cabinetNotExists ? View.VISIBLE : View.GONE);

        dateInfoTf = findViewById(R.id.date_info_tv);
        // The 24-hour year-month-day hours:minutes pattern, in the device's default locale and
        // time zone, records when the screen was opened, not when the user confirms.
        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String reportDateString = "Data: " + dateFormatLocal.format(Calendar.getInstance().getTime());
        dateInfoTf.setText(reportDateString);


        backBtn = findViewById(R.id.button_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        confirmBtn = findViewById(R.id.button_confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(kReportConfirmed, true);
                // Only a true flag is ever returned; the caller tells confirm and back apart by
                // the result code and this extra.
                setResult(RESULT_OK, returnIntent);

                finish();
            }
        });
    }
}
