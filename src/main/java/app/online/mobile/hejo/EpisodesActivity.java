/*
 * Shows the episodes of the series chosen in GlobalVariables.seriesId and lets the user play,
 * watch offline or download them. EpisodesLoader fetches the list from the server into
 * GlobalVariables.serials and binds it to the grid. A download is a chain of steps.
 * onEpisodeSelected starts MediaUrlLoader, which stores mediaUrl and calls downloadVideo.
 * VideoDownloader then writes a plain temp file, and moveDownloadedFile encrypts it into the "_E_"
 * file, records the episode in the offline store and shows a dialog that restarts the screen.
 * State is shared through GlobalVariables fields and the static isDownloading flag, which onStop
 * and onDestroy read to decide whether to delete the temp file.
 */
package app.online.mobile.hejo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.EncryptionUtils;
import app.adapters.EpisodeAdapter;
import app.model.EpisodeItem;
import app.model.SerialStore;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawer, toolbar and grid are built once, from onCreate through initViews. The loaders and
 * the downloader are inner classes, so they write this activity's fields and views directly.
 */
public class EpisodesActivity extends AppCompatActivity{

    /*Navigation drawer related*/
    public DrawerLayout drawerLayout;
    public Toolbar toolbar;
    /**
     * Created in initViews. onPostCreate and onConfigurationChanged use it without a null check,
     * so initViews must finish inside onCreate.
     */
    public ActionBarDrawerToggle drawerToggle;

    /*Episodes gridview*/
    public GridView episodesGrid;
    public NavigationView navigationView;
    /**
     * Stays null until EpisodesLoader succeeds, which is why onResume checks it before reading its
     * items.
     */
    public EpisodeAdapter episodesAdapter;

    /**
     * A new store for each activity instance, made in initViews. saveEpisodeToOfflineStore adds
     * the finished download to it.
     */
    public SerialStore offlineStore;

    /*Download Video related*/
    public boolean hasStoragePermission;
    /**
     * Written by MediaUrlLoader on its background thread and read in that loader's onPostExecute.
     * A failed lookup leaves the previous value.
     */
    public String mediaUrl;
    /**
     * Set in VideoDownloader.doInBackground just before the temp file is opened. onPostExecute
     * reads it only on success, when it has been set.
     */
    public String downloadedFileName;
    /**
     * A new dialog per download, made in VideoDownloader.onPreExecute. It is dismissed by the
     * cancel button, on a download error, or after encryption ends.
     */
    public Dialog progressDialog;
    /**
     * Set true in VideoDownloader.onPreExecute. onStop and onDestroy read it to decide whether to
     * delete the plain temp file.
     */
    public static boolean isDownloading = false;

    /**
     * mediaUrl starts as an empty string and downloadedFileName as null, until a lookup and a
     * download fill them.
     */
    public EpisodesActivity() {
        mediaUrl = "";
        downloadedFileName = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episodes);
        GlobalVariables.isOnline = true;

        // False means a permission request may still be pending. In that case the folder is made
        // later, in onRequestPermissionsResult.
        hasStoragePermission = checkStoragePermission();
        if (hasStoragePermission)
            createAppFolder();

