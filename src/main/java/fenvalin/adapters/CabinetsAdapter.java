/*
 * Turns a list of cabinets into list rows, reusing a recycled row view when the list view supplies
 * one. Each row shows the model name, with the new series appended when it is present, then a
 * check glyph and an arrow glyph taken from the icon font asset "fontello.ttf". The cabinet's
 * checked and not-exists flags decide whether the check glyph shows and which single colour tints
 * all three texts. The adapter keeps the list it was given by reference, so the count and the rows
 * follow whatever that list holds when the list view asks.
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
import fenvalin.model.Cabinet;

public class CabinetsAdapter extends BaseAdapter {
    Context context;
    List<Cabinet> productsArray;
    private LayoutInflater inflater=null;

    public CabinetsAdapter(Context context, List<Cabinet> cabinets)
    {
        this.context = context;
        this.productsArray = cabinets;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return productsArray.size();
    }

    public Object getItem(int position) {
        return productsArray.get(position);
    }

    public long getItemId(int position) {
        // The row position is used as the id, so ids are not stable if the list is reordered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        if (rowView == null) {
            // Inflated with a null parent, so the row layout's own layout parameters are not
            // applied against the list.
            rowView = inflater.inflate(R.layout.product_item_list, null);
        }
        TextView productName = rowView.findViewById(R.id.product_name);
        Cabinet p = productsArray.get(position);
        String modelName = p.getModelString();
        // The series is treated as absent when its id is 0, the string is null, or the string is
        // the literal text "null". For example, model "M1" with series id 5 and series "A77" shows
        // "M1 - A77", while series id 0 shows only "M1".
        if(p.getSerieNouaID() == 0 || p.getSerieNouaString() == null || p.getSerieNouaString().equals("null"))
        {
            productName.setText(modelName);
        }
        else
        {
            productName.setText(modelName + " - " + p.getSerieNouaString());
        }

        TextView productCheck = rowView.findViewById(R.id.product_check);
        // The font is loaded again for every row drawn, and once more for the arrow below.
        Typeface fonts = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fontello.ttf");
        productCheck.setTypeface(fonts);
        productCheck.setText("\uE809");
        // Visibility is set in both branches because a recycled row may still carry the previous
        // cabinet's state.
        if(!p.getWasChecked())
        {
            productCheck.setVisibility(View.GONE);
        }
        else
        {
            productCheck.setVisibility(View.VISIBLE);
        }

        TextView productForward = rowView.findViewById(R.id.product_arrow);
        fonts = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fontello.ttf");
        productForward.setTypeface(fonts);
        productForward.setText("\uE830");

        // Black is the fallback, used when the cabinet is neither checked nor marked missing. The
        // three conditions below are mutually exclusive, so at most one replaces it: checked and
        // present gives green, checked and missing gives light grey, and unchecked and missing
        // gives a darker grey.
        Integer finalColor = Color.parseColor("#000000");
        if(p.getWasChecked() && !p.getNotExists())
        {
            finalColor = Color.parseColor("#008000"); //verde
        }

        if(p.getWasChecked() && p.getNotExists())
        {
            finalColor = Color.parseColor("#D3D3D3"); //gri
        }

        if(!p.getWasChecked() && p.getNotExists())
        {
            finalColor = Color.parseColor("#707070"); //gri
        }

        productName.setTextColor(finalColor);
        productCheck.setTextColor(finalColor);
        productForward.setTextColor(finalColor);

        return rowView;
    }
}
