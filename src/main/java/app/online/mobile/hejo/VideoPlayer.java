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

import b.b.k.d_2;
import b.b.k.f;

import com.google.android.exoplayer2.ui.PlayerView;

import d.a.a.a.h1.f0;
import d.a.a.a.h1.v;
import d.a.a.a.j1.k;
import d.a.a.a.l1.l;
import d.a.a.a.l1.q;
import d.a.a.a.l1.s;
import d.a.a.a.m0;
import d.a.a.a.m1.i0;
import d.a.a.a.o0;
import d.a.a.a.p0;
import d.a.a.a.x;
import d.a.a.a.x0;
import d.a.a.a.y0;
import d.a.a.a.z;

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

public class VideoPlayer extends d_2 implements p0.a_2 {


    public x0 player;
    public boolean playWhenReady = true;
    public int resumeWindow = 0;
    /**
     * Written by releasePlayer and read by initializePlayer, so playback resumes where the
     * previous player stopped. They are zero on the first start.
     */
    public long resumePosition = 0;

    public Runnable hideRunnable;
    public PlayerView playerView;
    public PowerManager.WakeLock wakeLock;
    public String mediaUrl = "";

    public LinearLayout container;
    public ProgressBar progressBar;
    /**
     * Only ever 0 or 1. hideRunnable never resets it, so after the timeout the next tap or key
     * only sets it back to 0.
     */
    public int controlsShown = 0;
    public Handler handler;
    public String sourceUrl = "DEFAULT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);


        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        // acquired again in onResume and released in onPause, so one release must free it
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();



        f.A(true);

        playerView = findViewById(R.id.vlc_surface);
        playerView.requestFocus();
        progressBar = findViewById(R.id.progress);
        container = findViewById(R.id.vlc_container);


