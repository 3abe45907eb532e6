/*
 * Shows ChannelItem entries in a list view, one row per channel with its name and logo. getView
 * reuses a recycled row when one is given, marks the row at selectedPosition as selected, and
 * picks the logo from a dimmed local image or a Picasso download. A click on a row toggles its
 * position in selectedItems and, when it was not yet marked, asks the hosting LiveTV screen to
 * open that channel, so the context must be a LiveTV.
 */
package app.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.online.mobile.hejo.LiveTV;
import app.online.mobile.hejo.R;

import app.model.ChannelItem;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ChannelAdapter2 extends BaseAdapter implements ListAdapter {
	public List<ChannelItem> items;
	public Context context;
	public int selectedPosition = 0;
	public SparseBooleanArray selectedItems = new SparseBooleanArray();

	public ChannelAdapter2(List<ChannelItem> items, Context context) {
		this.items = items;
		this.context = context;

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public Object getItem(int pos) {
		// getItem gives the channel's id string rather than the ChannelItem itself.
		return items.get(pos).getId();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View theView = convertView;
		if (theView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			theView = inflater.inflate(R.layout.singlechannelitem, null, false);
		}
		TextView name = (TextView) theView.findViewById(R.id.country_name);
		ImageView flag = (ImageView) theView.findViewById(R.id.country_photo);
		final LinearLayout myBackground = (LinearLayout) theView.findViewById(R.id.myBackground);

		// Set on every call because a recycled row may still hold the state of the item it showed
		// before.
		theView.setSelected(position == this.selectedPosition);

		name.setText(items.get(position).getName());

		if (items.get(position).getPhoto() != null) {
			// Both an empty photo name and one naming not-found.jpg get the dimmed app logo, with
			// no download.
			if (!items.get(position).getPhoto().matches("")) {
				if (items.get(position).getPhoto().contains("not-found.jpg")) {
					flag.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					flag.setAlpha(Float.parseFloat("0.6"));
					flag.setImageResource(R.mipmap.internetowatvlogo);
				} else {
					flag.setAlpha(Float.parseFloat("1.0"));
					// The photo value is a file name appended to a fixed logo base address.
					String iconName = "http://images.example/img/logo/" + items.get(position).getPhoto();
					Picasso.with(context).load(iconName).into(flag);
				}
			} else {
				flag.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				flag.setAlpha(Float.parseFloat("0.6"));
				flag.setImageResource(R.mipmap.internetowatvlogo);
			}
		}

		// The listener is replaced on each getView call, so a recycled row acts on its current
		// position. A click on a marked position only unmarks it and opens nothing.
		myBackground.setOnClickListener(v -> {
			myBackground.setSelected(true);
			if(selectedItems.get(position, false)){
				selectedItems.delete(position);
				myBackground.setSelected(false);
			}
			else{
				selectedItems.put(position, true);
				myBackground.setSelected(true);
				((LiveTV)context).openChannel(position);
			}
		});
		return theView;
	}

}
