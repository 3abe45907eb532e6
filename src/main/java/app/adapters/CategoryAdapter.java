/*
 * Feeds a list of CountryItem categories to an AdapterView as singlecategoryitem rows, each
 * showing the category name. Tapping a row's channellayout frame marks it selected and passes the
 * row position to the VideoOnDemand activity's selectCategory, so the context given to the
 * constructor must be a VideoOnDemand. The caller's list is held by reference, so the adapter
 * reads it as it stands when each row is drawn.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.online.mobile.hejo.R;
import app.online.mobile.hejo.VideoOnDemand;

import app.model.CountryItem;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Starts as an empty list, but the constructor replaces it with the caller's list; a null list
     * makes getCount throw NullPointerException.
     */
    public List<CountryItem> items = new ArrayList<>();
    public Context context;

    public CategoryAdapter(List<CountryItem> lists, Context context) {
        this.items = lists;
        this.context = context;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the category id for positions 0 to size-1, and an empty string for -1 or any
     * position at or past the end; e.g. with 3 items getItem(3) returns "". Other negative
     * positions reach items.get and throw IndexOutOfBoundsException.
     */
    @Override
    public Object getItem(int pos) {
        if (pos == -1)
            return "";
        else {
            if (pos >= items.size())
                return "";
            else
                return items.get(pos).getId();
        }
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Only a null convertView inflates a new layout, with no parent; a recycled row is reused
        // and its text is set again below.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.singlecategoryitem, null);

        }

        final TextView itemname = (TextView) view.findViewById(R.id.itemname);
        final ImageView flag = (ImageView) view.findViewById(R.id.flag);
        final FrameLayout listview = (FrameLayout) view.findViewById(R.id.channellayout);

            itemname.setText(items.get(position).getName());

            notifyDataSetChanged();

            // position is captured as final, so each bind replaces the listener and a recycled row
            // reports the position it was last bound to.
            listview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listview.setSelected(true);
                    ((VideoOnDemand) context).selectCategory(position);
                }
            });


        return view;
    }

}
