/*
 * Tests for the points-of-sale screen reached from a client row. They cover the header fields, row
 * text with checked counts, and search. They also cover offline and failed loads falling back to
 * cached poses, reuse of row views, and adding or editing a point of sale. openPoses and
 * openCabinets come from AppTestCase, and the private posName reads a row's name without failing
 * on a list that is still short.
 */
package fenvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import fenvalin.activity.CabinetsActivity;
import fenvalin.activity.ClientsActivity;
import fenvalin.activity.EditPosActivity;
import fenvalin.activity.PosesActivity;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Pos;

public class PosesTest extends AppTestCase {

    @Test
    public void posesShowClientAndCheckedCounts() {
        PosesActivity poses = openPoses(openClients(), 0);

        // The header shows the client's fiscal code and a town line of the form "town, r.
        // district".
        assertEquals("Client Alfa Market SRL", title(poses));
        assertEquals("1003600011111", text(poses, R.id.client_cod_fiscal_textview));
        assertEquals("Chisinau, r. Chisinau", text(poses, R.id.client_oras_textview));
        // Each row ends with checked/total cabinets, taken from the backend's totalLaziVerificate
        // and totalLazi. "2/3" can only read this way, because the backend never counts more
        // checked than total. The second shop's "0/0" means it has no cabinets.
        assertEquals("Alfa Centru str. Stefan cel Mare 10, Chisinau 2/3 \uE830\nAlfa Botanica bd. Dacia 20, Chisinau 0/0 \uE830\n",
                rows(poses.findViewById(R.id.pos_listview)));
    }

    @Test
    public void clientWithoutAddressOrPhoneHidesThatBlock() {
        PosesActivity poses = openPoses(openClients(), 1);

        // Client row 1 has no address or phone, so the whole block holding the address view is
        // GONE and takes no space, while the town line still shows.
        assertEquals(View.GONE, ((View) poses.findViewById(R.id.client_adresa_textview).getParent()).getVisibility());
        assertEquals("Codru, r. Chisinau", text(poses, R.id.client_oras_textview));
    }

