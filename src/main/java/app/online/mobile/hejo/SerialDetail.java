/*
 * Shows the title, season, description and thumbnail of the series chosen in
 * GlobalVariables.seriesId, found in the shared GlobalVariables.itemList, and hosts the app's
 * navigation drawer. initViews finds the views, wires the drawer and click listeners, then fills
 * in the details. The play button starts an EpisodeLoader, which POSTs the series id off the main
 * thread, parses the reply and stores the first episode's id in GlobalVariables.episodeId. Only a
 * "success" result moves on, while the episodes button opens EpisodesActivity with no request at
 * all.
 */
package app.online.mobile.hejo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.model.EpisodeItem;

import com.google.android.material.navigation.NavigationView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for the series whose id matches GlobalVariables.seriesId. It loads the first
 * episode before opening SeriesPlayer.
 */
public class SerialDetail extends AppCompatActivity {

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ActionBarDrawerToggle drawerToggle;
    public TextView showEpisodesView, playButton, seasonView, descriptionView;
    public ImageView thumbnailView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_detail);
        initViews();
    }

    public final void initViews() {
        toolbar = findViewById(R.id.toolbar);
        // The title stays "SERIAL" if showEpisodeInfo finds no matching series.
        toolbar.setTitle("SERIAL");
        setSupportActionBar(toolbar);
        seasonView = findViewById(R.id.season);
        descriptionView = findViewById(R.id.description);
        thumbnailView = findViewById(R.id.thumbnail);
        showEpisodesView = findViewById(R.id.showEpisodes);
        playButton = findViewById(R.id.playbtn);
        drawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nvView);
        // Marks the second drawer item, index 1, as the current screen.
        MenuItem navSerial = navigationView.getMenu().getItem(1);
        navSerial.setChecked(true);
        setupNavigationDrawer(navigationView);
        // The toggle must exist before onPostCreate and onConfigurationChanged run, since both use
        // it without a null check.
        drawerToggle = createDrawerToggle();
        drawerLayout.addDrawerListener(drawerToggle);
        setClickListeners();
        // Runs last because it writes into the toolbar and detail views found above.
        showEpisodeInfo();

    }

    public final void setClickListeners() {
        showEpisodesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent episodesIntent = new Intent(SerialDetail.this, EpisodesActivity.class);
                startActivity(episodesIntent);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSelectedSeries();
            }
        });
    }


    public final void loadSelectedSeries() {
        EpisodeLoader lwt = new EpisodeLoader(this);
        // An AsyncTask instance can run only once, so each tap makes a new loader, and a tap while
        // one is running starts another.
        lwt.execute();
    }


    public class EpisodeLoader extends AsyncTask<String, String, String> {
        /**
         * The context argument is not kept; the inner class reaches the activity through
         * SerialDetail.this.
         */
        public EpisodeLoader(Context mContext) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        public String requestEpisodeData() {
            // The body is form-encoded as series_id=<seriesId>, and "&episodes" is appended to
            // the resource string as-is.
            String login_url = getString(R.string.LoginAPI) + "&episodes";
            String data = "";
            HttpURLConnection httpURLConnection = null;

            try {
                URL url = new URL(login_url);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                // For example, seriesId "My Show" is sent as "series_id=My+Show".
                data = URLEncoder.encode("series_id", "UTF-8") + "=" + URLEncoder.encode(GlobalVariables.seriesId, "UTF-8");

                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                InputStream inputStream = httpURLConnection.getInputStream();

                // The body is decoded as ISO-8859-1 and its lines are joined with no separator, so
                // line breaks in the reply are dropped.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));

                String result = "";
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }

                bufferedReader.close();
                inputStream.close();
                return result;

            } catch (MalformedURLException e) {
                // URL or network errors return the string "fail", which doInBackground then cannot
                // parse as a JSON array, so it also returns "fail".
                return "fail";
            } catch (IOException e) {
                return "fail";
            } finally {
                // Runs on every path, including the early returns, so the connection is always
                // disconnected.
                if (httpURLConnection != null)
                    httpURLConnection.disconnect();
            }
        }

        public void onPostExecute(String result) {
            // matches treats "success" as a regular expression, which here acts as an exact
            // comparison. A "fail" result does nothing and shows no message.
            if (result.matches("success")) {
                Intent episodesPlayer = new Intent(SerialDetail.this, SeriesPlayer.class);
                startActivity(episodesPlayer);
            }
        }

        @Override
        public String doInBackground(String... args) {
            // Runs on a background thread; only the returned string reaches onPostExecute on the
            // main thread.
            String response = requestEpisodeData();

            try {
                // Turns "&quot;" entities back into quotes so the body parses as a JSON array.
                response = response.replace("&quot;", "\"");
                JSONArray jsonArray = new JSONArray(response);
                // Only the first element is used. An empty array throws JSONException here and
                // yields "fail"; for example, a reply
                // [{"title":"Pilot","episode_id":"7","season_number":"1","episode_number":"1"}]
                // stores "7" as the episode id.
                JSONObject object = jsonArray.getJSONObject(0);
                EpisodeItem episodeInfo = new EpisodeItem();


                String title = object.getString("title");
                String episode_id = object.getString("episode_id");
                String season_number = object.getString("season_number");
                // getString throws when a key is missing, so an entry without season_number fails
                // the whole load even though only episode_id is kept afterwards.
                String episode_number = object.getString("episode_number");
                episodeInfo.setEpisodeId(episode_id);
                episodeInfo.setTitle(title);
                episodeInfo.setSeasonNumber(season_number);
                episodeInfo.setEpisodeNumber(episode_number);
                // Only episodeId is set for later screens. The other values go into a local object.
                GlobalVariables.episodeId = episode_id;
                return "success";

            } catch (JSONException e) {

                return "fail";

            } catch (Exception e) {

                // Any other runtime failure while parsing or storing also ends in "fail".
                return "fail";
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home button opens the drawer from the start edge instead of
                // navigating up.
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final ActionBarDrawerToggle createDrawerToggle() {
        return new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer's open or closed state once the
        // activity has been restored.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle picks up its resources again after a rotation or a similar
        // change.
        drawerToggle.onConfigurationChanged(newConfig);
    }


    public final void setupNavigationDrawer(final NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                onDrawerItemSelected(menuItem);
                // Returning true tells the navigation view to show the item as selected.
                return true;
            }
        });
    }

    /**
     * Every selection, including unmatched ids, is checked, sets the title and runs
     * drawerLayout.closeDrawers().
     */
    public void onDrawerItemSelected(MenuItem item) {
        Intent menuItem;
        switch (item.getItemId()) {
            case R.id.offline:

                menuItem = new Intent(this, OfflineMenu.class);
                startActivity(menuItem);
                break;
            case R.id.nav_first_fragment:
                menuItem = new Intent(this, LiveTV.class);
                startActivity(menuItem);
                break;
            case R.id.nav_second_fragment:
                menuItem = new Intent(this, SerialTV.class);
                startActivity(menuItem);
                break;
            case R.id.nav_third_fragment:
                menuItem = new Intent(this, VideoOnDemand.class);
                startActivity(menuItem);
                break;
            case R.id.nav_settings:
                menuItem = new Intent(this, Settings.class);
                startActivity(menuItem);
                break;
            case R.id.nav_sixth_fragment:
                // Logout sets the log-out flag and clears this task's activities before Login
                // starts.
                GlobalVariables.loggedOut = true;
                finishAffinity();
                menuItem = new Intent(this, Login.class);
                startActivity(menuItem);
                break;
            default:
                break;
        }
        item.setChecked(true);
        setTitle(item.getTitle());
        drawerLayout.closeDrawers();
    }

    public final void showEpisodeInfo() {
        // A linear scan that stops at the first series whose id matches regardless of case, so
        // "abc" matches "ABC". If nothing matches, the views keep their layout content.
        for (int i = 0; i < GlobalVariables.itemList.size(); i++) {
            if (GlobalVariables.seriesId.equalsIgnoreCase(GlobalVariables.itemList.get(i).getSeriesId())) {
                String TITLE = GlobalVariables.itemList.get(i).getTitle();
                toolbar.setTitle(TITLE);
                // The toolbar is installed again as the action bar after its title changes.
                setSupportActionBar(toolbar);
                String DESCRIPTION = GlobalVariables.itemList.get(i).getDescription();
                String IMAGE = GlobalVariables.itemList.get(i).getPhoto();
                String SEASON = GlobalVariables.itemList.get(i).getSeason();
                descriptionView.setText(DESCRIPTION);
                seasonView.setText(SEASON);
                // Picasso loads the photo URL asynchronously into the thumbnail, and the loop does
                // not wait for it.
                Picasso.with(this).load(IMAGE).into(thumbnailView);
                break;
            }
        }
    }
}
