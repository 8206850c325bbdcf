package fenvalin.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the photos that the camera writes to external storage.
 */
public class PhotoHelper {

    /**
     * Returns <imageName>.jpg from the root of external storage, scaled to 800 px wide keeping the
     * aspect ratio.
     */
    public static Bitmap getLocalBitmap(String imageName) throws IOException {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + imageName + ".jpg";
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null) {
            throw new FileNotFoundException(path);
        }
        return Bitmap.createScaledBitmap(bmp, 800, bmp.getHeight() * 800 / bmp.getWidth(), true);
    }
}
