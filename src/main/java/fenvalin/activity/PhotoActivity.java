/*
 * Displays one photo across the whole screen. onCreate reads the image source from the launching
 * intent, taking the Uri extra when present and otherwise the URL string. Picasso loads it into
 * the single ImageView asynchronously, so the view stays empty until the load completes.
 */
package fenvalin.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import fenvalin.R;

/**
 * Shows a cabinet photo full screen, from the local file in "imageUri" or else from the backend
 * URL in "imageUrl".
 */
public class PhotoActivity extends AppCompatActivity {

    ImageView photoImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, because requesting a
        // window feature after content is set throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo);

        photoImageView = findViewById(R.id.photo_imageview);

        Uri imageUri = getIntent().getParcelableExtra("imageUri");
        // The Uri extra takes priority, so an intent that carries both extras shows the local file
        // and never reads the URL.
        if (imageUri != null) {
            Picasso.get().load(imageUri).into(photoImageView);
        } else {
            Picasso.get().load(getIntent().getStringExtra("imageUrl")).into(photoImageView);
        }
    }
}
