/*
 * Tests for the clients screen. Each test drives real activities through helpers inherited from
 * AppTestCase, then checks both the visible list and the records kept by the backend field, a
 * Backend that serves seeded data from memory. The usual path runs from sign-in to the district
 * list to the clients list. From there a test takes either the add button into EditClientActivity
 * or a row into PosesActivity and its edit button. The editor's result is handed back with
 * returnResult before the refreshed list is checked. DefaultsHelper holds the chosen district
 * index and the cached clients, poses and models, which several tests read or clear.
 */
package fenvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import backend.Backend;

import fenvalin.activity.ClientsActivity;
import fenvalin.activity.DistrictsActivity;
import fenvalin.activity.EditClientActivity;
import fenvalin.activity.PosesActivity;
import fenvalin.helper.DefaultsHelper;

public class ClientsTest extends AppTestCase {

    @Test
    public void pickedDistrictTitlesAndFillsClients() {
        DistrictsActivity districts = signIn("ana", "ana123");
        assertEquals("Chisinau\nBalti\nCahul\nOrhei\nSoroca\nUngheni\n", rows(districts.findViewById(R.id.districts_list_view)));

        // Row 1 of the district list is Balti, so the stored index must become 1 and the title and
        // rows must switch to that district. Gama comes before Delta, so this list is not sorted
        // by name.
        clickRow(districts, R.id.districts_list_view, 1);
        ClientsActivity clients = next(districts, ClientsActivity.class);
        ListView list = clients.findViewById(R.id.list_view);
        // The adapter appears only after the asynchronous clients load, so the rows are read after
        // waiting for it.
        waitFor(() -> list.getAdapter() != null);

        assertEquals(1, DefaultsHelper.getDistrictIndex());
        assertEquals("Clienti Balti", title(clients));
        assertEquals("Gama Alimente SA\nDelta Prod SRL\n", rows(list));
    }

    @Test
    public void clientsAreCachedWithPosesAndModelsUntilBack() {
        ClientsActivity clients = openClients();
        // The cache fills in the background after the list shows: three models, the clients, and
        // the first client's poses. The wait covers all of them, because any one read alone could
        // race the others.
        waitFor(() -> DefaultsHelper.getCachedModels().size() == 3 && DefaultsHelper.getCachedClients() != null
                && DefaultsHelper.getCachedPoses(DefaultsHelper.getCachedClients().get(0)) != null);

        assertTrue(DefaultsHelper.hasCache());
        assertEquals("Beta Gel SRL", DefaultsHelper.getCachedClients().get(1).getName());
        assertEquals(2, DefaultsHelper.getCachedPoses(DefaultsHelper.getCachedClients().get(0)).size());
        assertEquals("Arctic 300", DefaultsHelper.getCachedModels().get(1).getName());

        // Going back from the clients screen must drop the whole cache, so the cached clients read
        // as null, not as an empty list.
        clients.onBackPressed();
        assertFalse(DefaultsHelper.hasCache());
        assertNull(DefaultsHelper.getCachedClients());
    }

    @Test
    public void sideIndexJumpsToFirstClientOfLetter() {
        ClientsActivity clients = openClients();
        LinearLayout index = clients.findViewById(R.id.side_index);
        // There are two index entries, one for Alfa and one for Beta. Clicking the second, "b",
        // must select row 1, the first client whose name starts with b.
        assertEquals(2, index.getChildCount());
        assertEquals("b", ((TextView) index.getChildAt(1)).getText().toString());

        index.getChildAt(1).performClick();
        idle();

        assertEquals(1, ((ListView) clients.findViewById(R.id.list_view)).getSelectedItemPosition());
    }

    @Test
    public void searchMatchesNameInAnyCaseFiscalCodeOrPid() {
        ClientsActivity clients = openClients();
        SearchView search = clients.findViewById(R.id.search_view);
        ListView list = clients.findViewById(R.id.list_view);

        // Name matching ignores case ("bETA" finds Beta Gel) and the fiscal code matches as typed.
        // The pid match is case-sensitive: "P-7002" finds Beta Gel while "p-7002" finds nothing.
        // An empty query brings both clients back.
        search.setQuery("bETA", false);
        assertEquals("Beta Gel SRL\n", rows(list));
        search.setQuery("1003600011111", false);
        assertEquals("Alfa Market SRL\n", rows(list));
        search.setQuery("P-7002", false);
        assertEquals("Beta Gel SRL\n", rows(list));
        search.setQuery("p-7002", false);
        assertEquals("", rows(list));
        search.setQuery("", false);
        assertEquals("Alfa Market SRL\nBeta Gel SRL\n", rows(list));
    }

