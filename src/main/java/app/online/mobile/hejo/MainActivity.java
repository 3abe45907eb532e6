/*
 * Streams a live channel and its program strip. The selected channel id and session token are
 * POSTed to the login API, and the JSON reply yields the HLS address in the static mediaUrl.
 * preparePlayer then builds an ExoPlayer for it, and a second request returns program entries for
 * the lower strip. The initial lookup in initViews and both arrow buttons set
 * GlobalVariables.channelId and call playChannel, which starts this chain. Lifecycle callbacks
 * release the player, and onResume, ended playback and behind-live-window errors rebuild it from
 * mediaUrl.
 */
package app.online.mobile.hejo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ChannelAdapter;
import app.adapters.ProgramAdapter;
import app.model.ScheduleEntry;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the channel selected by GlobalVariables.channelId and shows the channel strip and the
 * first ten program entries. The player is rebuilt on every resume, channel switch and stream
 * restart, so its state lives in the playWhenReady, windowIndex and playbackPosition fields, not
 * in the player.
 */
public class MainActivity extends AppCompatActivity implements Player.EventListener {

    /**
     * Static, so the network task can fill it and later rebuilds can read it. It holds the empty
     * string until a media request succeeds, and onResume passes its current value to
     * preparePlayer whatever it is.
     */
    public static String mediaUrl = "";
    public ChannelAdapter channelAdapter;
    /**
     * Replaced wholesale by ProgramLoadTask rather than edited in place: its onPreExecute empties
     * it and its onPostExecute sets it to the task's own list.
     */
    public List<ScheduleEntry> programs = new ArrayList<>();
    public RecyclerView programList;
    public RecyclerView channelList;
    public RecyclerView.LayoutManager programLayoutManager;
    public RecyclerView.LayoutManager channelLayoutManager;
    public ProgressBar progressBar;

    public PlayerView playerView;
    /**
     * Null whenever no player is held. releasePlayer checks this, so repeated lifecycle calls do
     * nothing once the player is gone.
     */
    public ExoPlayer player;

    /**
     * Written by releasePlayer from the outgoing player and read back by preparePlayer through
     * setPlayWhenReady and seekTo. playbackPosition is in milliseconds.
     */
    public boolean playWhenReady = true;
    public int windowIndex = 0;
    public long playbackPosition = 0;

    public FrameLayout mainFrame;
    public LinearLayout bottomPanel;
    public TextView channelNameOverlay, channelNameText;
    public ImageButton nextButton, prevButton;
    public PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keep the CPU running
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        // acquired again in onResume and released in onPause, so one release must free it
        this.wakeLock.setReferenceCounted(false);
        this.wakeLock.acquire();

