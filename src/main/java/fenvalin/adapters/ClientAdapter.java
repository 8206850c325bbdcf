/*
 * Adapts a list of Client objects to a ListView. The count and the items are read straight from
 * the list reference stored in the constructor, so changes the caller makes to that list show up
 * at the next getView. Item ids are positions, and each row is one TextView that shows the
 * client's name.
 */
package fenvalin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fenvalin.R;
import fenvalin.model.Client;

/**
 * Binds the client list that ClientsActivity filters in place to client_item_list rows, one name
 * a row.
 */
public class ClientAdapter extends BaseAdapter {
    Context context;
    List<Client> clientsArray;
    private LayoutInflater inflater=null;

    public ClientAdapter(Context context, List<Client> clients, ArrayList<String> names)
    {
        this.context = context;
        this.clientsArray = clients;
        // The inflater is fetched once and reused for every row that has no recycled view to fill.
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return clientsArray.size();
    }

    public Object getItem(int position) {
        return clientsArray.get(position);
    }

    public long getItemId(int position) {
        // Because ids are positions, an item's id changes whenever the list is filtered or
        // reordered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        // A recycled row is reused as it is and only its text is replaced. The cast below needs
        // client_item_list's root to be a TextView, or it throws ClassCastException.
        if (rowView == null) {
            // With a null parent, the layout params on the row's XML root are not applied.
            rowView = inflater.inflate(R.layout.client_item_list, null);
        }
        ((TextView) rowView).setText(clientsArray.get(position).getName());

        return rowView;
    }
}