    @Test
    public void searchMatchesNameAddressOrCity() {
        PosesActivity poses = openPoses(openClients(), 0);
        SearchView search = poses.findViewById(R.id.search_view);
        ListView list = poses.findViewById(R.id.pos_listview);

        // Matching ignores case and looks at the name ("BOTANICA"), the address ("stefan" finds
        // only Alfa Centru) and the city ("chisinau" finds both). A town with no match leaves an
        // empty adapter, not a missing one.
        search.setQuery("BOTANICA", false);
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("stefan", false);
        assertEquals("Alfa Centru", posName(list, 0));
        search.setQuery("chisinau", false);
        assertEquals(2, list.getAdapter().getCount());
        search.setQuery("Balti", false);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void offlineOrFailedRequestShowsCachedPoses() {
        ClientsActivity clients = openClients();
        waitFor(() -> DefaultsHelper.getCachedPoses(DefaultsHelper.getCachedClients().get(0)) != null);

        // The wait above makes sure the first client's poses are cached before going offline.
        // Offline rows come from that cache and show no checked counts.
        setNetwork(false);
        PosesActivity offline = openPoses(clients, 0);
        assertEquals("Alfa Centru str. Stefan cel Mare 10, Chisinau \uE830\nAlfa Botanica bd. Dacia 20, Chisinau \uE830\n",
                rows(offline.findViewById(R.id.pos_listview)));
        offline.finish();

        setNetwork(true);
        // With the network on but the backend stopped, the failed request also falls back to the
        // cache and says so in a toast.
        backend.stop();
        PosesActivity failed = openPoses(clients, 0);
        assertEquals("Local error. Loaded data from cache", waitForToast());
        assertEquals(2, ((ListView) failed.findViewById(R.id.pos_listview)).getAdapter().getCount());
    }

    @Test
    public void recycledRowLosesTheGreenOfACompleteCount() {
        // Marking cabinet 2 checked in the backend data turns the first shop's count complete,
        // which is drawn green (#008000).
        record("cabinets", 2).addProperty("wasChecked", "1");
        ListView list = openPoses(openClients(), 0).findViewById(R.id.pos_listview);

        View complete = list.getAdapter().getView(0, null, list);
        TextView count = complete.findViewById(R.id.pos_numar_lazi);
        assertEquals(Color.parseColor("#008000"), count.getCurrentTextColor());
        // Row 1 is drawn into the same view, as a ListView does when recycling rows. Its 0/0 must
        // not keep the green, so the test requires the colour to be set on every bind, not only
        // when a count is complete.
        list.getAdapter().getView(1, complete, list);
        assertEquals("0/0", count.getText().toString());
        assertNotEquals(Color.parseColor("#008000"), count.getCurrentTextColor());
    }

    @Test
    public void searchWorksOfflineWithoutCachedPoses() {
        ClientsActivity clients = openClients();
        waitFor(() -> DefaultsHelper.getCachedPoses(DefaultsHelper.getCachedClients().get(0)) != null);
        // clearCache empties the cached poses, so offline the screen has neither fresh nor cached
        // data. Searching must still work and give zero rows.
        DefaultsHelper.clearCache();

        setNetwork(false);
        clickRow(clients, R.id.list_view, 0);
        PosesActivity poses = next(clients, PosesActivity.class);
        ((SearchView) poses.findViewById(R.id.search_view)).setQuery("alfa", false);

        assertEquals(0, ((ListView) poses.findViewById(R.id.pos_listview)).getAdapter().getCount());
    }

    @Test
    public void newPosIsSavedAndListedFirst() {
        PosesActivity poses = openPoses(openClients(), 0);
        click(poses, R.id.add_button);
        EditPosActivity edit = next(poses, EditPosActivity.class);
        assertEquals("Punct de vanzare nou", title(edit));
        assertEquals("Chisinau", text(edit, R.id.pos_judet));

        type(edit, R.id.pos_nume, "Alfa Riscani");
        type(edit, R.id.pos_oras, "Chisinau");
        // generate_cod fills a six-digit unique code, which must be stored unchanged. The IKA
        // radio button sets the distribution channel.
        click(edit, R.id.generate_cod);
        String code = text(edit, R.id.cod_unic);
        assertTrue(code.matches("[0-9]{6}"));
        ((RadioButton) edit.findViewById(R.id.ika_radio_button)).setChecked(true);
        confirmSave(edit, R.id.pos_save_button);
        waitFor(edit::isFinishing);
        returnResult(edit, poses);

        assertEquals("Alfa Riscani", posName(poses.findViewById(R.id.pos_listview), 0));
        // The backend numbers a created record one past the highest pos id, which the test expects
        // to be 6. Its district is stored as CH and it belongs to client 1, and the new point of
        // sale is listed first.
        JsonObject saved = record("poses", 6);
        assertEquals("1", saved.get("clientID").getAsString());
        assertEquals("IKA", saved.get("canalDistributie").getAsString());
        assertEquals(code, saved.get("codUnic").getAsString());
        assertEquals("CH", saved.get("judet").getAsString());
    }

    @Test
    public void ownerEditsPosFromItsCabinets() {
        PosesActivity poses = openPoses(openClients(), 0);
        // Point of sale 1 shows no edit button on its cabinets screen; point 0 does.
        CabinetsActivity notOwned = openCabinets(poses, 1);
        assertNull(notOwned.findViewById(R.id.button_edit));
        notOwned.finish();

        CabinetsActivity cabinets = openCabinets(poses, 0);
        click(cabinets, R.id.button_edit);
        EditPosActivity edit = next(cabinets, EditPosActivity.class);
        assertEquals("Editare punct de vanzare: Alfa Centru", title(edit));
        assertTrue(((RadioButton) edit.findViewById(R.id.di_radio_button)).isChecked());
        assertEquals("100001", text(edit, R.id.cod_unic));

        type(edit, R.id.pos_nume, "Alfa Centru Nou");
        confirmSave(edit, R.id.pos_save_button);
        waitFor(edit::isFinishing);
        returnResult(edit, cabinets);
        assertEquals("Punct de vanzare: Alfa Centru Nou", title(cabinets));
        assertEquals("Alfa Centru Nou", text(cabinets, R.id.pos_name_textview));

        cabinets.onBackPressed();
        returnResult(cabinets, poses);
        waitFor(() -> "Alfa Centru Nou".equals(posName(poses.findViewById(R.id.pos_listview), 0)));
        // Backend.updatePosInfo overwrites every listed field from the request and blanks any that
        // is missing. So DI still being stored after the rename shows the editor sent back the
        // preselected channel along with the new name.
        assertEquals("DI", record("poses", 1).get("canalDistributie").getAsString());
    }

    private static String posName(ListView list, int row) {
        // Returning null for a row past the end lets waitFor poll this before the list has filled,
        // instead of throwing.
        return list.getAdapter().getCount() > row ? ((Pos) list.getAdapter().getItem(row)).getNume() : null;
    }
}
