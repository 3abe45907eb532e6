/*
 * Shows downloaded serial episodes as a three-column grid and opens the offline player for the one
 * the user taps. onCreate marks the app as offline in GlobalVariables, opens the package-named
 * preferences, and prepares the shared AES key and IV before building the views. setupViews builds
 * the toolbar and drawer and then calls setupListeners, which triggers loadSerials. loadSerials
 * publishes the loaded list as GlobalVariables.serials, and playSerial matches against that list
 * to build a file path for the player.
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

import app.adapters.EpisodeAdapter;
import app.model.EpisodeItem;
import app.model.SerialStore;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DownloadSerials extends AppCompatActivity {
    public SharedPreferences prefs;

    public EpisodeAdapter adapter;
    public GridView gridView;
    public Toolbar toolbar;

    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public SerialStore serialLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_serials);
        // These flags are read elsewhere through GlobalVariables, so every screen in the process
        // sees this one as offline.
        GlobalVariables.isOnline = false;
        GlobalVariables.isOfflineList = true;
        prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // Runs before setupViews so the key and IV are already in GlobalVariables when the list is
        // loaded.
        setupEncryption();
        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on resume because another screen may have cleared the flag while this one was
        // in the background.
        GlobalVariables.isOfflineList = true;
    }

    private void setupViews() {
        // Must exist before setupListeners runs, because that call goes on to loadSerials, which
        // uses it.
        serialLoader = new SerialStore();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("OFFLINE SERIALS");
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

    // Creates and stores the AES key and IV on first use, otherwise restores them from preferences
    private void setupEncryption() {
        try {
            String sharedSecret = prefs.getString("Secret", "");
            // An empty string is the default from getString, so this branch runs only when no key
            // has been stored yet.
            if (sharedSecret.matches("")) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                SecretKey secretKey = keyGenerator.generateKey();
                GlobalVariables.secretKey = secretKey;
                if (secretKey != null) {
                    String enc_key = Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT);
                    AlgorithmParameterSpec ivSpecs = null;
                    // Sixteen bytes matches the AES block size, which is the IV length AES block
                    // modes expect.
                    byte[] iv = new byte[16];
                    SecureRandom randomSecureRandom = SecureRandom.getInstance("SHA1PRNG");
                    randomSecureRandom.nextBytes(iv);
                    ivSpecs = new IvParameterSpec(iv);
                    GlobalVariables.ivSpec = ivSpecs;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Secret", enc_key);
                    // Arrays.toString stores the IV as text such as "[12, -3, 7]", and the restore
                    // branch parses that format back.
                    editor.putString("ByteArray", Arrays.toString(iv));
                    // commit writes synchronously, so the key and IV are on disk before the screen
                    // loads.
                    editor.commit();
                }
            } else {
                SecretKey secretKey;
                byte[] decrypted = Base64.decode(sharedSecret, Base64.DEFAULT);
                secretKey = new SecretKeySpec(decrypted, 0, decrypted.length, "AES");
                String backToByteArray = prefs.getString("ByteArray", null);
                // If the IV string is missing, this branch sets neither global, so both keep
                // whatever values they had before.
                if (backToByteArray != null) {
                    String[] byteValues;
                    // Strips the brackets and splits on ", ". For example, "[1, -2, 3]" becomes
                    // "1, -2, 3", then the parts "1", "-2" and "3".
                    byteValues = backToByteArray.substring(1, backToByteArray.length() - 1).split(", ");
                    byte[] bytes;
                    bytes = new byte[byteValues.length];
                    for (int i = 0, len = bytes.length; i < len; i++) {
                        // Each part is a signed value from -128 to 127, as Arrays.toString wrote
                        // it, so parseByte restores the original byte.
                        bytes[i] = Byte.parseByte(byteValues[i]);
                    }
                    GlobalVariables.secretKey = secretKey;
                    GlobalVariables.ivSpec = new IvParameterSpec(bytes);
                }
            }

        } catch (Exception e) {
            // Any failure, from a missing algorithm to a malformed stored value, shows only a
            // toast, and the screen keeps loading.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                playSerial(position);
            }
        });
        // Loading happens after the click listener is attached.
        loadSerials();
    }

    private void loadSerials() {
        GlobalVariables.serials = new ArrayList<EpisodeItem>();
        // load can return null. In that case, GlobalVariables.serials is null.
        List<EpisodeItem> episodes = serialLoader.load(this);
        GlobalVariables.serials = episodes;
        // An empty list and a null list give the same toast; in both cases, no adapter is set and
        // adapter stays null.
        if (episodes != null) {
            if (episodes.size() > 0) {

                gridView.setVisibility(View.VISIBLE);
                adapter = new EpisodeAdapter(episodes, this);
                gridView.setAdapter(adapter);

            } else {
                Toast.makeText(this, "No Serials Found", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "No Serials Found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the tapped item's id in GlobalVariables.serials by case-insensitive comparison with
     * each episode id. On the first match, it stores the id globally and starts OfflinePlayer with
     * the file path. If nothing matches, nothing happens.
     */
    public void playSerial(final int pos) {
        for (int j = 0; j < GlobalVariables.serials.size(); j++) {
            // The tapped item's text is recomputed on every pass even though pos does not change
            // within the loop.
            String ID = adapter.getItem(pos).toString();
            if (ID.equalsIgnoreCase(GlobalVariables.serials.get(j).getEpisodeId())) {
                GlobalVariables.episodeId = ID;
                // For id "42" this yields <external storage>/Vidapp/Vidapp_E_42.mp4.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Vidapp/" + "Vidapp_E_" + GlobalVariables.episodeId + ".mp4";
                // OfflinePlayer receives the file only through the "path" extra.
                Intent offlineplayer = new Intent(DownloadSerials.this, OfflinePlayer.class);
                offlineplayer.putExtra("path", path);
                startActivity(offlineplayer);
                break;
            }
        }
    }
}
