/*
 * Lists downloaded films in a three-column grid and starts the offline player for the chosen film.
 * onCreate switches the global state to offline, creates the MovieStore, and restores or creates
 * the AES key and IV in the package-named preferences before building the UI. setupViews calls
 * setupListeners, which loads the films into GlobalVariables.films and the adapter. playFilm later
 * uses both of these to resolve a tap into a file path.
 */
package app.online.mobile.hejo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.adapters.MovieAdapter;
import app.model.MovieItem;
import app.model.MovieStore;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DownloadsActivity extends AppCompatActivity {

    public SharedPreferences prefs;
    public Toolbar toolbar;

    public MovieStore filmLoader;
    public GridView gridView;

    public DrawerLayout drawerLayout;
    public MovieAdapter adapter;
    public ActionBarDrawerToggle drawerToggle;

    public DownloadsActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        GlobalVariables.isOnline = false;
        GlobalVariables.isOfflineList = true;
        // Created before setupViews because setupViews ends in loadFilms, which calls it.
        filmLoader = new MovieStore();
        prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // Must precede setupViews so that GlobalVariables holds the key and IV before any film is
        // loaded.
        setupEncryption();
        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the offline-list flag each time the screen returns to the foreground.
        GlobalVariables.isOfflineList = true;
    }

    // Creates and stores the AES key and IV on first use, otherwise restores them from preferences
    private void setupEncryption() {
        try {
            String sharedSecret = prefs.getString("Secret", "");
            // matches("") is true only for the empty default, which means no key has been saved
            // yet.
            if (sharedSecret.matches("")) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                SecretKey secretKey = keyGenerator.generateKey();
                GlobalVariables.secretKey = secretKey;
                if (secretKey != null) {
                    String enc_key = Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT);
                    AlgorithmParameterSpec ivSpecs = null;
                    // The 16-byte length equals the AES block size.
                    byte[] iv = new byte[16];
                    SecureRandom randomSecureRandom = SecureRandom.getInstance("SHA1PRNG");
                    randomSecureRandom.nextBytes(iv);
                    ivSpecs = new IvParameterSpec(iv);
                    GlobalVariables.ivSpec = ivSpecs;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Secret", enc_key);
                    // The IV is saved as bracketed, comma-separated text, such as "[5, -1, 0]".
                    editor.putString("ByteArray", Arrays.toString(iv));
                    editor.commit();
                }
            } else {
                SecretKey secretKey;
                byte[] decrypted = Base64.decode(sharedSecret, Base64.DEFAULT);
                secretKey = new SecretKeySpec(decrypted, 0, decrypted.length, "AES");
                // Without a stored IV, the restored key is never published, and both globals stay
                // as they were.
                String backToByteArray = prefs.getString("ByteArray", null);
                if (backToByteArray != null) {
                    String[] byteValues;
                    // For example, "[5, -1, 0]" loses its brackets and splits on ", " into "5",
                    // "-1" and "0", giving a 3-byte array.
                    byteValues = backToByteArray.substring(1, backToByteArray.length() - 1).split(", ");
                    byte[] bytes;
                    bytes = new byte[byteValues.length];
                    for (int i = 0, len = bytes.length; i < len; i++) {
                        bytes[i] = Byte.parseByte(byteValues[i]);
                    }
                    GlobalVariables.secretKey = secretKey;
                    GlobalVariables.ivSpec = new IvParameterSpec(bytes);
                }
            }

        } catch (Exception e) {
            // Errors from key generation, Base64 decoding or byte parsing are shown only as a
            // toast; setup of the screen continues.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("OFFLINE FILMY");
        setSupportActionBar(toolbar);
        final ProgressBar progressBar = findViewById(R.id.progressbar);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progress.getIndeterminateDrawable().setColorFilter(0xDE06407B, android.graphics.PorterDuff.Mode.MULTIPLY);
        final ProgressBar progress_bar = findViewById(R.id.progress);
        gridView = findViewById(R.id.grid_view);
        drawerLayout = findViewById(R.id.drawer_layout);
        gridView.setNumColumns(3);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setHorizontalScrollBarEnabled(false);
        drawerToggle = createDrawerToggle();
        drawerLayout.addDrawerListener(drawerToggle);
        setupListeners();
    }

    private void setupListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                playFilm(position);
            }
        });
        loadFilms();
    }

    private void loadFilms() {
        // This empty list is replaced immediately by the result of load.
        GlobalVariables.films = new ArrayList<MovieItem>();
        List<MovieItem> films = filmLoader.load(this);
        GlobalVariables.films = films;
        if (films != null) {
            // Only a non-empty list creates the adapter. A null or empty result leaves adapter
            // null and only shows a toast.
            if (films.size() > 0) {
                gridView.setVisibility(View.VISIBLE);
                adapter = new MovieAdapter(films, this);
                gridView.setAdapter(adapter);
            } else {
                Toast.makeText(this, "No Films Found", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "No Films Found", Toast.LENGTH_SHORT).show();
        }
    }

    private ActionBarDrawerToggle createDrawerToggle() {
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        );
        return actionBarDrawerToggle;
    }

    /**
     * Finds the tapped film by comparing the adapter item's text, ignoring case, with each film id
     * in GlobalVariables.films. The first match sets GlobalVariables.filmId and opens
     * OfflinePlayer with the built path.
     */
    public void playFilm(final int pos) {
        for (int j = 0; j < GlobalVariables.films.size(); j++) {
            String ID = adapter.getItem(pos).toString();
            if (ID.equalsIgnoreCase(GlobalVariables.films.get(j).getId())) {
                GlobalVariables.filmId = ID;
                // For id "7" this gives <external storage>/Hejo/Hejo_E_7.mp4.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Hejo/" + "Hejo_E_" + GlobalVariables.filmId + ".mp4";
                // The player gets the file location only from the "path" extra.
                Intent offlineplayer = new Intent(DownloadsActivity.this, OfflinePlayer.class);
                offlineplayer.putExtra("path", path);
                startActivity(offlineplayer);
                // Stops at the first matching id. If no id matches, no activity is started.
                break;
            }
        }
    }

}
