/*
 * Builds one singleepisodeitem row per EpisodeItem, filling in the title, season and a picture,
 * and attaches tap, long-press and enter-key handlers to the row background. In online mode each
 * row shows the series poster taken from the static GlobalVariables.itemList and a download button
 * whose label depends on whether the host reports the episode as downloaded. Selection is tracked
 * two ways: selectedPosition sets the selected state of the row view on each draw, and
 * selectedItems holds the positions toggled by taps and long presses. Playback is handed to the
 * host activity by position.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.online.mobile.hejo.DownloadSerials;
import app.online.mobile.hejo.EpisodesActivity;
import app.online.mobile.hejo.GlobalVariables;
import app.online.mobile.hejo.R;

import app.model.EpisodeItem;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Lists episodes in one of two modes chosen by GlobalVariables.isOfflineList. When false, context
 * must be an EpisodesActivity and rows get a download button. When true, context must be a
 * DownloadSerials and rows show serial names.
 */
public class EpisodeAdapter extends BaseAdapter implements ListAdapter {
    public List<EpisodeItem> items;
    public Context context;
    /**
     * Read only in getView to set each row's selected state; nothing here assigns it, so row 0
     * shows as selected until another value is assigned.
     */
    public int selectedPosition = 0;
    /**
     * Maps position to true for selected rows; absent positions count as unselected, and
     * deselecting deletes the key instead of storing false. Keys are positions, so entries stay
     * with a position if the list is reordered, not with an item.
     */
    public SparseBooleanArray selectedItems = new SparseBooleanArray();

    public EpisodeAdapter(List<EpisodeItem> lists, Context context) {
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
     * Returns the episode id, not the EpisodeItem; an out-of-range position throws from List.get.
     */
    @Override
    public Object getItem(int pos) {
        return items.get(pos).getEpisodeId();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.singleepisodeitem, null);
        }

        TextView countryName = (TextView) view.findViewById(R.id.country_name);
        TextView season = (TextView) view.findViewById(R.id.season);
        final ImageView countryPhoto = (ImageView) view.findViewById(R.id.country_photo);

        final LinearLayout myBackground = (LinearLayout) view.findViewById(R.id.myBackground);
        final Button downloadBtn = (Button) view.findViewById(R.id.downloadBtn);

        // A recycled view still carries the selected state of its previous row, so the state is
        // set again on every bind.
        view.setSelected(selectedPosition == position);

        // The title is shown in lower case using the default locale.
        countryName.setText(items.get(position).getTitle().toLowerCase());
        season.setText("Sezon: " + items.get(position).getSeasonNumber());

        if (!GlobalVariables.isOfflineList) {
            // Finds the first entry in itemList whose id equals GlobalVariables.seriesId,
            // ignoring case. That one image is shown on every episode row. If nothing matches, the
            // image view is left unchanged.
            for (int i = 0; i < GlobalVariables.itemList.size(); i++) {
                // seriesId is read on each pass, and equalsIgnoreCase lets "AB12" match "ab12". A
                // null seriesId throws NullPointerException as soon as itemList has one entry.
                String ID = GlobalVariables.seriesId;
                if (ID.equalsIgnoreCase(GlobalVariables.itemList.get(i).getSeriesId())) {
                    // Picasso loads asynchronously, so this catch covers only errors thrown while
                    // the request is started, not a download that fails later.
                    try {
                        Picasso.with(context)
                                .load(GlobalVariables.itemList.get(i).getPhoto())
                                .into(countryPhoto);
                    } catch (Exception ex) {
                        countryPhoto.setImageResource(R.mipmap.internetowatvlogo);
                    }
                    break;
                }
            }

            // Asks the EpisodesActivity whether this episode id is already downloaded; the answer
            // decides the button label below.
            boolean isExist = ((EpisodesActivity) context).isEpisodeDownloaded(items.get(position).getEpisodeId());
            // The button text is passed to onEpisodeSelected below, so changing these two labels
            // changes what onEpisodeSelected receives.
            if (isExist) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Vidapp/Vidapp_D_" + items.get(position).getEpisodeId() + ".mp4";
                File inFile = new File(path);
                boolean deleted = inFile.delete();
                downloadBtn.setText("OGLADAJ OFFLINE");
            } else
                downloadBtn.setText("POBIERZ");


            // The label is read when the click happens, so the listener passes the label set by
            // the latest bind of this recycled view.
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EpisodesActivity) context).onEpisodeSelected(items.get(position).getEpisodeId(), downloadBtn.getText().toString());
                }
            });
        } else {
            // Offline rows hide the download button and fill the serialname field, and they load
            // the item's own image instead of the series poster.
            downloadBtn.setVisibility(View.GONE);

            TextView serialname = (TextView) view.findViewById(R.id.serialname);
            serialname.setText(items.get(position).getName());

            Picasso.with(context)
                    .load(items.get(position).getImage())
                    .into(countryPhoto);
        }

        // A long press toggles this position in selectedItems and mirrors the result on the
        // background. Returning true consumes the long press, so no click follows on release.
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

        myBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same toggle as the long press runs before playback, so each tap flips this
                // position's selection; two taps on one row leave it unselected.
                myBackground.setSelected(true);
                if (selectedItems.get(position, false)) {
                    selectedItems.delete(position);
                    myBackground.setSelected(false);
                } else {
                    selectedItems.put(position, true);
                    myBackground.setSelected(true);
                }

                if (GlobalVariables.isOfflineList)
                    ((DownloadSerials) context).playSerial(position);
                else
                    ((EpisodesActivity) context).playEpisode(position);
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
                                ((DownloadSerials) context).playSerial(position);
                            else
                                ((EpisodesActivity) context).playEpisode(position);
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
