/*
 * Supplies a RecyclerView with channel rows that show each channel's logo in a channel_row layout.
 * Binding loads the logo by file name with Picasso, or uses a bundled image when the photo name is
 * empty, and wires click, key and focus listeners on the row's mainpanel. Those listeners share
 * state with the rest of the app through the static GlobalVariables.channelId: focus alone updates
 * it, while a click or the center and enter keys update it and also start playback with a
 * shortened name.
 */
package app.adapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.online.mobile.hejo.GlobalVariables;
import app.online.mobile.hejo.MainActivity;
import app.online.mobile.hejo.R;

import app.model.ChannelItem;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Binds channel rows for a RecyclerView. Clicks and remote keys store the channel id in
 * GlobalVariables.channelId and then call MainActivity.playChannel, so context must be a
 * MainActivity or the cast throws ClassCastException.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
    /**
     * Held by reference; getItemCount treats null as empty, but onBindViewHolder and getItemId
     * index it directly.
     */
    public List<ChannelItem> channels;
    public LayoutInflater inflater;
    public Context context;

    public ChannelAdapter(Context context, List<ChannelItem> postList) {
        this.channels = postList;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = inflater.inflate(R.layout.channel_row, parent, false);
        ChannelViewHolder holder = new ChannelViewHolder(view);
        return holder;
    }

    /**
     * Parses the channel id as a decimal int, so ids must be numeric; e.g. "42" gives 42, while
     * "abc" throws NumberFormatException.
     */
    @Override
    public long getItemId(int position)
    {
        return Integer.parseInt(channels.get(position).getId());
    }

    @Override
    public void onBindViewHolder(final ChannelViewHolder holder, final int position) {
        try {
            // Get current position item
            ChannelItem currentPost = channels.get(position);

            // matches("") is true only for an empty string, so any non-empty name, even one of
            // blanks, is appended to the logo path. getPhoto must not be null, since a
            // NullPointerException here is not caught by the IllegalArgumentException handler.
            if (currentPost.getPhoto().matches(""))
                holder.logo.setImageResource(R.mipmap.internetowatvlogo);
            else {
                Picasso.with(context)
                        .load("http://mediabox.example/img/logo/" + currentPost.getPhoto())
                        .into(holder.logo);
            }

            holder.panel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Names over 23 characters are cut to their first 23 plus "...", so a
                    // 30-character name shows as 26 characters; a name of exactly 23 is kept
                    // whole.
                    String NAME = "";
                    if (channels.get(position).getName().length() > 23)
                        NAME = channels.get(position).getName().substring(0, 23) + "...";
                    else
                        NAME = channels.get(position).getName();

                    // channelId is written before playChannel is called, so it already holds this
                    // channel's id during that call.
                    GlobalVariables.channelId = channels.get(position).getId();
                    ((MainActivity) context).playChannel(NAME);
                }
            });

            // Only key-down events are acted on. Up, center and enter return true to consume the
            // event, while every other key and every key-up return false so default focus
            // navigation still runs.
            holder.panel.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Handle key-down events from the remote
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            // Up does not move focus within the list; it hands control to
                            // MainActivity.applyProgramType with "CHANNEL", and returning true
                            // stops the default focus search.
                            case KeyEvent.KEYCODE_DPAD_UP:
                                ((MainActivity)context).applyProgramType("CHANNEL");
                                return true;

                            // Center and enter repeat the click path: the same 23-character
                            // truncation, then channelId, then playChannel.
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            {
                                String NAME ="";
                                if (channels.get(position).getName().length() > 23)
                                    NAME = channels.get(position).getName().substring(0, 23) + "...";
                                else
                                    NAME = channels.get(position).getName();

                                GlobalVariables.channelId = channels.get(position).getId();
                                ((MainActivity) context).playChannel(NAME);
                            }
                            return true;

                            case KeyEvent.KEYCODE_ENTER: {
                                String NAME = "";
                                if (channels.get(position).getName().length() > 23)
                                    NAME = channels.get(position).getName().substring(0, 23) + "...";
                                else
                                    NAME = channels.get(position).getName();

                                GlobalVariables.channelId = channels.get(position).getId();
                                ((MainActivity) context).playChannel(NAME);
                            }
                            return true;

                            default:
                                break;
                        }
                    }
                    return false;
                }
            });

            // Gaining focus records the id, so channelId follows remote-control focus even
            // without a click.
            holder.panel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(b)
                    {
                        // Any exception from the lookup, such as a position past the end of a list
                        // that has shrunk, is swallowed and channelId keeps its previous value.
                        try {
                            GlobalVariables.channelId = channels.get(position).getId();
                        }
                        catch (Exception e){}
                    }
                }
            });

        }
        catch (IllegalArgumentException ex)
        {

        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so onBindViewHolder is never asked to index it.
        return channels == null ? 0 : channels.size();
    }


    /**
     * Non-static inner class that finds the logo and the clickable panel once when the row is
     * created, so binding needs no view lookups.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder {

        public ImageView logo;
        public RelativeLayout panel;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.image);
            panel = (RelativeLayout) itemView.findViewById(R.id.mainpanel);
        }
    }

}
