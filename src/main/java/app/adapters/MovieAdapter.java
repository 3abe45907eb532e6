/*
 * Fills singlemovieitem rows from MovieItem data: each row shows the item's version text and a
 * poster, and falls back to a bundled logo dimmed to 0.6 alpha when there is no usable photo. Taps
 * and long presses on the row background toggle the position in selectedItems, and taps and the
 * enter key then pass the position to the host activity. selectedPosition only sets the selected
 * state of the row view on each draw.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.online.mobile.hejo.DownloadsActivity;
import app.online.mobile.hejo.GlobalVariables;
import app.online.mobile.hejo.R;
import app.online.mobile.hejo.VideoOnDemand;

import app.model.MovieItem;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists movies. When GlobalVariables.isOfflineList is true, taps go to DownloadsActivity.playFilm;
 * otherwise they go to VideoOnDemand.openMovieDetail. context must be the matching activity.
 */
public class MovieAdapter extends BaseAdapter implements ListAdapter {
    public List<MovieItem> items;
    public Context context;
    public int selectedPosition = 0;
    /**
     * Selected positions are stored as true and deselecting deletes the key, so get(position,
     * false) alone tells whether a row is selected.
     */
    public SparseBooleanArray selectedItems = new SparseBooleanArray();

    public MovieAdapter(List<MovieItem> lists, Context context) {
        this.items = lists;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns the movie id, not the MovieItem; an out-of-range position throws from List.get.
     */
    @Override
    public Object getItem(int pos) {
        return items.get(pos).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.singlemovieitem, null);
        }

        TextView countryName = (TextView) view.findViewById(R.id.country_name);
        ImageView countryPhoto = (ImageView) view.findViewById(R.id.country_photo);
        final LinearLayout myBackground = (LinearLayout) view.findViewById(R.id.myBackground);

        view.setSelected(selectedPosition == position);

        countryName.setText(items.get(position).getVersion());

        // A picture still loading for the row's previous item must not land on this one.
        Picasso.with(context).cancelRequest(countryPhoto);
        // A null photo gets the bundled logo like an empty one, so no old image stays.
        if (items.get(position).getPhoto() != null) {
            // matches("") is true only for an empty string, so any non-empty value goes on to the
            // checks below.
            if (!items.get(position).getPhoto().matches("")) {

                // Any photo URL containing not-found.jpg counts as a missing poster and gets the
                // dimmed logo without a network request.
                if (items.get(position).getPhoto().contains("not-found.jpg")) {
                    countryPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    countryPhoto.setAlpha(Float.parseFloat("0.6"));
                    countryPhoto.setImageResource(R.mipmap.internetowatvlogo);
                } else {
                    // Alpha is set back to fully opaque because a recycled view may still carry
                    // the 0.6 dimming from a placeholder row.
                    countryPhoto.setAlpha(Float.parseFloat("1.0"));
                    String url = items.get(position).getPhoto().replace("https", "http");
                    // Picasso loads asynchronously, so this catch covers only errors thrown while
                    // the request is started, not a download that fails later.
                    try {
                        Picasso.with(context)
                                .load(url)
                                .into(countryPhoto);
                    } catch (Exception ex) {
                        countryPhoto.setImageResource(R.mipmap.internetowatvlogo);
                    }
                }

            } else {
                countryPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                countryPhoto.setAlpha(Float.parseFloat("0.6"));
                countryPhoto.setImageResource(R.mipmap.internetowatvlogo);
            }

        } else {
            countryPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            countryPhoto.setAlpha(Float.parseFloat("0.6"));
            countryPhoto.setImageResource(R.mipmap.internetowatvlogo);
        }

        // A long press toggles this position in selectedItems and mirrors it on the background.
        // Returning true consumes the press, so no click follows it.
        myBackground.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                myBackground.setSelected(true);
                if (selectedItems.get(position, false)) {
                    selectedItems.delete(position);
                    myBackground.setSelected(false);
                } else {
                    selectedItems.put(position, true);
                    myBackground.setSelected(true);
                }
                return true;
            }
        });

        // Toggles the selection, then plays this position in the activity chosen by isOfflineList.
        myBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myBackground.setSelected(true);
                if (selectedItems.get(position, false)) {
                    selectedItems.delete(position);
                    myBackground.setSelected(false);
                } else {
                    selectedItems.put(position, true);
                    myBackground.setSelected(true);
                }

                // Offline lists play the downloaded film at this position; online lists open the
                // movie's detail screen instead.
                if (GlobalVariables.isOfflineList)
                    ((DownloadsActivity) context).playFilm(position);
                else
                    ((VideoOnDemand) context).openMovieDetail(position);
            }
        });


        myBackground.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Handle the enter key when it is released
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (GlobalVariables.isOfflineList)
                                ((DownloadsActivity) context).playFilm(position);
                            else
                                ((VideoOnDemand) context).openMovieDetail(position);
                        return true;

                        default:
                            break;
                    }
                }
                return false;
            }
        });

        return view;
    }
}