        // The first tap shows the controls and restarts the timer. The second tap only resets the
        // flag.
        playerView.setOnClickListener(v -> {
            if (controlsShown == 0) {
                playerView.D();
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
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if (controlsShown == 0) {
                        playerView.D();
                        handler.removeCallbacks(hideRunnable);
                        handler.postDelayed(hideRunnable, 3000);
                        controlsShown = 1;
                    } else {
                        controlsShown = 0;
                    }

                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (controlsShown == 0) {
                        playerView.D();
                        handler.removeCallbacks(hideRunnable);
                        handler.postDelayed(hideRunnable, 3000);
                        controlsShown = 1;
                    } else {
                        controlsShown = 0;
                    }
                }
                // Shows the controls without touching the flag or the timer.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    playerView.D();
                }
                // Returning false lets the view also handle the key.
                return false;
            }
        });

        handler = new Handler();
        // Moves focus to the container 3000 ms after the controls were last shown. Each show first
        // removes the pending callback, so only one is queued.
        hideRunnable = () -> container.requestFocus();
        handler.postDelayed(hideRunnable, 3000);
        // onResume runs right after this and builds a player from sourceUrl's initial value. A
        // successful task later rebuilds it with the fetched URL.
        new MediaUrlTask(VideoPlayer.this).execute(GlobalVariables.filmId, GlobalVariables.sessionToken);
    }

    @Override
    public void e(boolean b, int i) {

    }

    @Override
    public void v(x error) {
        // The error is only shown briefly, and no new player is built.
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void q(y0 timeline, Object manifest, int reason) {

    }

    public class MediaUrlTask extends AsyncTask<String, Void, String> {


        public MediaUrlTask(Context context) {
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... params) {
            String MovieID = params[0];
            String LoginKey = params[1];
            String login_url = getString(R.string.LoginAPI) + "&vodPlayer";
            String outputStr;
            try {
                URL url = new URL(login_url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                OutputStream OS = con.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                // Form-encoded body such as movie_id=12&login_key=ab+c, where URLEncoder turns a
                // space into "+".
                String postData = URLEncoder.encode("movie_id", "UTF-8") + "=" + URLEncoder.encode(MovieID, "UTF-8") + "&"
                        + URLEncoder.encode("login_key", "UTF-8") + "=" + URLEncoder.encode(LoginKey, "UTF-8");
                bufferedWriter.write(postData);
                bufferedWriter.flush();
                bufferedWriter.close();
                OS.close();
                InputStream IS = con.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));

                String newline;
                outputStr = "";
                while ((newline = bufferedReader.readLine()) != null) {
                    // readLine drops line endings, so a multi-line response is joined into one
                    // line.
                    outputStr += newline;
                }
                bufferedReader.close();
                IS.close();
                con.disconnect();

            } catch (MalformedURLException e) {
                return "fail";
            } catch (IOException e) {
                return "fail";
            }

            try {
                // The response arrives HTML-escaped, so quotes must be restored before parsing.
                // For example {&quot;media&quot;:&quot;x?a=1&amp;b=2&quot;} becomes
                // {"media":"x?a=1&b=2"}.
                outputStr = outputStr.replace("&quot;", "\"");
                JSONObject jsonobject = new JSONObject(outputStr);
                mediaUrl = jsonobject.getString("media");
                mediaUrl = mediaUrl.replace("&amp;", "&");
                // sourceUrl changes only on a successful parse, so a failed request keeps the last
                // good URL.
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
            // Runs on the UI thread. Only a successful lookup starts playback.
            if (result.equalsIgnoreCase("success")) {

                initializePlayer();

            }
        }
    }

    public final void initializePlayer() {
        progressBar.setVisibility(View.VISIBLE);
        setFullscreen(true);
        // Saves the old player's state and clears it first, so the onResume call and the later
        // onPostExecute call don't leave two players.
        releasePlayer();
        player = z.b(this);
        playerView.setPlayer(player);
        playerView.setResizeMode(3);
        playerView.setUseController(true);

        mediaUrl = sourceUrl;
        Uri uri = Uri.parse(mediaUrl);
        // buildMediaSource uses the player field, so it must run after the player is assigned
        // above.
        v mediaSource = buildMediaSource(uri);

        player.z0(2);
        player.f(playWhenReady);
        player.m(resumeWindow, resumePosition);
        player.b(mediaSource, false, false);

        progressBar.setVisibility(View.GONE);
    }

    public final v buildMediaSource(Uri uri) {
        q bandwidthMeter = new q();
        l.a_2 dataSourceFactory = new s(this, i0.Q(this, getString(R.string.app_name)), bandwidthMeter);
        // This is the MediaSource representing the media to be played.
        v videoSource = new d.a.a.a.h1.s.b_2(dataSourceFactory).a(uri);

        player.s0(videoSource);
        player.f(true);
        player.i(this);

        return videoSource;
    }


    @Override
    public void onResume() {
        super.onResume();
        // releasePlayer always leaves player null, so initialization always runs here and resumes
        // from the saved position.
        releasePlayer();
        if (player == null) {
            initializePlayer();
        }
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
        if (wakeLock != null) {
            wakeLock.release();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player == null) {
            releasePlayer();
        }
    }

    /**
     * The state is read before a() and before the field is cleared, because the next
     * initializePlayer depends on it.
     */
    public final void releasePlayer() {
        if (player != null) {
            playWhenReady = player.p();
            resumePosition = player.D();
            resumeWindow = player.A();
            player.a();
            player = null;
        }
    }


    public final void setFullscreen(boolean fullscreen) {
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
        getWindow().setAttributes(attrs);
    }


    @Override
    public void B(boolean b) {
        o0.a(this, b);
    }

    @Override
    public void c() {
        o0.h(this);
    }

    @Override
    public void f(boolean b) {
        o0.b(this, b);
    }

    @Override
    public void h(int i) {
        o0.f(this, i);
    }

    @Override
    public void l(f0 groups, k selections) {
        o0.k(this, groups, selections);
    }

    @Override
    public void o(boolean b) {
        o0.i(this, b);
    }

    @Override
    public void s(m0 parameters) {
        o0.c(this, parameters);
    }

    @Override
    public void t(int i) {
        o0.g(this, i);
    }
}
