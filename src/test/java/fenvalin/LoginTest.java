/*
 * Tests for start-up and sign-in: the form shown on launch, cabinets saved offline surviving an
 * application restart, the user stored after success, and refusals shown as toasts. They also
 * cover skipping the form when a session exists and a password changed through BEHandler.
 * DefaultsHelper's user id stays 0 after a failed sign-in.
 */
package fenvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;

import fenvalin.activity.ClientsActivity;
import fenvalin.activity.DistrictsActivity;
import fenvalin.activity.LoginActivity;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Cabinet;
import fenvalin.server.BEHandler;

public class LoginTest extends AppTestCase {

    @Test
    public void startShowsSignInForm() {
        Activity login = launch();

        assertTrue(login instanceof LoginActivity);
        assertNotNull(InventoryApplication.getInstance().getRequestQueue());
        assertEquals("Autentificare", title(login));
        assertTrue(login.findViewById(R.id.username_edittext) instanceof EditText);
        assertTrue(login.findViewById(R.id.password_edittext) instanceof EditText);
        assertEquals("Autentificare", text(login, R.id.login_button));
        assertEquals("v.2.3(7)", text(login, R.id.versionTextView));
    }

    @Test
    public void restartRestoresCabinetsSavedOffline() {
        setNetwork(false);
        Cabinet cabinet = new Cabinet();
        cabinet.setPosID(1);
        InventoryApplication app = InventoryApplication.getInstance();
        app.addCabinetOffline(cabinet);

        // With the network off, addCabinetOffline keeps the cabinet locally. Terminating and
        // recreating the application must rebuild the list from what was stored. That is why the
        // restored cabinet is a different object, yet still has posID 1 and is flagged
        // isLocalOnly.
        app.onTerminate();
        app.onCreate();

        assertEquals(1, app.cabinets.size());
        assertNotSame(cabinet, app.cabinets.get(0));
        assertTrue(app.cabinets.get(0).isLocalOnly);
        assertEquals(1, app.cabinets.get(0).getPosID());
    }

    @Test
    public void signInStoresUserAndOpensDistricts() {
        DistrictsActivity districts = signIn("ion", "ion123");

        assertEquals("Raioane", title(districts));
        assertEquals(2, (int) DefaultsHelper.getUserId());
        assertEquals("Ion Rusu", DefaultsHelper.getResponsabil());
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = (LoginActivity) launch();
        // A missing password is refused in the app with its own message. A wrong one gets the
        // backend's login error text, which arrives only after the request, hence the waitFor
        // around the toast.
        type(login, R.id.username_edittext, "ana");
        click(login, R.id.login_button);
        assertEquals("User si parola obligatorii", waitForToast());

        type(login, R.id.password_edittext, "wrong");
        click(login, R.id.login_button);
        waitFor(() -> "Utilizator sau parola gresita".equals(waitForToast()));
        // After the refusals no activity may have started, and no user id may have been stored.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, (int) DefaultsHelper.getUserId());
    }

    @Test
    public void resumeGoesStraightToClients() {
        ClientsActivity first = openClients();
        first.finish();

        // Opening clients once leaves a session with Chisinau chosen. A fresh launch must then
        // finish the login screen at once and pass through districts straight to the Chisinau
        // clients.
        Activity login = launch();
        DistrictsActivity districts = next(login, DistrictsActivity.class);
        assertTrue(login.isFinishing());
        ClientsActivity clients = next(districts, ClientsActivity.class);
        assertEquals("Clienti Chisinau", title(clients));
        assertEquals("Alfa Market SRL\nBeta Gel SRL\n", rows(clients.findViewById(R.id.list_view)));
    }

    @Test
    public void changedPasswordIsTheOneSignInNeeds() {
        launch();
        InventoryApplication.getInstance().getRequestQueue().add(BEHandler.getInstance().updatePassword("ana", "nou456", response -> { }, error -> { }));
        // updatePassword changes the in-memory users record, so the test polls that record until
        // it holds the new password.
        waitFor(() -> record("users", 1).get("password").getAsString().equals("nou456"));

        LoginActivity login = (LoginActivity) launch();
        type(login, R.id.username_edittext, "ana");
        type(login, R.id.password_edittext, "ana123");
        click(login, R.id.login_button);
        // From then on the old password gets the wrong-password toast, and only the new one
        // reaches the districts screen.
        assertEquals("Utilizator sau parola gresita", waitForToast());

        assertEquals("Raioane", title(signIn("ana", "nou456")));
    }
}
