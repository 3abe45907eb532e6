package app.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps offline episodes as one string under Offline_Serials in the private IPTV_APP preferences.
 */
public class SerialStore {

	/**
	 * Replaces the whole stored list. commit writes before returning.
	 */
	public void save(Context context, List<EpisodeItem> episodes) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		settings = context.getSharedPreferences("IPTV_APP",
				Context.MODE_PRIVATE);
		editor = settings.edit();

		Gson gson = new Gson();
		String jsonFavorites = gson.toJson(episodes);

		editor.putString("Offline_Serials", jsonFavorites);

		editor.commit();
	}


	public void add(Context context, EpisodeItem episode) {
		// load gives null when nothing is stored yet, so the first add starts from an empty list.
		List<EpisodeItem> favorites = load(context);
		if (favorites == null)
			favorites = new ArrayList<EpisodeItem>();
		favorites.add(episode);
		save(context, favorites);
	}

	public ArrayList<EpisodeItem> load(Context context) {
		SharedPreferences settings;
		List<EpisodeItem> favorites;

		settings = context.getSharedPreferences("IPTV_APP",
				Context.MODE_PRIVATE);

		if (settings.contains("Offline_Serials")) {
			String jsonFavorites = settings.getString("Offline_Serials", null);
			Gson gson = new Gson();
			EpisodeItem[] favoriteItems = gson.fromJson(jsonFavorites,
					EpisodeItem[].class);

			// Copied because the Arrays.asList view is fixed size, and add appends to the result.
			favorites = Arrays.asList(favoriteItems);
			favorites = new ArrayList<EpisodeItem>(favorites);
			return (ArrayList) favorites;

		} else
			return null;
	}
}