        // Without a network only a toast is shown. initViews still runs, and if the fetch then
        // fails the grid is left without an adapter.
        if(!isNetworkAvailable(EpisodesActivity.this))
            Toast.makeText(EpisodesActivity.this, "Please Connect to Internet", Toast.LENGTH_LONG).show();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every return to this screen, before the serials list is restored from the
        // adapter.
        GlobalVariables.isOfflineList = false;
        // Back from the offline list, whose list replaced the one this screen shows.
        if (episodesAdapter != null) GlobalVariables.serials = episodesAdapter.items;
    }

    /**
     * Returns true at once below Android M, or when the permission is already held. Otherwise it
     * asks for the permission and returns false, first showing an explanation dialog when the
     * system says a rationale is due. The user's answer arrives later in
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(EpisodesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // On this path the request is made only from the dialog's positive button. The
                // dialog is cancelable, so closing it by back or an outside tap leaves the
                // permission unrequested.
                if (ActivityCompat.shouldShowRequestPermissionRationale(EpisodesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("Write Storage permission is necessary to Download Images and Videos!!!");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 123 must match the check in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(EpisodesActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();

                } else {
                    // Same request code as the dialog path, so both routes end in the same
                    // handler.
                    ActivityCompat.requestPermissions(EpisodesActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                }

                return false;
            }
            else
            {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request is handled. An empty grantResults array, which a cancelled
        // request can produce, counts as denied and no folder is made.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createAppFolder();
            }
        }
    }

    /**
     * Makes the folder under external storage that every download path in this class uses. mkdir
     * creates only the last level of the path. The debug log fires both when the folder was just
     * made and when it already existed, and a failed mkdir logs nothing.
     */
    public void createAppFolder()
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Vidapp/";
        File file = new File(path);
        boolean success = false;
        if (!file.exists()) {
            success = file.mkdir();
        }else{
            success = true;
        }
        if (success) {
            Log.d("Folder","Already Created");
        }
    }

    /**
     * A network that is still connecting counts as available. With no active network,
     * getActiveNetworkInfo returns null and the result is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /*
    INITIALIZING VIEW
    ------------------------------------------------------------------------------------------------------- */
    public final void initViews(){
        GlobalVariables.isOfflineList = false;
        // The store exists before any download can finish, since the grid only becomes tappable
        // after the loader runs.
        offlineStore = new SerialStore();
        /*Set up the toolbar*/
        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("SERIAL");

        setSupportActionBar(toolbar);
        ProgressBar m = (ProgressBar) findViewById(R.id.progressbar);
        ProgressBar progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyle);
        progressBar.getIndeterminateDrawable().setColorFilter(0xDE06407B, PorterDuff.Mode.MULTIPLY);

        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);

        episodesGrid = findViewById(R.id.grid_view);

        /*Drawer Layout*/
        drawerLayout = findViewById(R.id.drawer_layout);

        /*Grid View Initialization*/
        float scale = getResources().getDisplayMetrics().density;
        float dpWidthInPx  = 100 * scale;
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // The number of 100dp-wide columns that fit the screen width. For example, a 1080px screen
        // at density 3.0 gives 1080 / 300 = 3.6, which truncates to 3.
        int spanCount = (int) (screenWidth/dpWidthInPx);

        episodesGrid.setNumColumns(3);
        episodesGrid.setVerticalScrollBarEnabled(false);
        episodesGrid.setHorizontalScrollBarEnabled(false);

        navigationView = findViewById(R.id.nvView);

        // Marks drawer item index 1 as the current screen. This depends on the order of items in
        // the menu resource.
        MenuItem mi=navigationView.getMenu().getItem(1);
        mi.setChecked(true);

        /*Set up navigation listener*/
        setupNavigationListener(navigationView);

        /*Create a DrawerToggle*/
        drawerToggle = createDrawerToggle();

        /*Set it to the drawerLayout*/
        drawerLayout.addDrawerListener(drawerToggle);

        /*Setup content*/
        setupEpisodeList();
    }

    /*
    SETTING UP EPISODE LIST
    ------------------------------------------------------------------------------------------------------- */
    public final void setupEpisodeList(){
        // Sets the toolbar title to the series name. If seriesId matches nothing, the "SERIAL"
        // title stays.
        for(int i=0;i<GlobalVariables.itemList.size();i++)
        {
            String ID = GlobalVariables.seriesId;
            // The comparison ignores case, so ids that differ only in letter case still match.
            if(ID.equalsIgnoreCase(GlobalVariables.itemList.get(i).getSeriesId()))
            {
                toolbar.setTitle(GlobalVariables.itemList.get(i).getTitle());
                setSupportActionBar(toolbar);
                // The first matching series sets the title.
                break;
            }
        }

        // The listener is attached before any adapter exists. Taps can only arrive once
        // EpisodesLoader has set the adapter.
        episodesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playEpisode(position);
            }
        });

        // Starts the fetch. EpisodesLoader ignores both the context argument and the empty
        // parameter array.
        new EpisodesLoader(EpisodesActivity.this).execute(new String[0]);
    }

    /*
    SETTING UP DRAWER TOGGLE
    ------------------------------------------------------------------------------------------------------- */
    public final ActionBarDrawerToggle createDrawerToggle(){
        // Passing the toolbar lets the toggle drive the toolbar's navigation icon. The two string
        // ids are the accessibility texts for the open and closed states.
        return new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    /*
    SETTING UP NAVIGATION LISTENER
    ------------------------------------------------------------------------------------------------------- */
    public final void setupNavigationListener(NavigationView view){
        /*Setup navigation view*/
        view.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        handleNavigationItem(menuItem);
                        // Returning true tells the navigation view the item was handled, so it is
                        // shown as selected.
                        return true;
                    }
                });
    }

    /*
    LOGIC FOR NAVIGATION DRAWER ITEMS
    ------------------------------------------------------------------------------------------------------- */
    public void handleNavigationItem(MenuItem menuItem){
        // Every case except logout opens another screen on top of this one. Items without a case
        // start no activity but are still checked, set as the title, and close the drawer.
        switch(menuItem.getItemId()){

            case R.id.nav_first_fragment:
                startActivity(new Intent(EpisodesActivity.this, LiveTV.class));
                break;
            case R.id.nav_sixth_fragment:
                GlobalVariables.loggedOut = true;
                // finishAffinity closes this activity and those below it in the task. Login then
                // becomes the task's new root.
                finishAffinity();
                startActivity(new Intent(EpisodesActivity.this,Login.class));
                break;

            case R.id.nav_second_fragment:
                startActivity(new Intent(EpisodesActivity.this, SerialTV.class));
                break;
            case R.id.offline:
                startActivity(new Intent(EpisodesActivity.this, OfflineMenu.class));
                break;
            case R.id.nav_third_fragment:
                startActivity(new Intent(EpisodesActivity.this, VideoOnDemand.class));
                break;
            case R.id.nav_settings:
                startActivity(new Intent(EpisodesActivity.this, Settings.class));
                break;
            default:
        }

        /*Highlight the selected item*/
        menuItem.setChecked(true);

        /*Set action bar title*/
        setTitle(menuItem.getTitle());

        /*Close navigation drawer*/
        drawerLayout.closeDrawers();
    }

    /*
    HANDLING TAB CLICK ON TOOLBAR
    ------------------------------------------------------------------------------------------------------- */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // The toolbar's home button opens the drawer from the start edge, which is the left side
        // in left-to-right layouts.
        if(item.getItemId() == android.R.id.home){
            drawerLayout.openDrawer(Gravity.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        /*Sync the toggle state after onRestoreInstanceState has occurred*/
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        /*Pass any configuration change to the drawer toggles*/
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Finds the tapped episode by its id in GlobalVariables.serials. SeriesPlayer is started even
     * when nothing matches, and then episodeId keeps its previous value.
     */
    public void playEpisode(int pos)
    {
        String ID;
        // On each pass the tapped item's string form is taken from the adapter and compared with
        // one serial's id. The loop only confirms that the id exists before it is stored.
        for(int i=0;i<GlobalVariables.serials.size();i++)
        {
            ID = episodesAdapter.getItem(pos).toString();

            if(ID.equalsIgnoreCase(GlobalVariables.serials.get(i).getEpisodeId()))
            {
                GlobalVariables.episodeId = ID;
                break;
            }
        }
        startActivity(new Intent(EpisodesActivity.this, SeriesPlayer.class));
    }

    /**
     * A raw AsyncTask, so doInBackground and the generic onPostExecute pass Object. The override
     * below casts the result back to String to reach the typed onPostExecute overload.
     */
    public class EpisodesLoader extends AsyncTask {

        public ProgressDialog loadingDialog;

        /**
         * The context argument is not stored. The loader uses the enclosing activity directly.
         */
        public EpisodesLoader(Context context){

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The four-argument show makes a dialog that cannot be cancelled. It blocks taps until
            // onPostExecute dismisses it, on success or failure.
            loadingDialog = ProgressDialog.show(EpisodesActivity.this,"", "Retrieving Episodes...", true);
            // Replaced on the UI thread before the fetch, so the background thread appends to a
            // fresh list. If parsing stops partway, the items already added stay in the list.
            GlobalVariables.serials = new ArrayList<EpisodeItem>();
        }

        @Override
        public Object doInBackground(Object[] objects) {
            return fetchEpisodes();
        }

        @Override
        public void onPostExecute(Object o) {
            onPostExecute((String) o);
        }

        /**
         * Posts series_id as a form body to the episodes endpoint and reads the whole reply as
         * text. The reply is parsed as a JSON array of objects, each needing title, episode_id,
         * season_number and episode_number. Returns "success", or "fail" on any network, parse or
         * missing-key error.
         */
        public String fetchEpisodes(){
            // The endpoint is the configured API string with an extra query parameter appended.
            String login_url = getString(R.string.LoginAPI)+"&episodes";
            String JSON_STRING = null;
            HttpURLConnection con = null;
            try {
                URL url = new URL(login_url);
                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                OutputStream OS = con.getOutputStream();

                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                String data =
                        URLEncoder.encode("series_id", "UTF-8") + "=" + URLEncoder.encode(GlobalVariables.seriesId, "UTF-8");

                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                OS.close();

                InputStream IS = con.getInputStream();
                // ISO-8859-1 maps each byte to one character, so multi-byte UTF-8 text in titles
                // arrives as several Latin-1 characters.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));
                String newline;
                JSON_STRING = "";
                // readLine drops line breaks, so the lines are joined without separators. JSON
                // needs no whitespace between tokens.
                while ((newline = bufferedReader.readLine()) != null) {
                    JSON_STRING+= newline;
                }
                bufferedReader.close();
                IS.close();
            }
            catch (MalformedURLException e)
            {
                return "fail";
            }

            catch (IOException e){
                return "fail";
            }
            finally {
                // Runs on the normal path and on both early "fail" returns, so the connection is
                // always released.
                if (con != null)
                    con.disconnect();
            }

            try {
                // The body may carry &quot; entities. They are turned back into quotes so the
                // array parses.
                JSON_STRING = JSON_STRING.replace("&quot;","\"");
                JSONArray jsonarray = new JSONArray(JSON_STRING);

                // Items are appended in the array's order.
                for(int i=0;i<jsonarray.length();i++)
                {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);

                    EpisodeItem episode = new EpisodeItem();

                    // getString throws JSONException when a key is missing. That ends the loop
                    // with the earlier items already added.
                    String title = jsonobject.getString("title");
                    String episode_id = jsonobject.getString("episode_id");
                    String season_number = jsonobject.getString("season_number");
                    String episode_number = jsonobject.getString("episode_number");

                    episode.setEpisodeId(episode_id);
                    episode.setTitle(title);
                    episode.setSeasonNumber(season_number);
                    episode.setEpisodeNumber(episode_number);

                    // Added to the shared list from the background thread. onPostExecute hands
                    // this same list to the adapter.
                    GlobalVariables.serials.add(episode);
                }
            }
            catch ( JSONException jex)
            {
                return "fail";
            }
            catch (Exception ex)
            {
                return "fail";
            }

            return "success";
        }

        /**
         * On "fail" the dialog closes but the grid gets no adapter, so no episodes and no message
         * are shown.
         */
        public void onPostExecute(String s){
            loadingDialog.dismiss();

            // matches treats "success" as a regex with no special characters, so it works as an
            // exact whole-string comparison.
            if(s.matches("success"))
            {
                // Made visible only here, after a successful fetch. Its starting visibility comes
                // from the layout.
                episodesGrid.setVisibility(View.VISIBLE);
                // The adapter wraps GlobalVariables.serials itself. onResume later copies the list
                // back from episodesAdapter.items.
                episodesAdapter = new EpisodeAdapter(GlobalVariables.serials, EpisodesActivity.this);
                episodesGrid.setAdapter(episodesAdapter);
            }
        }
    }

    /**
     * True only if the encrypted file for the current episodeId exists. Any exception, such as
     * unavailable storage, counts as not downloaded.
     */
    public boolean isOfflineVideoExists(){
        try {
            String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Only the encrypted "_E_" name is checked. A plain temp file left by a running
            // download does not count.
            String fileName = sdCard + "/Vidapp/Vidapp_E_" + GlobalVariables.episodeId +".mp4";

            File dir = new File(fileName);
            if (dir.exists()) {
                return true;
            } else {
                return false;
            }
        }catch (Exception ex) {
            return false;
        }
    }

    /**
     * The same check as isOfflineVideoExists, but for a given id instead of
     * GlobalVariables.episodeId, so no shared state changes.
     */
    public boolean isEpisodeDownloaded(String episodeId){
        try{
            String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
            String fileName = sdCard + "/Vidapp/Vidapp_E_" + episodeId +".mp4";

            File dir = new File(fileName);
            if (dir.exists()) {
                return true;
            } else {
                return false;
            }
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Sets the shared episodeId first, because every later step of the download chain reads it.
     * The button text, compared ignoring case, picks the branch. The offline text plays the
     * encrypted file. Otherwise an existing "_E_" file only gives a toast, and if there is none
     * the media URL lookup starts a download.
     */
    public void onEpisodeSelected(String episodeId, String buttonText){
        GlobalVariables.episodeId = episodeId;
        if (buttonText.equalsIgnoreCase("OGLADAJ OFFLINE"))
        {
            String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
            String fileName = sdCard + "/Vidapp/Vidapp_E_" + GlobalVariables.episodeId +".mp4";
            Intent offlineplayer = new Intent(EpisodesActivity.this, OfflinePlayer.class);
            // The encrypted file's path goes in the "path" extra. This branch does not check that
            // the file exists.
            offlineplayer.putExtra("path",fileName);
            startActivity(offlineplayer);
        }
        else if (isOfflineVideoExists())
        {
            Toast.makeText(EpisodesActivity.this,"Ten film został już pobrany",Toast.LENGTH_SHORT).show();
        }
        else {
            MediaUrlLoader loader = new MediaUrlLoader(EpisodesActivity.this);
            // doInBackground reads these by position: index 0 is the episode id and index 1 is the
            // session token.
            loader.execute(GlobalVariables.episodeId,GlobalVariables.sessionToken);
        }
    }

    /**
     * Posts the episode id and login key to the player endpoint and stores the reply's media URL
     * in the activity's mediaUrl field. On success it starts VideoDownloader with that URL. On
     * "fail" nothing is shown to the user.
     */
    public class MediaUrlLoader extends AsyncTask<String, Void, String>{

        public MediaUrlLoader(Context context){

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... params) {
            String EpisodeID = params[0];
            String LoginKey = params[1];

            String login_url = getString(R.string.LoginAPI)+"&vodPlayer";
            String response;
            HttpURLConnection con = null;
            try {
                URL url = new URL(login_url);
                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                OutputStream OS = con.getOutputStream();

                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                String data =
                        URLEncoder.encode("episode_id", "UTF-8") + "=" + URLEncoder.encode(EpisodeID, "UTF-8") + "&" +
                        URLEncoder.encode("login_key", "UTF-8") + "=" + URLEncoder.encode(LoginKey, "UTF-8");

                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                OS.close();

                InputStream IS = con.getInputStream();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));
                String newline;
                response = "";
                while ((newline = bufferedReader.readLine()) != null) {
                    response += newline;
                }
                bufferedReader.close();
                IS.close();
            }
            catch (MalformedURLException mex)
            {
                return "fail";
            }

            catch (IOException ex)
            {
                return "fail";
            }
            finally {
                if (con != null)
                    con.disconnect();
            }

            try {
                // Same &quot; unescaping as the episode list. The media URL also has &amp;
                // restored so its query string works.
                response = response.replace("&quot;","\"");
                JSONObject jsonobject = new JSONObject(response);

                // getString throws if "media" is absent. That gives "fail" and leaves mediaUrl at
                // its previous value.
                mediaUrl = jsonobject.getString("media");
                // For example, a=1&amp;b=2 becomes a=1&b=2.
                mediaUrl = mediaUrl.replace("&amp;","&");
                return "success";
            }
            catch (JSONException jex)
            {
                return "fail";
            }
            catch (Exception ex)
            {
                return "fail";
            }
        }

        @Override
        public void onPostExecute(String result) {
            // The comparison ignores case. mediaUrl is read here on the UI thread, after
            // doInBackground wrote it.
            if(result.equalsIgnoreCase("success"))
            {

                downloadVideo(mediaUrl);
            }
        }
    }

    /**
     * Downloads the media to the app folder as an unencrypted temp file named after
     * GlobalVariables.episodeId. Every step (cancel, cleanup, encryption) rebuilds the file names
     * from episodeId, so it must not change while a download runs.
     */
    public class VideoDownloader extends AsyncTask<String, Integer, String> {
        /**
         * The activity that created the task. It provides the power service for the wake lock and
         * the context for toasts.
         */
        public Context context;
        public PowerManager.WakeLock wakeLock;
        /**
         * Filled from onProgressUpdate with percentages from 0 to 100.
         */
        public NumberProgressBar progressBar;


        public VideoDownloader(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Set before any other work, so from here on onStop and onDestroy treat the temp file
            // as in progress.
            isDownloading = true;
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();

            View DialogView = LayoutInflater.from(EpisodesActivity.this).inflate(R.layout.progress_dialog,null);
            // Uses the app theme as the dialog style. The window is then widened to the full
            // screen width, with a fixed height of 400 raw pixels rather than dp.
            progressDialog = new Dialog(EpisodesActivity.this, R.style.AppTheme);
            progressDialog.setContentView(DialogView);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(progressDialog.getWindow().getAttributes());
            lp.width = getResources().getDisplayMetrics().widthPixels;
            lp.height = 400;
            progressDialog.getWindow().setAttributes(lp);
            Button cancel = (Button)DialogView.findViewById(R.id.cancel_btn);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cancel(true) interrupts the worker, and doInBackground also checks
                    // isCancelled between reads. After a cancel, onCancelled runs instead of
                    // onPostExecute and releases the wake lock.
                    cancel(true);
                    progressDialog.dismiss();
                    String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String fileName = sdCard + "/Vidapp/Vidapp_" + GlobalVariables.episodeId +".mp4";
                    File inFile = new File(fileName);
                    // The delete just returns false if the cancel comes before doInBackground has
                    // created the file.
                    inFile.delete();
                    Toast.makeText(context, "Pobieranie zostało anulowane", Toast.LENGTH_SHORT).show();
                    isDownloading = false;
                }
            });
            // Back presses and outside taps cannot close the dialog, so the cancel button is the
            // only way to leave it during a download.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressBar = (NumberProgressBar) DialogView.findViewById(R.id.number_progress_bar);
            progressBar.setProgress(0);
            // The max of 100 matches the percentages that doInBackground publishes.
            progressBar.setMax(100);
            progressDialog.show();

        }

        @Override
        public String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // This text becomes the result, which onPostExecute shows in its error toast.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // Named from episodeId at this moment. moveDownloadedFile, the cancel button,
                // onStop and onDestroy rebuild this same name.
                downloadedFileName = "Vidapp_"+GlobalVariables.episodeId+".mp4";

                File filename = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Vidapp/", downloadedFileName);
                // FileOutputStream truncates any earlier temp file with the same name.
                output = new FileOutputStream(filename);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling from the cancel button
                    if (isCancelled()) {
                        input.close();
                        // A cancelled task gets onCancelled instead of onPostExecute, so this null
                        // result never reaches the encryption step.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);

                }
            } catch (Exception e) {
                // Any exception, such as a missing folder or a lost connection, becomes the error
                // text that onPostExecute shows.
                return e.toString();
            } finally {
                // Close errors are swallowed so that disconnect below still runs.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // A null result tells onPostExecute the download succeeded.
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressBar.setProgress(progress[0]);
        }

        @Override
        public void onCancelled() {
            // Runs instead of onPostExecute after cancel(true). The cancel button has already
            // closed the dialog, deleted the file and cleared the flag.
            wakeLock.release();
        }

        @Override
        public void onPostExecute(String result) {
            // The wake lock taken in onPreExecute is released here, or in onCancelled after the
            // cancel button.
            wakeLock.release();
            // A non-null result is an error text: either an HTTP status line or an exception's
            // string form.
            if (result != null) {
                progressDialog.dismiss();
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
                isDownloading = false;
            }
            else {
                // Asks the media scanner to index the plain temp file. The listener only logs the
                // scanned path and uri.
                MediaScannerConnection.scanFile(EpisodesActivity.this,
                        new String[]{Environment.getExternalStorageDirectory().getAbsolutePath() + "/Vidapp/" + downloadedFileName}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                // The download is complete, so the cancel button has nothing left to stop.
                progressDialog.findViewById(R.id.cancel_btn).setEnabled(false);
                // The plain file is encrypted into the "_E_" name on a background thread and then
                // deleted. Only the "_E_" file counts as downloaded.
                new Thread(EpisodesActivity.this::moveDownloadedFile).start();
            }

        }
    }

    public void downloadVideo(String sourceUrl)
    {
        VideoDownloader downloadTask = new VideoDownloader(EpisodesActivity.this);
        downloadTask.execute(sourceUrl);
    }

    /**
     * Encrypts the plain temp file with the global key and IV into "Vidapp_E_<id>.mp4", off the UI
     * thread; the steps after it run on the UI thread. The plain file is deleted only after encrypt
     * returns, so on an exception it stays behind, and the progress dialog is closed with an error
     * toast.
     */
    public void moveDownloadedFile(){
        String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
        String fileName = sdCard + "/Vidapp/Vidapp_" + GlobalVariables.episodeId +".mp4";
        String epath = sdCard + "/Vidapp/Vidapp_E_" + GlobalVariables.episodeId +".mp4";
        File inFile = new File(fileName);
        File outFile = new File(epath);
        try {
            // Reads the plain file named from the current episodeId and writes the "_E_" file that
            // isOfflineVideoExists and isEpisodeDownloaded look for.
            EncryptionUtils.encrypt(GlobalVariables.secretKey, GlobalVariables.ivSpec, new FileInputStream(inFile), new FileOutputStream(outFile));
            inFile.delete();
            // UI work goes through runOnUiThread because this method runs on the plain Thread that
            // VideoDownloader.onPostExecute starts.
            runOnUiThread(() -> {
                progressDialog.dismiss();
                // The offline record is written only after the encrypted file is complete and the
                // plain file has been removed.
                saveEpisodeToOfflineStore();
                showDownloadSuccessDialog();
                // isDownloading is cleared here, by the cancel button, or on a download or
                // encryption error. It is static, so every instance of this activity sees the same
                // flag.
                isDownloading = false;
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(() -> {
                progressDialog.dismiss();
                Toast.makeText(EpisodesActivity.this, "Download error: " + ex, Toast.LENGTH_LONG).show();
                isDownloading = false;
            });
        }
    }

    /**
     * Copies the current episode's fields from serials into a new EpisodeItem, adds the series
     * image and name looked up by seriesId, and stores the item. Nothing is saved if episodeId is
     * not found in serials.
     */
    public final void saveEpisodeToOfflineStore(){
        for(int i=0;i<GlobalVariables.serials.size();i++)
        {
            String ID = GlobalVariables.episodeId;
            if(ID.equalsIgnoreCase(GlobalVariables.serials.get(i).getEpisodeId()))
            {
                EpisodeItem episodeItem = new EpisodeItem();
                String title = GlobalVariables.serials.get(i).getTitle();
                String episode_id  = GlobalVariables.serials.get(i).getEpisodeId();
                String season_number = GlobalVariables.serials.get(i).getSeasonNumber();
                String episode_number = GlobalVariables.serials.get(i).getEpisodeNumber();
                // Either of these may be "" when seriesId has no match in itemList.
                String image = getSeriesImage();
                String name = getSeriesName();

                episodeItem.setEpisodeId(episode_id);
                episodeItem.setTitle(title);
                episodeItem.setSeasonNumber(season_number);
                episodeItem.setEpisodeNumber(episode_number);
                episodeItem.setImage(image);
                episodeItem.setName(name);

                offlineStore.add(this,episodeItem);
                // Stops at the first match, so each call adds at most one record.
                break;
            }
        }
    }

    /**
     * Returns "" when no series matches GlobalVariables.seriesId or the lookup throws.
     */
    public final String getSeriesImage(){
        try {
            for(int i=0;i<GlobalVariables.itemList.size();i++)
            {
                String ID = GlobalVariables.seriesId;
                if(ID.equalsIgnoreCase(GlobalVariables.itemList.get(i).getSeriesId()))
                {
                    return GlobalVariables.itemList.get(i).getPhoto();
                }
            }
            return "";
        }
        catch (Exception ex){
            return "";
        }
    }

    /**
     * Returns "" when no series matches GlobalVariables.seriesId or the lookup throws.
     */
    public final String getSeriesName(){
        try {
            for(int i=0;i<GlobalVariables.itemList.size();i++)
            {
                String ID = GlobalVariables.seriesId;
                if(ID.equalsIgnoreCase(GlobalVariables.itemList.get(i).getSeriesId()))
                {
                    return GlobalVariables.itemList.get(i).getTitle();
                }
            }
            return "";
        }
        catch (Exception ex){
            return "";
        }
    }

    /**
     * Builds a custom alert from the error layout and shows a success text in it. Any dismissal,
     * by OK or by back, finishes the activity and starts it again with its original intent, so
     * onCreate runs again and the episodes are fetched anew.
     */
    public final void showDownloadSuccessDialog()
    {
        final AlertDialog alert;

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View infoView = mInflater.inflate(R.layout.error_layout, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // setClipToOutline exists only from API 21, hence the version check.
            infoView.setClipToOutline(true);
        }
        final Button okbutton = (Button)infoView.findViewById(R.id.okButton);
        TextView errortext = (TextView) infoView.findViewById(R.id.errortext);
        errortext.setText("Twój film został pobrany pomyślnie.");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(infoView);

        alert= alertDialog.create();

        okbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // the dismiss listener restarts the activity
                alert.dismiss();
            }
        });

        // Fires on every dismissal, including back, because the builder leaves the dialog
        // cancelable.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The dialog is already dismissed here, so this second call has no further effect.
                alert.dismiss();
                Intent intent = getIntent();
                // finish runs before startActivity, and the same intent, extras included, starts a
                // fresh instance.
                finish();
                startActivity(intent);
            }
        });

        alert.show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // While the flag is set, the plain temp file for the current episodeId is deleted, even if
        // a task is still writing it. The encrypted "_E_" file is never touched here.
        if(isDownloading)
        {
            String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
            String fileName = sdCard + "/Vidapp/Vidapp_" + GlobalVariables.episodeId +".mp4";
            File inFile = new File(fileName);
            inFile.delete();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the temp file only when the screen is going away while isDownloading is set. A
        // stop for another app or screen-off keeps it, so the running download can finish.
        if(isDownloading && isFinishing())
        {
            String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
            String fileName = sdCard + "/Vidapp/Vidapp_" + GlobalVariables.episodeId +".mp4";
            File inFile = new File(fileName);
            inFile.delete();
        }
    }
}
