/*
 * Provides the shared harness for the app's Robolectric tests. Each test gets a fresh Backend in
 * @Before, which is stopped in @After, along with granted location, camera and storage permissions
 * and the Picasso provider. The navigation helpers build on each other: launch starts the launcher
 * activity, next builds whatever an activity asked to start, and signIn, openClients, openPoses
 * and openCabinets chain these to reach deeper screens. Robolectric runs queued main-thread work
 * only when asked, so each action is followed by idle or waitFor, which polls a condition while
 * advancing the main looper.
 */
package fenvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import fenvalin.activity.CabinetsActivity;
import fenvalin.activity.ClientsActivity;
import fenvalin.activity.DistrictsActivity;
import fenvalin.activity.LoginActivity;
import fenvalin.activity.PosesActivity;

/**
 * Runs the app as its host does, against the stand-in backend started for each test; a test plays
 * only the device's and the user's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * A new instance is made for every test, so records one test writes never reach the next.
     * Subclasses read its tables through record.
     */
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        backend.start();
        // Registers Picasso's content provider, which is where Picasso.get() obtains its context,
        // so the image loads inside activities can run.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Granting these up front lets activities that check the permissions go ahead without
        // asking. A test can still deny some of them again before it launches.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Starts the activity of the manifest's launcher intent. */
    protected Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    protected Activity start(Intent intent) {
        try {
            // An intent without an explicit component fails here with a NullPointerException.
            // Callers pass launcher intents or intents the app started by class.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible, so the views are
            // attached before a test touches them.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Wrapping the exception in AssertionError means callers don't have to declare the
            // checked exception, and the run reports it as a failure.
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one asked for last, checking its class. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        // This waits because the start request can come from a callback that runs only once the
        // looper advances, such as after a network reply.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the shadow's queue, so the next call sees
        // the request that follows it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return expected.cast(start(intent));
    }

    /** Hands a finished activity's result to the activity that started it. */
    protected void returnResult(Activity child, Activity parent) {
        // receiveResult finds the request code by matching the child's intent against those the
        // parent started. So this works for children built from the parent's own started intent,
        // as next builds them.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // The 15 seconds of real time cover round trips to the Backend.
        waitFor(condition, 15000);
    }

    protected void waitFor(BooleanSupplier condition, long millis) {
        // The deadline uses the wall clock, not Robolectric's looper clock, because the background
        // threads run in real time. A condition that already holds returns without any idling.
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The test fails with "timed out" only after a check has found the condition false and
            // the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            try {
                // The sleep gives real background threads, such as network workers, time to post
                // their results before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void idle() {
        // Runs the main-looper tasks due within the next 10 ms and moves the looper clock forward
        // by that much. Repeated calls from waitFor therefore let delayed posts come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    protected String waitForToast() {
        // The toast text is not reset here, so a toast from an earlier action satisfies this at
        // once. Callers reset ShadowToast when they need a fresh one.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * setText notifies TextWatchers synchronously, as typing would.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so this assertion
        // catches a view that would ignore the tap.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String title(Activity activity) {
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    protected void clickRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The list's OnItemClickListener gets the position and id but a null view, so this suits
        // listeners that don't read the clicked view.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The text of each row that the list's adapter makes. */
    protected static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        // getView is called with a null convertView for every position, so each row is freshly
        // built and does not depend on which rows are on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row that is itself a TextView gives its text directly, and any other row is
            // flattened through rowText.
            rows.append(row instanceof TextView ? ((TextView) row).getText() : rowText(row)).append('\n');
        }
        return rows.toString();
    }

    private static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        collect(row, text);
        // trim drops the single space that collect leaves after the last text.
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        // Views are walked depth first with children in order, so texts appear in layout order.
        // TextViews that are invisible or gone are skipped. Because TextView is tested before
        // ViewGroup, a Button, which is a TextView, counts as text.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    protected DistrictsActivity signIn(String user, String password) {
        // launch has to open the login screen, or this cast throws.
        LoginActivity login = (LoginActivity) launch();
        type(login, R.id.username_edittext, user);
        type(login, R.id.password_edittext, password);
        click(login, R.id.login_button);
        // next waits for the districts screen to be started, which happens only after the login
        // reply has been handled.
        return next(login, DistrictsActivity.class);
    }

    /** Signs in as ana and opens the clients of Chisinau, waiting until they are listed. */
    protected ClientsActivity openClients() {
        DistrictsActivity districts = signIn("ana", "ana123");
        // Row 0 is the first district; the test data puts the clients used by the other tests
        // there.
        clickRow(districts, R.id.districts_list_view, 0);
        ClientsActivity clients = next(districts, ClientsActivity.class);
        ListView list = clients.findViewById(R.id.list_view);
        // The adapter is checked for null because the list gets it only after the clients arrive.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return clients;
    }

    /** Opens the points of sale of the client in that row, waiting until they are listed. */
    protected PosesActivity openPoses(ClientsActivity clients, int row) {
        clickRow(clients, R.id.list_view, row);
        PosesActivity poses = next(clients, PosesActivity.class);
        ListView list = poses.findViewById(R.id.pos_listview);
        // Unlike openClients, this expects the points-of-sale list to have its adapter already
        // when the screen starts.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return poses;
    }

    protected CabinetsActivity openCabinets(PosesActivity poses, int row) {
        clickRow(poses, R.id.pos_listview, row);
        CabinetsActivity cabinets = next(poses, CabinetsActivity.class);
        // Loading is taken as finished once the latest progress dialog is no longer showing. If no
        // progress dialog was ever shown, getLatestDialog returns null and this throws.
        waitFor(() -> !((ProgressDialog) ShadowProgressDialog.getLatestDialog()).isShowing());
        return cabinets;
    }

    protected static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null leaves no active network, which is what the app's connectivity checks see
        // as offline. Otherwise a connected Wi-Fi network is reported.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Taps save and answers yes in the confirmation dialog. */
    protected void confirmSave(Activity activity, int saveId) {
        click(activity, saveId);
        // The confirmation is taken to be the most recent dialog opened, so it must be the one the
        // save tap just showed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected JsonObject record(String table, int id) {
        // This is a linear scan that returns null when no record has that id. Every element must
        // be an object with a numeric id.
        for (JsonElement element : backend.table(table)) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
