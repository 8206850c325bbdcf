package fenvalin.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The capture screen handed to ScanOptions.setCaptureActivity.
 */
public class BarcodeScanningActivity extends CaptureActivity {
}
