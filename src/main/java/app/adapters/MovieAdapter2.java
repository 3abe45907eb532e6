/*
 * Shows SerialItem series in a list view, each row with its title and poster, and lets the hosting
 * SerialTV screen open a series. getView reuses a recycled row when one is given, marks the row at
 * selectedPosition, and picks the poster from a dimmed local logo or a Picasso download. A long
 * press and a click both toggle the position in selectedItems. Only a click then opens the series,
 * whether the position ended marked or unmarked, so the context must be a SerialTV.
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

import app.model.SerialItem;
import app.online.mobile.hejo.R;
import app.online.mobile.hejo.SerialTV;

import com.squareup.picasso.Picasso;

import java.util.List;

public class MovieAdapter2 extends BaseAdapter implements ListAdapter {
	public List<SerialItem> items;
	public Context context;
	public int selectedPosition = 0;
	public SparseBooleanArray selectedItems = new SparseBooleanArray();

	public MovieAdapter2(List<SerialItem> items, Context context) {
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
		// getItem gives the series id string, not the SerialItem.
		return items.get(pos).getSeriesId();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View theView = convertView;
		if (theView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			theView = inflater.inflate(R.layout.singlemovieitem, null, false);
		}
		TextView name = (TextView) theView.findViewById(R.id.country_name);
		ImageView flag = (ImageView) theView.findViewById(R.id.country_photo);
		final LinearLayout myBackground = (LinearLayout) theView.findViewById(R.id.myBackground);

		// Set on every call, since a recycled row can still hold the previous item's selection.
		theView.setSelected(position == this.selectedPosition);

		name.setText(items.get(position).getTitle());

		// A picture still loading for the row's previous item must not land on this one.
		Picasso.with(context).cancelRequest(flag);
		if (items.get(position).getPhoto() != null) {
			if (!items.get(position).getPhoto().matches("")) {
				if (items.get(position).getPhoto().contains("not-found.jpg")) {
					flag.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					flag.setAlpha(Float.parseFloat("0.6"));
					flag.setImageResource(R.mipmap.internetowatvlogo);
				} else {
					flag.setAlpha(Float.parseFloat("1.0"));
					// Every "https" in the photo value becomes "http", so a full https address is
					// loaded over plain http.
					String iconName = items.get(position).getPhoto().replace("https", "http");
					Picasso.with(context).load(iconName).into(flag);
				}
			} else {
				flag.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				flag.setAlpha(Float.parseFloat("0.6"));
				flag.setImageResource(R.mipmap.internetowatvlogo);
			}
		} else {
			// A null photo gets the logo like an empty one, so a recycled row keeps no old image.
			flag.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			flag.setAlpha(Float.parseFloat("0.6"));
			flag.setImageResource(R.mipmap.internetowatvlogo);
		}

		// Listeners are set anew on each getView call so a recycled row toggles its current
		// position. A long press only flips the mark.
		myBackground.setOnLongClickListener(v -> {
			myBackground.setSelected(true);
			if(selectedItems.get(position, false)){
				selectedItems.delete(position);
				myBackground.setSelected(false);
			}
			else{
				selectedItems.put(position, true);
				myBackground.setSelected(true);
			}
			// Returning true consumes the long press, so no click follows on release and the mark
			// stays.
			return true;
		});

		// Unlike the long press, the click also opens the series at this position after flipping
		// the mark.
		myBackground.setOnClickListener(v -> {
			myBackground.setSelected(true);
			if(selectedItems.get(position, false)){
				selectedItems.delete(position);
				myBackground.setSelected(false);
			}
			else{
				selectedItems.put(position, true);
				myBackground.setSelected(true);
			}
			((SerialTV)context).openSeries(position);
		});
		return theView;
	}

}
