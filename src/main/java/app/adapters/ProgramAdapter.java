/*
 * Shows schedule entries in a RecyclerView as program_row rows, each with a shortened title and
 * the entry's end value in the timings field. Each row's panel answers a tap, or a center or enter
 * press on the remote, with a short toast. The up key passes control to
 * MainActivity.applyProgramType with "PROGRAM", so the context must be a MainActivity for that key
 * to work.
 */
package app.adapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.online.mobile.hejo.MainActivity;
import app.online.mobile.hejo.R;

import app.model.ScheduleEntry;

import java.util.List;

public class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.ProgramViewHolder> {
    /**
     * Held by reference; getItemCount treats null as empty, but binding indexes it directly.
     */
    public List<ScheduleEntry> items;
    public LayoutInflater inflater;
    public Context context;

    public ProgramAdapter(Context context, List<ScheduleEntry> postList) {
        this.items = postList;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = inflater.inflate(R.layout.program_row, parent, false);
        ProgramViewHolder holder = new ProgramViewHolder(view);
        return holder;
    }

    @Override
    public long getItemId(int position)
    {
        return Integer.parseInt(items.get(position).getTitle());
    }

    @Override
    public void onBindViewHolder(final ProgramViewHolder holder, final int position) {
        // Only IllegalArgumentException is caught and ignored; any other exception thrown while
        // binding propagates.
        try {
            // Get current position item
            ScheduleEntry currentPost = items.get(position);
            String title = "";
            // Titles over 21 characters are cut to their first 21 plus "...", so a 25-character
            // title shows as 24 characters; a title of exactly 21 stays whole. A null title throws
            // NullPointerException.
            if (currentPost.getTitle().length() > 21)
                title = currentPost.getTitle().substring(0, 21) + "...";
            else
                title = currentPost.getTitle();
            holder.title.setText(title);

            // The timings field shows only the entry's end value, not a start-to-end range.
            holder.timings.setText(currentPost.getEnd());

            holder.panel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Toast.makeText(context, "Program CLicked", Toast.LENGTH_SHORT).show();
                }
            });

            holder.panel.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Handle key-down events from the remote
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            // Up is consumed and switches the program type instead of moving focus
                            // up.
                            case KeyEvent.KEYCODE_DPAD_UP:
                                ((MainActivity)context).applyProgramType("PROGRAM");
                                return true;

                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            {
                                Toast.makeText(context, "Program CLicked", Toast.LENGTH_SHORT).show();
                            }
                            return true;

                            case KeyEvent.KEYCODE_ENTER:
                            {
                                Toast.makeText(context, "Program CLicked", Toast.LENGTH_SHORT).show();
                            }
                            return true;

                            default:
                                break;
                        }
                    }
                    return false;
                }
            });
        }
        catch (IllegalArgumentException ex)
        {

        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    /**
     * Non-static inner class that finds the title, timings and panel views once per created row,
     * so binding does no view lookups.
     */
    public class ProgramViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView timings;
        public RelativeLayout panel;

        public ProgramViewHolder(View itemView) {
            super(itemView);
            panel = (RelativeLayout) itemView.findViewById(R.id.mainpanel);
            title = (TextView) itemView.findViewById(R.id.title);
            timings = (TextView) itemView.findViewById(R.id.timings);
        }
    }

}
