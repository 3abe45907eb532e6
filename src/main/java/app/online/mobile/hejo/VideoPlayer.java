/*
 * Plays one video whose address is looked up on a server. onCreate takes a partial wake lock and
 * sets up tap and remote-key handling for the player controls, then starts MediaUrlTask. That task
 * POSTs the id and session token to the "&vodPlayer" endpoint and stores the returned "media" URL
 * in sourceUrl. initializePlayer builds a SimpleExoPlayer from sourceUrl and starts at the saved
 * window and position. The lifecycle methods tear the player down through releasePlayer, which
 * saves that position first, so playback picks up where it stopped after the screen returns.
 */
package app.online.mobile.hejo;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;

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

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayer extends AppCompatActivity implements Player.EventListener {


    /**
     * Null whenever no player exists, both before the first build and after every releasePlayer
     * call.
     */
    public SimpleExoPlayer player;
    /**
     * These three start playback at the beginning with autoplay; releasePlayer overwrites them and
     * initializePlayer reads them back.
     */
    public boolean playWhenReady = true;
    public int resumeWindow = 0;
    public long resumePosition = 0;

    /**
     * Moves focus to the container; it is posted 3000 ms after the controls are shown by a tap or
     * key.
     */
    public Runnable hideRunnable;
    public PlayerView playerView;
    public PowerManager.WakeLock wakeLock;
    public String mediaUrl = "";

    public LinearLayout container;
    public ProgressBar progressBar;
    /**
     * A 0/1 flag flipped by taps and the centre and enter keys; 1 means the controls were last
     * shown by this code.
     */
    public int controlsShown = 0;
    /**
     * Assigned after the listeners are attached but still inside onCreate, so it is set before any
     * tap or key event can reach them.
     */
    public Handler handler;
    /**
     * "DEFAULT" means no URL has been fetched yet; onResume builds a player only once it differs.
     */
    public String sourceUrl = "DEFAULT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);


        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        // acquired again in onResume and released in onPause, so one release must free it
        wakeLock.setReferenceCounted(false);
        // Acquired with no timeout, so it is held until onPause releases it.
        wakeLock.acquire();



        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        playerView = findViewById(R.id.vlc_surface);
        playerView.requestFocus();
        progressBar = findViewById(R.id.progress);
        container = findViewById(R.id.vlc_container);


        // When the flag is 0 this shows the controls and sets the flag. It removes any pending
        // hideRunnable before posting, so only one 3-second timer is ever pending. When the flag
        // is 1 it only clears the flag, so the next tap shows the controls again.
        playerView.setOnClickListener(v -> {
            if (controlsShown == 0) {
                playerView.showController();
                handler.removeCallbacks(hideRunnable);
                handler.postDelayed(hideRunnable, 3000);
                controlsShown = 1;

            } else {
                controlsShown = 0;
            }
        });

        playerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
                event.startTracking();
                // Centre and enter behave exactly like a tap on the view.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if (controlsShown == 0) {
                        playerView.showController();
                        handler.removeCallbacks(hideRunnable);
                        handler.postDelayed(hideRunnable, 3000);
                        controlsShown = 1;
                    } else {
                        controlsShown = 0;
                    }

                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (controlsShown == 0) {
                        playerView.showController();
                        handler.removeCallbacks(hideRunnable);
                        handler.postDelayed(hideRunnable, 3000);
                        controlsShown = 1;
                    } else {
                        controlsShown = 0;
                    }
                }
                // Down shows the controls but leaves the flag and timer alone.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    playerView.showController();
                }
                // Returning false leaves the key unconsumed, so the view's own handling still
                // runs.
                return false;
            }
        });

        handler = new Handler();
        hideRunnable = () -> container.requestFocus();
        // Moves focus off the player 3 seconds after start even if no control was used.
        handler.postDelayed(hideRunnable, 3000);
        // onResume builds no player until the task has fetched the URL. A successful task then
        // builds it while the screen is shown, or onResume does when the screen comes back.
        new MediaUrlTask(VideoPlayer.this).execute(GlobalVariables.sessionToken);
    }

    /**
     * The id field of the "&vodPlayer" request, such as movie_id=12. SeriesPlayer sends the
     * episode instead.
     */
    protected String idFormField() throws IOException {
        return URLEncoder.encode("movie_id", "UTF-8") + "=" + URLEncoder.encode(GlobalVariables.filmId, "UTF-8");
    }

    /**
     * Left empty; errors are handled in onPlayerError.
     */
    @Override
    public void onPlayerStateChanged(boolean b, int i) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Shows the error text only; nothing retries or rebuilds the player.
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    public class MediaUrlTask extends AsyncTask<String, Void, String> {


        /**
         * The context is ignored; the task writes the outer mediaUrl and sourceUrl fields
         * directly.
         */
        public MediaUrlTask(Context context) {
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... params) {
            // params[0] is the session token passed from onCreate.
            String LoginKey = params[0];
            String login_url = getString(R.string.LoginAPI) + "&vodPlayer";
            String outputStr;
            HttpURLConnection con = null;
            try {
                URL url = new URL(login_url);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                OutputStream OS = con.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                // The body is form-encoded, for example movie_id=12&login_key=abc.
                String postData = idFormField() + "&"
                        + URLEncoder.encode("login_key", "UTF-8") + "=" + URLEncoder.encode(LoginKey, "UTF-8");
                bufferedWriter.write(postData);
                bufferedWriter.flush();
                bufferedWriter.close();
                OS.close();
                InputStream IS = con.getInputStream();
                // Lines are read as ISO-8859-1 and joined with their line breaks dropped.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));

                String newline;
                outputStr = "";
                while ((newline = bufferedReader.readLine()) != null) {
                    outputStr += newline;
                }
                bufferedReader.close();
                IS.close();
                con.disconnect();

            } catch (MalformedURLException e) {
                // A bad URL or any I/O failure ends the task with "fail"; finally still
                // disconnects.
                return "fail";
            } catch (IOException e) {
                return "fail";
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

            try {
                // The response arrives HTML-escaped, so quotes must be restored before parsing.
                // For example {&quot;media&quot;:&quot;x?a=1&amp;b=2&quot;} becomes
                // {"media":"x?a=1&b=2"}.
                outputStr = outputStr.replace("&quot;", "\"");
                JSONObject jsonobject = new JSONObject(outputStr);
                // Throws JSONException when "media" is absent, which also yields "fail".
                mediaUrl = jsonobject.getString("media");
                // Ampersands inside the URL stay escaped after parsing, so they are restored on
                // the string value.
                mediaUrl = mediaUrl.replace("&amp;", "&");
                // sourceUrl is written last, so it changes from "DEFAULT" only when parsing
                // succeeded.
                sourceUrl = mediaUrl;
                return "success";
            } catch (JSONException je) {
                return "fail";
            } catch (Exception e) {
                return "fail";
            }
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the UI thread. Only a successful lookup starts playback, and only while the
            // screen is resumed: otherwise onResume starts it from sourceUrl.
            if (result.equalsIgnoreCase("success")) {

                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    initializePlayer();
                }

            } else {
                // doInBackground returns only "success" or "fail", so this message always ends in
                // "fail".
                Toast.makeText(VideoPlayer.this, "Playback error: " + result, Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void initializePlayer() {
        progressBar.setVisibility(View.VISIBLE);
        setFullscreen(true);
        // Releases any current player first, which also saves its position for the seek below.
        releasePlayer();
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        playerView.setUseController(true);

        mediaUrl = sourceUrl;
        Uri uri = Uri.parse(mediaUrl);
        // Needs player to be built already, because buildMediaSource prepares it and adds a
        // listener.
        MediaSource mediaSource = buildMediaSource(uri);

        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        player.setPlayWhenReady(playWhenReady);
        // On the first build this is window 0, position 0; after a release it is the saved spot.
        player.seekTo(resumeWindow, resumePosition);
        // resetPosition false keeps the seek above, and resetState false keeps the player's state.
        player.prepare(mediaSource, false, false);

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds a progressive source for the URI over an HTTP data source whose user agent comes from
     * the app name. As a side effect it also prepares player with that source, sets it to play,
     * and registers this activity for player events such as onPlayerError.
     */
    public final MediaSource buildMediaSource(Uri uri) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)), bandwidthMeter);
        // This is the MediaSource representing the media to be played.
        MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

        player.prepare(videoSource);
        player.setPlayWhenReady(true);
        player.addListener(this);

        return videoSource;
    }


    @Override
    public void onResume() {
        super.onResume();
        // releasePlayer always leaves player null, so once the URL is known initialization always
        // runs here and resumes from the saved position.
        releasePlayer();
        // The check fails until MediaUrlTask has succeeded, so no player is built before a URL
        // exists.
        if (player == null && !sourceUrl.equals("DEFAULT")) {
            initializePlayer();
        }
        if (wakeLock != null) {
            // Re-acquires the lock that onPause released when the screen returns.
            wakeLock.acquire();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position and frees the player, so the player never lives across a pause.
        releasePlayer();
        if (wakeLock != null) {
            // Because reference counting is off, this one call frees the lock after any number of
            // acquires.
            wakeLock.release();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees any player that still exists when the activity goes away.
        releasePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            // releasePlayer does its own null check, so this guard only skips an empty call.
            releasePlayer();
        }
    }

    /**
     * The state is read before release() and before the field is cleared, because the next
     * initializePlayer depends on it.
     */
    public final void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            resumePosition = player.getCurrentPosition();
            resumeWindow = player.getCurrentWindowIndex();
            player.release();
            player = null;
        }
    }


    public final void setFullscreen(boolean fullscreen) {
        // true adds a translucent status bar and immersive-sticky flags that hide the status and
        // navigation bars until the user swipes. false only clears FLAG_FULLSCREEN from the window
        // flags.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (fullscreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        // The changed flags take effect only once the attributes are set back on the window.
        getWindow().setAttributes(attrs);
    }

}
