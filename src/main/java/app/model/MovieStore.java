package app.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps offline movies as one string under Offline_Movies in the private IPTV_APP preferences.
 */
public class MovieStore {

	/**
	 * Replaces the whole stored list. commit writes before returning.
	 */
	public void save(Context context, List<MovieItem> movies) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		settings = context.getSharedPreferences("IPTV_APP",
				Context.MODE_PRIVATE);
		editor = settings.edit();

		Gson gson = new Gson();
		String jsonFavorites = gson.toJson(movies);

		editor.putString("Offline_Movies", jsonFavorites);

		editor.commit();
	}


	public void add(Context context, MovieItem movie) {
		// load gives null when nothing is stored yet, so the first add starts from an empty list.
		List<MovieItem> favorites = load(context);
		if (favorites == null)
			favorites = new ArrayList<MovieItem>();
		favorites.add(movie);
		save(context, favorites);
	}

	public ArrayList<MovieItem> load(Context context) {
		SharedPreferences settings;
		List<MovieItem> favorites;

		settings = context.getSharedPreferences("IPTV_APP",
				Context.MODE_PRIVATE);

		if (settings.contains("Offline_Movies")) {
			String jsonFavorites = settings.getString("Offline_Movies", null);
			Gson gson = new Gson();
			MovieItem[] favoriteItems = gson.fromJson(jsonFavorites,
					MovieItem[].class);

			// Copied because the Arrays.asList view is fixed size, and add appends to the result.
			favorites = Arrays.asList(favoriteItems);
			favorites = new ArrayList<MovieItem>(favorites);
			return (ArrayList) favorites;

		} else
			return null;
	}
}