        // Views must be looked up first, since initViews may call playChannel, which writes to the
        // channel name views.
        initViews();
    }

    /**
     * Wires both horizontal lists, then starts the channel whose id matches
     * GlobalVariables.channelId, ignoring case. If no id matches, nothing plays and no media
     * request is sent. Click listeners are attached last, after the first request has already been
     * started.
     */
    public final void initViews() {
        playerView = findViewById(R.id.video_view);
        channelNameOverlay = findViewById(R.id.channel_name);
        channelNameText = findViewById(R.id.channelname);
        bottomPanel = findViewById(R.id.bottom_panel);
        mainFrame = findViewById(R.id.mainframe);
        channelList = findViewById(R.id.recyclerView);
        programList = findViewById(R.id.recyclerView2);
        nextButton = findViewById(R.id.nextBtn);
        prevButton = findViewById(R.id.prevBtn);

        // Setup channel list
        channelList.setVerticalScrollBarEnabled(false);
        channelList.setHorizontalScrollBarEnabled(false);
        channelLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        channelList.setLayoutManager(channelLayoutManager);
        channelList.setItemAnimator(new DefaultItemAnimator());

        // Setup program list
        programList.setVerticalScrollBarEnabled(false);
        programList.setHorizontalScrollBarEnabled(false);
        programLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        programList.setLayoutManager(programLayoutManager);
        programList.setItemAnimator(new DefaultItemAnimator());

        // Set adapter
        channelAdapter = new ChannelAdapter(MainActivity.this, GlobalVariables.receiverList);
        channelList.setAdapter(channelAdapter);
        channelList.scrollToPosition(0);
        channelList.setVisibility(View.VISIBLE);
        // Focus starts on the channel strip, so key navigation begins there.
        channelList.requestFocus();

        progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        // Start playing
        if (isNetworkAvailable(MainActivity.this)) {

            for (int i = 0; i < GlobalVariables.receiverList.size(); i++) {

                if (GlobalVariables.channelId.equalsIgnoreCase(GlobalVariables.receiverList.get(i).getId())) {
                    String channelName = GlobalVariables.receiverList.get(i).getName();
                    playChannel(channelName);
                    // Stops at the first match, so with duplicate ids only the earliest entry
                    // plays.
                    break;
                }

            }
        } else {
            // Without a connection no request is made. The listeners below are still attached, so
            // the arrow buttons can try again through playChannel.
            showNoInternetDialog();
        }
        setupClickListeners();
    }

    public final void setupClickListeners() {
        // A tap on the frame shows or hides the bottom panel and both arrow buttons together,
        // decided by the panel's current visibility alone.
        mainFrame.setOnClickListener(view -> {
            if (bottomPanel.getVisibility() == View.VISIBLE) {
                bottomPanel.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
            } else {
                bottomPanel.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
            }
        });

        nextButton.setOnClickListener(view -> nextChannel());
        prevButton.setOnClickListener(view -> previousChannel());
    }

    /**
     * Moves to the following entry in receiverList, with no wrap-around at the end. If channelId
     * matches no id, position stays 0 and the entry at index 1 plays. An empty or one-entry list
     * does nothing.
     */
    public final void nextChannel() {
        int position = 0;
        for (int i = 0; i < GlobalVariables.receiverList.size(); i++) {
            if (GlobalVariables.channelId.equalsIgnoreCase(GlobalVariables.receiverList.get(i).getId())) {
                position = i;
                break;
            }
        }

        position += 1;
        if (position < GlobalVariables.receiverList.size()) {
            GlobalVariables.channelId = GlobalVariables.receiverList.get(position).getId();
            String channelName = GlobalVariables.receiverList.get(position).getName();
            playChannel(channelName);
        }
    }

    /**
     * Moves to the preceding entry, with no wrap-around at the start. At index 0, or when
     * channelId matches no id, position becomes -1 and nothing plays.
     */
    public final void previousChannel() {
        int position = 0;
        for (int i = 0; i < GlobalVariables.receiverList.size(); i++) {
            if (GlobalVariables.channelId.equalsIgnoreCase(GlobalVariables.receiverList.get(i).getId())) {
                position = i;
                break;
            }
        }

        position -= 1;
        if (position >= 0) {
            GlobalVariables.channelId = GlobalVariables.receiverList.get(position).getId();
            String channelName = GlobalVariables.receiverList.get(position).getName();
            playChannel(channelName);
        }
    }

    /**
     * Hides the panel and both arrows and gives focus to the frame. type must be non-null, since
     * matches is called on it.
     */
    public void applyProgramType(String type) {
        bottomPanel.setVisibility(View.GONE);
        mainFrame.requestFocus();
        nextButton.setVisibility(View.GONE);
        prevButton.setVisibility(View.GONE);
        if (type.matches("PROGRAM")) {
            bottomPanel.setVisibility(View.GONE);
            mainFrame.requestFocus();
        }
    }

    /**
     * The name only labels the UI. The stream request uses GlobalVariables.channelId, so callers
     * must set channelId before calling.
     */
    public void playChannel(String channelName) {
        channelNameText.setText(channelName);
        channelNameOverlay.setText(channelName);
        channelNameOverlay.setVisibility(View.VISIBLE);

        // The Handler uses the main thread's looper because playChannel runs there. After 5000 ms
        // the overlay label is hidden again, while channelNameText keeps the name.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                channelNameOverlay.setVisibility(View.GONE);
            }
        }, 5000);
        if (isNetworkAvailable(MainActivity.this)) {
            // The channel id and session token go in as args[0] and args[1]. The task's result,
            // not this method, starts the player.
            new MediaUrlLoadTask(MainActivity.this).execute(GlobalVariables.channelId, GlobalVariables.sessionToken);
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Inflates internet_response into a new dialog on every call, so each failed check opens its
     * own dialog.
     */
    public final void showNoInternetDialog() {
        LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.internet_response, null);
        // setClipToOutline exists only from API 21, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupView.setClipToOutline(true);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        dialogBuilder.setView(popupView);
        final AlertDialog alert = dialogBuilder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Returns true when an active network exists and is connected or connecting. A null active
     * network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (isConnected) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            }
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
            }
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            }
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr != null ? wifiMgr.getConnectionInfo() : null;
            if (wifiInfo != null) {
                wifiInfo.getSSID();
            }
        }
        return isConnected;
    }

    /**
     * Copies play-when-ready, position and window into the fields before releasing, so the next
     * preparePlayer reads them. With no player it does nothing, which keeps the values saved by an
     * earlier release.
     */
    public final void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getCurrentPosition();
            windowIndex = player.getCurrentWindowIndex();
            player.release();
            // Cleared so later calls and the null check in onResume see that no player is held.
            player = null;
        }
    }

    /**
     * Builds a new player with adaptive track selection on each call, so callers release the old
     * one first. Any exception during setup is shown as a toast instead of propagating. One thrown
     * after the build line leaves player set but not prepared.
     */
    public final void preparePlayer(String url) {
        try {
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            TrackSelector trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());
            player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
            playerView.setPlayer(player);
            // stretch the video to fill the view
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

            player.addListener(this);

            // The quality setting picks a variant playlist by suffix. For example, with 480p, a
            // url ending in live.m3u8 is requested as live_480.m3u8. When neither branch matches,
            // the url is used unchanged.
            if (GlobalVariables.quality == "360p") {
                url = url.replace(".m3u8", "_360.m3u8");
            } else if (GlobalVariables.quality == "480p") {
                url = url.replace(".m3u8", "_480.m3u8");
            }

            Uri uri = Uri.parse(url);
            setFullscreen(true);

            // HTTP requests carry a user agent built from the app's name and the HLS_Player label.
            // The HLS factory wraps this source for playlist and segment requests.
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "HLS_Player"));
            DefaultHlsDataSourceFactory hlsDataSourceFactory = new DefaultHlsDataSourceFactory(dataSourceFactory);

            HlsMediaSource mediaSource = new HlsMediaSource.Factory(hlsDataSourceFactory).createMediaSource(uri);
            // Applied before prepare so the new player starts playing or waits just as the
            // released one did.
            player.setPlayWhenReady(playWhenReady);
            player.seekTo(windowIndex, playbackPosition);
            player.prepare(mediaSource, true, true);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With true, the window gets translucent status, and the player view gets immersive sticky
     * flags that hide the status and navigation bars until the user swipes. With false, only
     * FLAG_FULLSCREEN is cleared from the window flags. Every call in this class passes true.
     */
    public final void setFullscreen(boolean isFullscreen) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (isFullscreen) {
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(params);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    /**
     * Walks the source exception's cause chain, so a BehindLiveWindowException wrapped at any
     * depth still counts.
     */
    public static boolean isBehindLiveWindowError(ExoPlaybackException error) {
        // only source errors can be caused by falling behind the live window
        if (error.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = error.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * The playWhenReady parameter shadows the field. Only STATE_ENDED is acted on: the stream
     * restarts in a fresh player built from mediaUrl.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // playback ended
        if (playbackState == Player.STATE_ENDED) {
            releasePlayer();
            preparePlayer(mediaUrl);
        }
    }

    /**
     * For a decoder initialisation failure, the toast names the codec, or the mime type when no
     * codec was found. Other renderer errors and all source errors get no toast. Only falling
     * behind the live window rebuilds the player from mediaUrl; any other error leaves the failed
     * player in place.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        String errorString = null;
        // renderer error
        if (error.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = error.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = "Error";
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = "Error" + decoderInitializationException.mimeType;
                    } else {
                        errorString = "Error" + decoderInitializationException.mimeType;
                    }
                } else {
                    errorString = "Error" + decoderInitializationException.codecInfo.name;
                }
            }
        }

        if (errorString != null) {
            Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
        }
        if (isBehindLiveWindowError(error)) {
            releasePlayer();
            preparePlayer(mediaUrl);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * releasePlayer leaves player null, so every resume builds a fresh player from mediaUrl. That
     * player is then the only one attached to playerView.
     */
    @Override
    public void onResume() {
        super.onResume();
        releasePlayer();
        if (player == null) {
            setFullscreen(true);
            preparePlayer(mediaUrl);
        }
        if (wakeLock != null) {
            // Re-acquires the lock that onPause released. Reference counting is off, so this does
            // not stack with the acquire in onCreate.
            wakeLock.acquire();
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
        // onStop and onDestroy release as well. After onPause has already released, releasePlayer
        // finds player null and does nothing.
        releasePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
        if (wakeLock != null) {
            // Paired with the acquire in onResume.
            wakeLock.release();
        }
    }

    /**
     * An inner class, so it can read string resources and write the static mediaUrl. The context
     * argument is not kept. doInBackground returns success or fail, and only success leads to
     * playback.
     */
    public class MediaUrlLoadTask extends AsyncTask<String, Void, String> {
        public MediaUrlLoadTask(Context context) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... args) {
            String ChannelID = args[0];
            String LoginKey = args[1];

            // The endpoint is the LoginAPI string resource with &tvPlayer appended. The body is
            // form-encoded channel_id and login_key, each percent-encoded as UTF-8.
            String login_url = getString(R.string.LoginAPI) + "&tvPlayer";
            String response = "";

            HttpURLConnection con = null;
            try {
                URL url = new URL(login_url);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");

                con.setDoOutput(true);
                con.setDoInput(true);

                OutputStream OS = con.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                String data = URLEncoder.encode("channel_id", "UTF-8") + "=" + URLEncoder.encode(ChannelID, "UTF-8")
                        + "&" + URLEncoder.encode("login_key", "UTF-8") + "=" + URLEncoder.encode(LoginKey, "UTF-8");

                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                OS.close();

                InputStream IS = con.getInputStream();
                // The reply is decoded as ISO-8859-1 and its lines are joined without separators,
                // so line breaks in the body disappear before parsing.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));
                String newline;

                while ((newline = bufferedReader.readLine()) != null) {
                    response += newline;
                }
                bufferedReader.close();
                IS.close();
                con.disconnect();

            } catch (MalformedURLException e) {
                // A failure returns fail, and onPostExecute then does nothing, so mediaUrl and the
                // current player stay as they were.
                return "fail";
            } catch (IOException e) {
                return "fail";
            } finally {
                // also on a failure, so the connection and its streams never stay open
                if (con != null) {
                    con.disconnect();
                }
            }

            try {
                // The body arrives HTML-escaped. For example, {&quot;media&quot;:…} becomes
                // {"media":…} here so that JSONObject can parse it.
                response = response.replace("&quot;", "\"");
                JSONObject obj = new JSONObject(response);
                // getString throws when the media key is absent or the reply is not a JSON object,
                // and that case also returns fail.
                mediaUrl = obj.getString("media");
                // For example, "…?a=1&amp;b=2" becomes "…?a=1&b=2", which the player can request.
                mediaUrl = mediaUrl.replace("&amp;", "&");
                return "success";
            } catch (JSONException e) {
                return "fail";
            } catch (Exception e) {
                return "fail";
            }
        }

        @Override
        public void onPostExecute(String result) {
            // Only success, compared ignoring case, leads further. The program request is
            // therefore sent only after a media URL has been stored.
            if (result.equalsIgnoreCase("success")) {
                // The old player is released first so its state carries into the new one, and only
                // one player holds playerView. Only a resumed screen gets a player now; a paused one
                // builds it from mediaUrl in onResume, and one the user left never needs it.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    releasePlayer();
                    preparePlayer(mediaUrl);
                }
                // Uses the channel id current at this moment, which a switch made while the
                // request ran may already have changed.
                new ProgramLoadTask(MainActivity.this).execute(GlobalVariables.channelId);
            }
        }
    }

    /**
     * Second network step: POSTs the channel id to the LoginAPI resource with &epg appended, and
     * turns the reply's first ten JSON entries into ScheduleEntry objects for the program strip.
     */
    public class ProgramLoadTask extends AsyncTask<String, Void, String> {
        // Filled by this task alone and handed to programs in onPostExecute, so a load still running
        // after a channel switch never writes into the next channel's list.
        public List<ScheduleEntry> entries = new ArrayList<>();

        public ProgramLoadTask(Context context) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground and empties programs; the entries
            // themselves go into this task's own list.
            programs = new ArrayList<>();
        }

        @Override
        public String doInBackground(String... args) {
            String ChannelID = args[0];

            // Same request and reading pattern as MediaUrlLoadTask, but the body holds only
            // channel_id.
            String login_url = getString(R.string.LoginAPI) + "&epg";
            String response = "";
            HttpURLConnection con = null;
            try {
                URL url = new URL(login_url);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");

                con.setDoOutput(true);
                con.setDoInput(true);

                OutputStream OS = con.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                String data = URLEncoder.encode("channel_id", "UTF-8") + "=" + URLEncoder.encode(ChannelID, "UTF-8");

                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                OS.close();

                InputStream IS = con.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));
                String newline;

                while ((newline = bufferedReader.readLine()) != null) {
                    response += newline;
                }
                bufferedReader.close();
                IS.close();
                con.disconnect();

            } catch (MalformedURLException e) {
                // On a network failure entries stays empty, and onPostExecute still runs, so the
                // strip is replaced by an empty list.
                return "fail";
            } catch (IOException e) {
                return "fail";
            } finally {
                // also on a failure, so the connection and its streams never stay open
                if (con != null) {
                    con.disconnect();
                }
            }
            try {

                response = response.replace("&quot;", "\"");
                // The reply must be a top-level JSON array. Each entry needs title, begin and end
                // strings, or getString throws and the task returns fail.
                JSONArray resultArray = new JSONArray(response);
                // Reads exactly the first ten entries. With a shorter array, getJSONObject throws
                // and the task returns "fail", but the entries added before that remain in this
                // task's list.
                for (int i = 0; i < 10; i++) {
                    JSONObject jsonObject = resultArray.getJSONObject(i);
                    ScheduleEntry obj = new ScheduleEntry();
                    obj.setTitle(jsonObject.getString("title"));
                    obj.setBegin(jsonObject.getString("begin"));
                    obj.setEnd(jsonObject.getString("end"));
                    entries.add(obj);
                }
                return "success";
            } catch (JSONException e) {
                return "fail";
            } catch (Exception ex) {
                return "fail";
            }
        }

        /**
         * Runs whatever the result, so a partial or empty list is shown just like a full one.
         */
        @Override
        public void onPostExecute(String result) {
            programs = entries;
            showPrograms();
        }

        /**
         * Builds a new adapter over programs on each call and scrolls to the first entry. Focus
         * goes to the list only while the bottom panel is open; otherwise it goes to the frame, so
         * key presses stay on the player.
         */
        public void showPrograms() {
            ProgramAdapter programAdapter = new ProgramAdapter(MainActivity.this, programs);
            programList.setAdapter(programAdapter);
            programList.scrollToPosition(0);
            programList.setVisibility(View.VISIBLE);
            if (bottomPanel.getVisibility() == View.VISIBLE) {
                programList.requestFocus();
            } else {
                mainFrame.requestFocus();
            }
        }
    }
}
