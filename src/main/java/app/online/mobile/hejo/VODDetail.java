/*
 * Shows one movie's details and lets the user stream it or download it for offline playback. The
 * movie is picked by matching GlobalVariables.filmId against GlobalVariables.films. A download
 * runs in stages. FetchMediaTask posts the id and session token and stores the returned media
 * address in mediaUrl. DownloadTask then copies that address to Hejo/Hejo_<id>.mp4 under external
 * storage behind a progress dialog. Last, encryptDownloadedFile runs on its own thread, writes
 * Hejo_E_<id>.mp4, deletes the plain copy, saves the movie to the MovieStore and shows a success
 * dialog. The download button's text doubles as state: once it reads OGLADAJ OFFLINE, a tap plays
 * the encrypted file instead of downloading.
 */
package app.online.mobile.hejo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.EncryptionUtils;
import app.model.MovieStore;
import app.model.MovieItem;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.material.navigation.NavigationView;

import com.squareup.picasso.Picasso;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VODDetail extends AppCompatActivity {

    /**
     * The text of downloadButton is read back in its click listener to choose between offline
     * playback and a new download, so changing this label changes behaviour.
     */
    public TextView descriptionView, yearView, playButton, downloadButton;
    public ImageView thumbnailView;
    public MovieStore movieStore;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public NavigationView navigationView;
    /**
     * Written by FetchMediaTask on its background thread and read in its onPostExecute, which
     * passes it to startDownload.
     */
    public String mediaUrl = "";
    /**
     * Set by DownloadTask.doInBackground to the plain file name, for example Hejo_42.mp4 for
     * filmId "42", and read in onPostExecute to build the path given to the media scanner.
     */
    public String downloadedFileName = null;
    /**
     * Created by DownloadTask.onPreExecute and dismissed by whichever step ends the download: the
     * cancel button, a download error, or encryptDownloadedFile on success or failure.
     */
    public Dialog progressDialog;
    /**
     * Static, so it is shared by every instance of this screen. It is true from
     * DownloadTask.onPreExecute until the download is cancelled, fails, or encryption finishes.
     * onStop and onDestroy read it to decide whether to delete the partial plain file.
     */
    public static boolean downloading = false;
    /**
     * Only assigned in onCreate. It stays false when permission is granted later through the
     * request callback.
     */
    public boolean hasStoragePermission;


    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_detail);
        // The folder is created here only when permission is already held. Otherwise
        // onRequestPermissionsResult creates it once the user grants access.
        if (hasStoragePermission = checkStoragePermission()) {
            createAppFolder();
        }

        // show error if Internet is disconnected
        boolean network = isNetworkAvailable(this);
        // The message is only informational. initViews still runs, so the screen loads with no
        // connection.
        if (!network) {
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_LONG).show();
        }
        // Must run in onCreate because onPostCreate and onConfigurationChanged use the
        // drawerToggle it creates.
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkStoragePermission() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.M) {
            int hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("Write Storage permission is necessary to Download Images and Videos!!!");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(VODDetail.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createAppFolder();
                }
                return;
            }

        }
    }

    public void createAppFolder() {
        // mkdir creates only this last level, which works because the external storage root
        // already exists. The Hejo/ prefix here is repeated in every path built elsewhere in this
        // class.
        final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Hejo/";
        File dir = new File(path);
        boolean isDirectoryCreated = dir.exists();
        if (!isDirectoryCreated) {
            isDirectoryCreated = dir.mkdir();
        }
        // The log line is written both when the folder already existed and when it was just
        // created.
        if (isDirectoryCreated) {
            Log.d("Folder", "Already Created");
        }
    }

    // Determine whether the device is connected to Internet
    public static boolean isNetworkAvailable(Context context) {
        // Get a reference to the ConnectivityManager to check state of network connectivity
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get details on the currently active default data network
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

        // Report whether there is an active network connection
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up every view and wires the drawer before populateMovieInfo and setupClickListeners
     * use those fields. The call order matters, since populateMovieInfo overwrites the FILMY
     * toolbar title with the movie's title.
     */
    public final void initViews() {
        movieStore = new MovieStore();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("FILMY");
        setSupportActionBar(toolbar);
        yearView = (TextView) findViewById(R.id.year);
        descriptionView = (TextView) findViewById(R.id.description);
        thumbnailView = (ImageView) findViewById(R.id.thumbnail);
        playButton = (TextView) findViewById(R.id.playbtn);
        downloadButton = (TextView) findViewById(R.id.downloadBtn);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nvView);
        // Marks the third drawer entry as checked.
        navigationView.getMenu().getItem(2).setChecked(true);
        setupNavigation(navigationView);
        drawerToggle = createDrawerToggle();
        drawerLayout.addDrawerListener(drawerToggle);

        setupClickListeners();
        populateMovieInfo();

        boolean exists = offlineFileExists();

        // If the encrypted copy for this filmId is already on disk, any Hejo_D_ file for the same
        // id is removed and the button switches to offline playback. On a first download the label
        // only changes in the success dialog.
        if (exists) {
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Hejo/" + "Hejo_D_" + GlobalVariables.filmId + ".mp4";
            File inFile = new File(path);
            inFile.delete();
            downloadButton.setText("OGLADAJ OFFLINE");
        }
    }

    public final void setupClickListeners() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VODDetail.this, VideoPlayer.class));
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label comparison ignores case. Example: after a successful download for
                // filmId "42", the text is OGLADAJ OFFLINE, so OfflinePlayer receives
                // /Hejo/Hejo_E_42.mp4 through the "path" extra.
                if (downloadButton.getText().toString().equalsIgnoreCase("OGLADAJ OFFLINE")) {

                    final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/Hejo/" + "Hejo_E_" + GlobalVariables.filmId + ".mp4";
                    Intent offlineplayer = new Intent(VODDetail.this, OfflinePlayer.class);
                    offlineplayer.putExtra("path", path);
                    startActivity(offlineplayer);

                } else {

                    // Checks the encrypted file before fetching again, so a finished download is
                    // not repeated even if the label was never switched.
                    boolean fileavailable = offlineFileExists();

                    if (fileavailable) {
                        Toast.makeText(VODDetail.this, "Ten film został już pobrany", Toast.LENGTH_SHORT).show();
                    } else {
                        // The id and session token become arg0[0] and arg0[1] in
                        // FetchMediaTask.doInBackground.
                        new FetchMediaTask(VODDetail.this).execute(GlobalVariables.filmId, GlobalVariables.sessionToken);
                    }
                }
            }
        });
    }

    /**
     * Reports only whether the encrypted Hejo_E_<id>.mp4 exists. The plain Hejo_<id>.mp4 left by
     * an unfinished download is not counted. Any exception while building or checking the path
     * gives false.
     */
    public final boolean offlineFileExists() {
        try {

            final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Hejo/" + "Hejo_E_" + GlobalVariables.filmId + ".mp4";
            File dir = new File(path);
            boolean exists = dir.exists();
            return exists;

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Reads the plain file written by DownloadTask and encrypts it with the key and IV held in
     * GlobalVariables. For filmId "42", Hejo_42.mp4 becomes Hejo_E_42.mp4.
     */
    public void encryptDownloadedFile() {
        final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Hejo/" + "Hejo_" + GlobalVariables.filmId + ".mp4";

        final String epath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Hejo/" + "Hejo_E_" + GlobalVariables.filmId + ".mp4";

        File inFile = new File(path);
        File outFile = new File(epath);

        try {
            // Runs on a background thread; the steps on the screen go back to the UI thread. The
            // plain file is deleted only after encrypt returns. If it throws, the plain file stays,
            // and the dialog is closed with an error message.
            EncryptionUtils.encrypt(GlobalVariables.secretKey, GlobalVariables.ivSpec, new FileInputStream(inFile), new FileOutputStream(outFile));
            inFile.delete();

            // The dialog, the MovieStore write and the success dialog all touch views, so they are
            // posted to the UI thread. Clearing downloading here marks the whole pipeline as
            // finished.
            runOnUiThread(() -> {
                progressDialog.dismiss();
                saveMovieToStore();
                showDownloadSuccessDialog();
                downloading = false;
            });

        } catch (Exception ioe) {
            ioe.printStackTrace();
            // The error text includes the exception's toString, so the user sees its class and
            // message.
            runOnUiThread(() -> {
                progressDialog.dismiss();
                Toast.makeText(VODDetail.this, "Download error: " + ioe, Toast.LENGTH_LONG).show();
                downloading = false;
            });
        }
    }

    public final void saveMovieToStore() {
        // Only the first movie whose id matches filmId is saved, compared ignoring case. If none
        // matches, nothing is stored.
        for (int b = 0; b < GlobalVariables.films.size(); b++) {
            // The id check repeats the rule used in populateMovieInfo, so the stored movie is the
            // same one shown on screen.
            if (GlobalVariables.filmId.equalsIgnoreCase(GlobalVariables.films.get(b).getId())) {
                MovieItem obj = new MovieItem();

                final String TITLE = GlobalVariables.films.get(b).getTitle();
                final String DESCRIPTION = GlobalVariables.films.get(b).getDescription();
                final String YEAR = GlobalVariables.films.get(b).getYear();
                final String DURATION = GlobalVariables.films.get(b).getVersion();
                final String MEDIAID = GlobalVariables.films.get(b).getId();
                final String IMAGE = GlobalVariables.films.get(b).getPhoto();
                final JSONArray GENRES = GlobalVariables.films.get(b).getCategory();

                obj.setId(MEDIAID);
                obj.setTitle(TITLE);
                obj.setDescription(DESCRIPTION);
                // The year is stored upper-cased. For example, a value of "2019 hd" is saved as
                // "2019 HD".
                obj.setYear(YEAR.toUpperCase());
                obj.setPhoto(IMAGE);
                // The version value is kept in the stored item's version field, unchanged.
                obj.setVersion(DURATION);
                obj.setCategory(GENRES);

                movieStore.add(this, obj);
                break;
            }
        }
    }

    /**
     * Reuses the error_layout view as a one-button message dialog.
     */
    public final void showDownloadSuccessDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View infoView = inflater.inflate(R.layout.error_layout, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clipping to the outline is only available from Lollipop, so older versions skip it.
            infoView.setClipToOutline(true);
        }
        Button okbutton = (Button) infoView.findViewById(R.id.okButton);
        TextView errortext = (TextView) infoView.findViewById(R.id.errortext);
        errortext.setText("Twój film został pobrany pomyślnie.");
        final android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setView(infoView);
        final android.app.AlertDialog alert = alertDialog.create();

        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadButton.setText("OGLADAJ OFFLINE");
                alert.dismiss();
            }
        });

        // This listener also runs when the dialog closes without the OK button, so the label
        // switches to OGLADAJ OFFLINE however the dialog is closed.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                downloadButton.setText("OGLADAJ OFFLINE");
                alert.dismiss();
            }
        });

        alert.show();
    }

    public class FetchMediaTask extends AsyncTask<String, Void, String> {

        /**
         * The context argument is not stored. The task uses the enclosing activity through
         * VODDetail.this.
         */
        public FetchMediaTask(Context context) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public String doInBackground(String... arg0) {
            // The endpoint comes from the LoginAPI string resource with &vodPlayer appended. The
            // body is form-encoded, for example movie_id=42&login_key=abc for id "42" and token
            // "abc".
            String response = "";
            String MovieID = arg0[0];
            String LoginKey = arg0[1];
            String login_url = getString(R.string.LoginAPI) + "&vodPlayer";
            HttpURLConnection con = null;

            try {
                String data = "";

                URL url = new URL(login_url);
                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                OutputStream OS = con.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));

                data = URLEncoder.encode("movie_id", "UTF-8") + "=" + URLEncoder.encode(MovieID, "UTF-8") + "&"
                        + URLEncoder.encode("login_key", "UTF-8") + "=" + URLEncoder.encode(LoginKey, "UTF-8");
                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                OS.close();
                InputStream IS = con.getInputStream();
                // Lines are joined without separators, so a JSON body split over lines is parsed
                // as one string.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));
                String newline = "";
                while ((newline = bufferedReader.readLine()) != null) {
                    response += newline;
                }

                bufferedReader.close();
                IS.close();
                con.disconnect();

            } catch (MalformedURLException e) {
                // Every failure is reduced to "fail". onPostExecute then starts no download and
                // shows an error message.
                return "fail";
            } catch (IOException e) {
                return "fail";
            } finally {
                // The disconnect in finally also runs after a successful read, which had already
                // disconnected. It also covers the failure paths that return early.
                if (con != null) {
                    con.disconnect();
                }
            }

            try {
                // The response has its quote marks escaped as &quot;, so they are restored before
                // parsing. Otherwise JSONObject would reject the text.
                response = response.replace("&quot;", "\"");
                JSONObject jsonobject = new JSONObject(response);
                // getString throws JSONException when the "media" key is missing, so a reply
                // without it also ends as "fail".
                mediaUrl = jsonobject.getString("media");
                // replace ampersand characters so that web address is proper
                mediaUrl = mediaUrl.replace("&amp;", "&");

                return "success";

            } catch (JSONException e) {

                return "fail";

            } catch (Exception k) {
                return "fail";
            }

        }

        @Override
        public void onPostExecute(String result) {
            // Only the exact word "success", compared ignoring case, starts the download. Any
            // other result is shown to the user after "Download error: ".
            if (result.equalsIgnoreCase("success")) {
                startDownload(mediaUrl);
            } else {
                Toast.makeText(VODDetail.this, "Download error: " + result, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates the folder again right before writing to it, because permission may have been
     * granted after onCreate ran.
     */
    public void startDownload(String url) {
        createAppFolder();
        DownloadTask downloadTask = new DownloadTask(this);
        downloadTask.execute(url);
    }

    public class DownloadTask extends AsyncTask<String, Integer, String> {

        public PowerManager.WakeLock wakeLock;
        public Context context;
        public NumberProgressBar progressBar;

        /**
         * The given context is used for the power service and the toasts. The dialog is built on
         * the enclosing activity.
         */
        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before doInBackground starts, so onStop and onDestroy see a
            // running download right away.
            downloading = true;

            // keep the CPU awake while the download runs
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The partial wake lock keeps the CPU running while the screen is off. It is released
            // at the start of onPostExecute, or in onCancelled after the cancel button.
            wakeLock.acquire();

            View DialogView = LayoutInflater.from(VODDetail.this).inflate(R.layout.progress_dialog, null);
            // The dialog is full screen width and 400 pixels tall, and it cannot be dismissed by
            // touch or the back key. The cancel button is the only way out while copying.
            progressDialog = new Dialog(VODDetail.this, R.style.AppTheme);
            progressDialog.setContentView(DialogView);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(progressDialog.getWindow().getAttributes());
            lp.width = getResources().getDisplayMetrics().widthPixels;
            lp.height = 400;
            progressDialog.getWindow().setAttributes(lp);

            Button cancel = (Button) DialogView.findViewById(R.id.cancel_btn);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel(true) makes the copy loop stop at its next isCancelled check. The
                    // framework then calls onCancelled instead of onPostExecute, so the encryption
                    // step never starts.
                    cancel(true);
                    progressDialog.dismiss();
                    final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/Hejo/" + "Hejo_" + GlobalVariables.filmId + ".mp4";
                    File inFile = new File(path);
                    // Deletes the partial plain file, for example Hejo_42.mp4, so no incomplete
                    // copy is left behind.
                    inFile.delete();

                    Toast.makeText(context, "Pobieranie zostało anulowane", Toast.LENGTH_SHORT).show();
                    downloading = false;

                }
            });
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            progressBar = (NumberProgressBar) DialogView.findViewById(R.id.number_progress_bar);
            progressBar.setProgress(0);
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

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // The name has no prefix letter, which marks the unencrypted download that
                // encryptDownloadedFile later reads and deletes.
                downloadedFileName = "Hejo_" + GlobalVariables.filmId + ".mp4";
                File filename = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Hejo/", downloadedFileName);
                // FileOutputStream replaces any earlier partial file with the same name.
                output = new FileOutputStream(filename);

                // The file is copied in 4096-byte chunks, and cancellation is checked once per
                // chunk.
                byte data[] = new byte[4096];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    // stop if the download was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0)
                        // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Exceptions are turned into text rather than thrown, so onPostExecute can show
                // them in a toast.
                return e.toString();
            } finally {
                try {
                    // Both streams are closed even on error or cancel, so the file handle is
                    // released before the cancel button or onStop deletes the file.
                    if (output != null) {
                        output.close();
                    }

                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        public void onCancelled() {
            // Releases the lock taken in onPreExecute when the cancel button stops the task.
            wakeLock.release();
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressBar.setProgress(progress[0]);
        }

        @Override
        public void onPostExecute(String result) {
            // The lock is released first on every path that reaches onPostExecute. Encryption then
            // runs without it.
            wakeLock.release();
            // On error, the partial plain file stays on disk. Only the dialog and the downloading
            // flag are reset here.
            if (result != null) {
                progressDialog.dismiss();
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
                downloading = false;
            } else {
                // The progress dialog stays open here. encryptDownloadedFile dismisses it once
                // encryption ends.
                MediaScannerConnection.scanFile(VODDetail.this, new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Hejo/" + downloadedFileName}, null, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
                // The download is complete, so the cancel button has nothing left to stop.
                progressDialog.findViewById(R.id.cancel_btn).setEnabled(false);
                // Encryption runs on a background thread, after the copy has fully finished and the
                // streams have closed.
                new Thread(VODDetail.this::encryptDownloadedFile).start();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the drawer rather than going back.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final ActionBarDrawerToggle createDrawerToggle() {
        // Tying the toggle to the toolbar makes the toolbar's home icon reflect the drawer state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open,
                R.string.drawer_close);
        return toggle;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon after the view state is restored. This relies on initViews having
        // set drawerToggle during onCreate.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    public final void setupNavigation(NavigationView navigationView) {
        // Returning true makes the tapped item show as selected. All handling is in
        // onDrawerItemSelected.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        onDrawerItemSelected(menuItem);
                        return true;
                    }
                }
        );
    }

    public void onDrawerItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Item ids that match no case start no activity but still reach the checked, title and
        // close steps below.
        switch (itemId) {
            case R.id.nav_first_fragment:
                startActivity(new Intent(VODDetail.this, LiveTV.class));
                break;
            case R.id.nav_second_fragment:
                startActivity(new Intent(VODDetail.this, SerialTV.class));
                break;
            case R.id.nav_third_fragment:
                startActivity(new Intent(VODDetail.this, VideoOnDemand.class));
                break;
            case R.id.offline:
                startActivity(new Intent(VODDetail.this, OfflineMenu.class));
                break;
            case R.id.nav_settings:
                startActivity(new Intent(VODDetail.this, Settings.class));
                break;
            case R.id.nav_sixth_fragment:
                // set the logout flag before returning to the login screen
                GlobalVariables.loggedOut = true;

                // close the activity stack of this task
                finishAffinity();
                // The new Login activity is started after the existing ones are finished.
                startActivity(new Intent(VODDetail.this, Login.class));
                break;
        }

        // This runs for every item, including logout, after the switch.
        menuItem.setChecked(true);
        setTitle(menuItem.getTitle());
        drawerLayout.closeDrawers();
    }

    /**
     * Fills the toolbar title, description, year and thumbnail from the first movie whose id
     * matches filmId, ignoring case.
     */
    public final void populateMovieInfo() {
        // Only the first movie whose id matches filmId is shown. If none matches, the placeholder
        // views stay unchanged.
        for (int b = 0; b < GlobalVariables.films.size(); b++) {
            if (GlobalVariables.filmId.equalsIgnoreCase(GlobalVariables.films.get(b).getId())) {
                final String TITLE = GlobalVariables.films.get(b).getTitle();
                toolbar.setTitle(TITLE);
                // setSupportActionBar is called again so the action bar takes the new title.
                setSupportActionBar(toolbar);

                // capture data about the selected movie
                final String DESCRIPTION = GlobalVariables.films.get(b).getDescription();
                final String IMAGE = GlobalVariables.films.get(b).getPhoto();
                final String SEASON = GlobalVariables.films.get(b).getYear();

                // update UI with info about the selected movie
                descriptionView.setText(DESCRIPTION);
                yearView.setText(SEASON);

                // Picasso loads the image asynchronously, so the thumbnail may appear after the
                // rest of the screen.
                Picasso.with(VODDetail.this)
                        .load(IMAGE)
                        .into(thumbnailView);

                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Delete partial downloaded files
        // if user decides to exit the app shortly after file download has started
        if (downloading) {
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Hejo/" + "Hejo_" + GlobalVariables.filmId + ".mp4";
            File inFile = new File(path);
            inFile.delete();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While a download is marked as running, leaving the screen for good deletes the plain file
        // for the current filmId. A screen that is only hidden lets the download go on.
        if (downloading && isFinishing()) {
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Hejo/" + "Hejo_" + GlobalVariables.filmId + ".mp4";
            File inFile = new File(path);
            inFile.delete();
        }
    }
}