    @Test
    public void newClientIsSavedAndListedFirst() {
        ClientsActivity clients = openClients();
        click(clients, R.id.add_button);
        EditClientActivity edit = next(clients, EditClientActivity.class);
        assertEquals("Client nou", title(edit));
        // The district chosen earlier is prefilled as Chisinau, and the saved record below must
        // carry its code CH.
        assertEquals("Chisinau", text(edit, R.id.client_judet));

        type(edit, R.id.client_name, "Omega Frig SRL");
        type(edit, R.id.client_localitate, "Ialoveni");
        confirmSave(edit, R.id.save_button);
        waitFor(edit::isFinishing);
        returnResult(edit, clients);

        assertEquals("Omega Frig SRL\nAlfa Market SRL\nBeta Gel SRL\n", rows(clients.findViewById(R.id.list_view)));
        // Backend.record numbers a created record one past the highest id. With the four seeded
        // clients (two in Chisinau, two in Balti), the test expects id 5. userID must be 1, the id
        // of user record 1. The new client is listed ahead of the loaded ones.
        JsonObject saved = record("clients", 5);
        assertEquals("Omega Frig SRL", saved.get("nume").getAsString());
        assertEquals("CH", saved.get("judet").getAsString());
        assertEquals("1", saved.get("userID").getAsString());
    }

    @Test
    public void newClientIsListedWhenTheFirstLoadFailed() throws Exception {
        DistrictsActivity districts = signIn("ana", "ana123");
        // The backend is stopped before the district is picked, so the first clients load fails
        // with a "Local error" toast and the list gets no adapter.
        backend.stop();
        clickRow(districts, R.id.districts_list_view, 0);
        ClientsActivity clients = next(districts, ClientsActivity.class);
        assertTrue(waitForToast().contains("Local error"));
        assertNull(((ListView) clients.findViewById(R.id.list_view)).getAdapter());

        // A new Backend reads seed.json again when constructed, so it serves the seeded data on
        // the same port. The saved client must then show as the only row, even though no list was
        // ever loaded.
        backend = new Backend();
        backend.start();
        click(clients, R.id.add_button);
        EditClientActivity edit = next(clients, EditClientActivity.class);
        type(edit, R.id.client_name, "Omega Frig SRL");
        confirmSave(edit, R.id.save_button);
        waitFor(edit::isFinishing);
        returnResult(edit, clients);

        assertEquals("Omega Frig SRL\n", rows(clients.findViewById(R.id.list_view)));
    }

    @Test
    public void emptyClientNameIsRefused() {
        ClientsActivity clients = openClients();
        click(clients, R.id.add_button);
        EditClientActivity edit = next(clients, EditClientActivity.class);

        confirmSave(edit, R.id.save_button);

        // The refusal text is in English, while the backend's own error for an empty name is in
        // Romanian. So this check runs in the app before any request: the editor stays open and
        // the clients table keeps its four records.
        assertEquals("Name cannot be empty", waitForToast());
        assertFalse(edit.isFinishing());
        assertEquals(4, backend.table("clients").size());
    }

    @Test
    public void ownerEditsClientFromItsPointsOfSale() {
        ClientsActivity clients = openClients();
        // Row 1 (Beta Gel) is not owned by the signed-in user, so its points-of-sale screen has no
        // edit button; row 0 (Alfa Market) does.
        clickRow(clients, R.id.list_view, 1);
        PosesActivity notOwned = next(clients, PosesActivity.class);
        idle();
        assertNull(notOwned.findViewById(R.id.button_edit));
        notOwned.finish();

        clickRow(clients, R.id.list_view, 0);
        PosesActivity poses = next(clients, PosesActivity.class);
        idle();
        click(poses, R.id.button_edit);
        EditClientActivity edit = next(poses, EditClientActivity.class);
        assertEquals("Editare client: Alfa Market SRL", title(edit));
        assertEquals("J01/100", text(edit, R.id.client_numar_registru));

        type(edit, R.id.client_name, "Alfa Market Plus SRL");
        confirmSave(edit, R.id.save_button);
        waitFor(edit::isFinishing);
        returnResult(edit, poses);
        assertEquals("Client Alfa Market Plus SRL", title(poses));

        // The new name must reach the poses title, the clients list after going back, backend
        // record 1, and the first cached client, which shows the cache survived the trip through
        // both screens.
        poses.onBackPressed();
        returnResult(poses, clients);
        assertEquals("Alfa Market Plus SRL\nBeta Gel SRL\n", rows(clients.findViewById(R.id.list_view)));
        assertEquals("Alfa Market Plus SRL", record("clients", 1).get("nume").getAsString());
        assertEquals("Alfa Market Plus SRL", DefaultsHelper.getCachedClients().get(0).getName());
    }
}
