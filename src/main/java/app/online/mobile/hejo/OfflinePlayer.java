/*
 * Decrypts an encrypted media file named in the launching intent into a sibling copy and plays
 * that copy full screen with ExoPlayer. onCreate takes a partial wake lock and calls
 * loadFromIntent, which stores the copy's path in mediaPath and hands the source path to
 * decryptMedia. On success decryptMedia calls startPlayback, which builds a player through
 * buildMediaSource. releasePlayer saves the play flag, window and position into fields that the
 * next startPlayback reads back, so each rebuild resumes where playback stopped, and onStop and
 * onDestroy delete the decrypted copy.
 */
package app.online.mobile.hejo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.EncryptionUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class OfflinePlayer extends AppCompatActivity implements Player.EventListener {


    public PlayerView playerView;
    public ProgressBar progressBar;
    public SimpleExoPlayer player;
    public PowerManager.WakeLock wakeLock;
    /**
     * Saved playback state, written by releasePlayer and read by startPlayback; the starting
     * values mean first window, position zero, play as soon as ready.
     */
    public boolean playWhenReady = true;
    public int windowIndex = 0;
    public long position = 0;
    /**
     * Path of the decrypted copy, opened by startPlayback and deleted by onStop and onDestroy.
     */
    public String mediaPath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_player);
        PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Without reference counting, the acquire here and the acquire in each onResume are all
        // undone by the single release in onPause.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);


        playerView = findViewById(R.id.vlc_surface);
        playerView.requestFocus();
        progressBar = findViewById(R.id.progress);
        LinearLayout vLout = findViewById(R.id.vlc_container);



        loadFromIntent();

    }

    public final void loadFromIntent() {
        try {
            Bundle extra = getIntent().getExtras();
            mediaPath = extra.getString("path");
            // Every "_E_" is replaced, so a path such as "/media/film_E_1.mp4" becomes
            // "/media/film_D_1.mp4", the same name decryptMedia writes to.
            mediaPath = mediaPath.replace("_E_", "_D_");
            decryptMedia(extra.getString("path"));

        } catch (Exception exp) {
            // A missing extras bundle or "path" value fails inside this try, so its message is
            // shown, the spinner is hidden and no player is built here.
            Toast.makeText(this, exp.getMessage(), Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The output name is derived the same way as mediaPath, so startPlayback opens exactly the
     * file written here. A decryption error is shown and the screen closes without playing.
     */
    public final void decryptMedia(String path) {
        File originalFile = new File(path);
        // The encrypted file is decrypted into a copy whose name has "_E_" replaced by "_D_"
        String decryptedFileName = path.replace ("_E_", "_D_");
        File decryptedFileDef = new File(decryptedFileName);
        File mediaFile = new File(path);
        try {

            byte[] decodedKey = GlobalVariables.secretKey.getEncoded();
            // Rebuilds an AES key from the raw bytes of the shared key; the IV also comes from
            // GlobalVariables.
            SecretKey originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
            EncryptionUtils.decryptToFile(originalKey, GlobalVariables.ivSpec, new FileInputStream(originalFile), new FileOutputStream(decryptedFileDef));

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Decryption error: " + ex, Toast.LENGTH_LONG).show();
            // finish here skips onResume and onPause, so the lock taken in onCreate is let go here.
            wakeLock.release();
            finish();
            return;
        }
        startPlayback();


    }


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

        Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    public void startPlayback() {
        progressBar.setVisibility(View.VISIBLE);
        setFullscreen(true);
        // Any earlier player is dropped first, and its state is saved so the seek below restores
        // it.
        releasePlayer();
        player = new SimpleExoPlayer.Builder(this).build();
        /* Instantiate and configure an ExoPlayer */
        playerView.setPlayer(player);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        playerView.setUseController(true);
        // mediaPath is a plain filesystem path with no scheme, which DefaultDataSource reads as a
        // local file.
        Uri uri = Uri.parse(mediaPath);
        MediaSource mediaSource = buildMediaSource(uri);
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        // This runs after buildMediaSource, so the saved playWhenReady replaces the true set
        // there. Seeking before prepare, with resetPosition false, keeps the saved window and
        // position.
        player.setPlayWhenReady(playWhenReady);
        player.seekTo(windowIndex, position);
        player.prepare(mediaSource, false, false);
        // The bar is hidden straight away, so it only covers this synchronous setup and not
        // buffering.
        progressBar.setVisibility(View.GONE);
    }

    public final MediaSource buildMediaSource(Uri uri) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)), bandwidthMeter);
        MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));
        player.prepare(videoSource);
        player.setPlayWhenReady(true);

        // Registering this activity lets onPlayerError show playback errors as a toast.
        player.addListener(this);
        return videoSource;
    }

    @Override
    public void onResume() {
        super.onResume();

        // releasePlayer always leaves player null, so the check below always passes. Each resume,
        // including the first one after onCreate, therefore rebuilds the player from the saved
        // state.
        releasePlayer();


        if (player == null) {
            startPlayback();
        }
        if (wakeLock != null)
            wakeLock.acquire();
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
        // The lock is let go whenever the screen is left and taken again in onResume.
        if (wakeLock != null)
            wakeLock.release();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // Remove the decrypted copy
        mediaPath=mediaPath.replace ("_E_", "_D_");
        File mediaFile = new File(mediaPath);
        // The result of delete is ignored, so a copy that is already gone raises no error.
        mediaFile.delete();
        finish();
    }


    @Override
    public void onStop() {
        super.onStop();
        if (player != null)
            releasePlayer();
        // Leaving the screen deletes the decrypted copy and finishes the activity, so playback
        // does not resume when the user comes back from another app; onDestroy repeats the delete.
        mediaPath=mediaPath.replace ("_E_", "_D_");
        File mediaFile = new File(mediaPath);
        mediaFile.delete();
        finish();

    }

    public final void releasePlayer() {
        if (player != null) {
            // State is read before release so that the seekTo and setPlayWhenReady in the next
            // startPlayback resume from it. Setting player to null afterwards makes repeated calls
            // do nothing.
            playWhenReady = player.getPlayWhenReady();
            position = player.getCurrentPosition();
            windowIndex = player.getCurrentWindowIndex();
            player.release();
            player = null;
        }
    }

    public final void setFullscreen(boolean fullscreen) {
        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        if (fullscreen) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            // Immersive sticky mode hides the status and navigation bars; a swipe shows them for a
            // moment and they hide again.
            playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // This branch clears FLAG_FULLSCREEN only, so the translucent-status flag and system
            // UI flags set by the true branch stay in place; startPlayback only passes true.
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(winParams);
    }
}
