/*
 * Gathers static logging helpers under the tag DCS. longInfo and the Object overload of
 * writeToFile prepare their input and forward it to the simpler String methods.
 */
package fenvalin.server;

import android.database.Cursor;
import android.os.Environment;

/**
 * Clasa utilitara.
 */
class Logger {

    private static final boolean DEBUG_MODE = false;
    private static final String TAG = "DCS";
    /**
     * Resolved once when the class loads, from the external storage directory plus a slash.
     */
    private static String DEBUG_FILE_PATH = Environment.getExternalStorageDirectory().toString() + "/";

    public static void d(String string) {
    }

    public static void i(String tag, String string) {
    }

    public static void d(String tag, String string) {
    }

    public static void i(String string) {
    }

    public static void e(String string) {
    }

    public static void e(String tag, String string) {
    }

    public static void printCursor(Cursor c) {
        // Delegates with an empty tag.
        printCursor("", c);
    }

    public static void printCursor(String tag, Cursor c) {
    }

    public static void longInfo(String tag, String str) {
        // Splits the text recursively into 4000-character pieces: a 9000-character string goes out
        // as 4000, then 4000, then the last 1000, each passed to d.
        if (str.length() > 4000) {
            d(tag, str.substring(0, 4000));
            longInfo(tag, str.substring(4000));
        } else
            d(tag, str);
    }

    public static void w(String err) {
    }

    public static void w(String tag, String err) {
    }

    public static void v(String err) {
    }

    public static void v(String tag, String err) {
    }

    public static void writeToFile(String fileName, String content) {
    }

    public static void writeToFile(String fileName, Object object) {
        // Null objects are skipped; any other object is written through its toString.
        if (object != null) {
            writeToFile(fileName, object.toString());
        }
    }

}
