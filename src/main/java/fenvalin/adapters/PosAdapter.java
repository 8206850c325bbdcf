/*
 * Turns a list of points of sale into list rows showing the name, "address, city" and an arrow
 * glyph from the icon font. A "verified/total" cabinet counter is shown only while the network is
 * reported available, and it is hidden otherwise. The adapter keeps the given list by reference
 * and reuses recycled row views, so every view property that can change is set on every call.
 */
package fenvalin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import fenvalin.R;
import fenvalin.model.Pos;
import fenvalin.server.BEHandler;

public class PosAdapter extends BaseAdapter {
    Context context;
    List<Pos> posArray;
    private LayoutInflater inflater=null;

    public PosAdapter(Context context, List<Pos> poses)
    {
        this.context = context;
        this.posArray = poses;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return posArray.size();
    }

    public Object getItem(int position) {
        return posArray.get(position);
    }

    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.pos_item_list, null);
        }
        TextView posName = rowView.findViewById(R.id.pos_name);
        posName.setText(posArray.get(position).getNume());

        TextView posAdress = rowView.findViewById(R.id.pos_adresa);
        // For example, address "Str. X 1" and city "Y" give "Str. X 1, Y".
        posAdress.setText(posArray.get(position).getAdresa() + ", " + posArray.get(position).getOras());

        TextView posLaziNo = rowView.findViewById(R.id.pos_numar_lazi);
        // This is checked on each row bind, so rows redrawn after connectivity changes switch
        // between showing and hiding the counter.
        if(BEHandler.getInstance().isNetworkAvailable())
        {
            posLaziNo.setVisibility(View.VISIBLE);
            // For example, 3 verified cabinets out of 5 shows "3/5".
            posLaziNo.setText(posArray.get(position).getTotalLaziVerificate() + "/" + posArray.get(position).getTotalLazi());
            // Green only when every cabinet is verified and there is at least one, so 0/0 stays
            // uncoloured; a recycled row gets the plain colour of the address back.
            if(posArray.get(position).getTotalLaziVerificate() == posArray.get(position).getTotalLazi() && posArray.get(position).getTotalLazi() != 0)
            {
                posLaziNo.setTextColor(Color.parseColor("#008000")); //verde
            }
            else
            {
                posLaziNo.setTextColor(posAdress.getTextColors());
            }
        }
        else
        {
            posLaziNo.setVisibility(View.GONE);
        }

        TextView posForward = rowView.findViewById(R.id.pos_arrow);
        // The icon font is loaded from assets each time a row is bound.
        Typeface fonts = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fontello.ttf");
        posForward.setTypeface(fonts);
        posForward.setText("\uE830");

        return rowView;
    }
}
