/*
 * Drives LiveTV and MainActivity in Robolectric against AppTestBase's test server. Each test
 * starts from liveTv(), a logged-in LiveTV whose grid already shows the first category. It then
 * taps categories, tiles, arrows or the search view and checks the views, GlobalVariables and the
 * server's request log. The app's work runs as AsyncTasks on the serial executor, with results
 * posted to the main looper. finishTasks and holdTasks therefore queue marker tasks behind the
 * app's own tasks, either to wait for them or to hold them back, and idle the main looper so each
 * onPostExecute runs.
 */
package app.online.mobile.hejo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Live TV (jobs 4-10): LiveTV's categories, grid and search, then MainActivity's stream, guide and zap. */
public class LiveTvTest extends AppTestBase {

    @Test
    public void listsTheCategoriesAndTheFirstCategorysChannels() throws Exception {
        LiveTV tv = liveTv();
        ListView categories = tv.findViewById(R.id.listView);
        // getChildCount counts laid-out rows, so this needs all three categories laid out in the
        // list.
        assertEquals(3, categories.getChildCount());
        assertEquals("Sport", text(categories.getChildAt(1), R.id.itemname));
        ImageView icon = categories.getChildAt(0).findViewById(R.id.flag);
        assertEquals(R.mipmap.tvlogo, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Until another row is tapped, the grid holds only the first category's channels, in the
        // order the server gives them.
        assertEquals(Arrays.asList("INFO 24", "NEWS PLUS", "INFO KANAŁ"), tiles(tv));
        GridView grid = tv.findViewById(R.id.grid_view);
        // Only a tile whose logo loads stays fully opaque. Tiles with an empty or missing image
        // fall back to the internetowatvlogo placeholder drawn at 0.6 alpha.
        assertEquals(1.0f, logo(grid, 0).getAlpha(), 0.001);
        for (int tile = 1; tile <= 2; tile++) { // image "" and "logos/not-found.jpg"
            assertEquals(0.6f, logo(grid, tile).getAlpha(), 0.001);
            assertEquals(R.mipmap.internetowatvlogo, shadowOf(logo(grid, tile).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void tappingAnotherCategoryReloadsTheGridAndTheCurrentOneFetchesNothing() throws Exception {
        LiveTV tv = liveTv();
        ListView categories = tv.findViewById(R.id.listView);
        // Re-selects the category that is already shown. finishTasks drains the executor, and the
        // count of "&channels" requests stays at the one made by the initial load.
        categories.getChildAt(0).performClick();
        finishTasks();
        assertEquals(1, count("&channels"));

        // A different category sends a second "&channels" request. waitUntil polls until the grid
        // holds Sport's two channels.
        categories.getChildAt(1).performClick();
        waitUntil("the Sport channels", () -> tiles(tv).equals(Arrays.asList("SPORT JEDEN", "ARENA LIVE")));
        assertEquals(2, count("&channels"));
    }

    @Test
    public void searchShowsTheMatchesOfAllCategoriesInAnyCaseAndOpensOne() throws Exception {
        LiveTV tv = liveTv();
        // The mixed-case query has to match "INFO KANAŁ" from the first category and "MINI KANAŁ"
        // from another. Search therefore spans every category and ignores case, including for the
        // non-ASCII Ł.
        search(tv, "kAnAŁ");
        assertEquals(Arrays.asList("INFO KANAŁ", "MINI KANAŁ"), tiles(tv));

        // Tile 1 of the filtered grid is MINI KANAŁ, so the stream and the label name channel 302,
        // not 102, which sits at tile 1 in the unfiltered grid.
        MainActivity player = open(tv, 1);
        waitForRequest("GET /media/live/302.m3u8");
        assertEquals("302", server.lastForm("tvPlayer").get("channel_id"));
        assertEquals("MINI KANAŁ", text(player, R.id.channelname));
    }

    @Test
    public void aTileTapPlaysThatChannelLive() throws Exception {
        LiveTV tv = liveTv();
        MainActivity player = open(tv, 1);
        TextView overlay = player.findViewById(R.id.channel_name);
        assertEquals("NEWS PLUS", overlay.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // The playlist GET and the tvPlayer form both name channel 102. The form's login_key is
        // the token that loggedIn stored.
        waitForRequest("GET /media/live/102.m3u8");
        assertEquals("102", server.lastForm("tvPlayer").get("channel_id"));
        assertEquals(GlobalVariables.sessionToken, server.lastForm("tvPlayer").get("login_key"));
    }

    @Test
    public void withoutNetworkTheChannelShowsTheInternetDialogInstead() throws Exception {
        LiveTV tv = liveTv();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity check fails before any request is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity player = open(tv, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Brak połączenia z internetem", ((TextView) shadowOf(dialog).getView()).getText().toString());
        assertEquals(View.GONE, player.findViewById(R.id.channel_name).getVisibility());
        // Tasks are drained first, so a zero count cannot be a request that is merely still in
        // flight.
        finishTasks();
        assertEquals(0, count("tvPlayer"));
    }

    @Test
    public void theProgramStripShowsTheFirstTenEntriesWithLongTitlesCut() throws Exception {
        // programsShown returns only after the strip has an adapter and at least one laid-out row,
        // meaning the epg load for 101 has finished.
        MainActivity player = open(liveTv(), 0);
        RecyclerView strip = programsShown(player);
        assertEquals("101", server.lastForm("epg").get("channel_id"));
        assertEquals(10, strip.getAdapter().getItemCount());
        List<String> rows = new ArrayList<>();
        // programRow binds each position itself, so rows past the laid-out children are checked
        // too.
        for (int i = 0; i < 10; i++) {
            View row = programRow(strip, i);
            rows.add(text(row, R.id.title) + " | " + text(row, R.id.timings));
        }
        // Titles longer than 21 characters are cut to their first 21 plus "...". For example,
        // "Rozmowa dnia z eksper" is exactly 21 characters, while "Wiadomosci poranne" (18) stays
        // whole. Each row pairs a title with its start time.
        assertEquals(Arrays.asList("Wiadomosci poranne | 06:30", "Pogoda | 07:15",
                "Rozmowa dnia z eksper... | 08:15", "Serwis info | 09:45", "Magazyn reporterow sl... | 10:15",
                "Kraj i swiat | 11:00", "Debata | 12:00", "Przeglad prasy i medi... | 13:30",
                "Wiadomosci | 14:00", "Fakty wieczorne z reg... | 14:45"), rows);
    }

    @Test
    public void zapMovesAlongTheListAndTheStripAndTogglesThePanel() throws Exception {
        MainActivity player = open(liveTv(), 0);
        waitForRequest("GET /media/live/101.m3u8");
        // Next moves to the following channel in LiveTV's list, from 101 to 102. The overlay
        // changes at once and a new stream is requested.
        player.findViewById(R.id.nextBtn).performClick();
        assertEquals("NEWS PLUS", text(player, R.id.channel_name));
        waitForRequest("GET /media/live/102.m3u8");
        player.findViewById(R.id.prevBtn).performClick();
        assertEquals("INFO 24", text(player, R.id.channel_name));
        // Waiting for the 101 playlist GET would match the request logged at the start. Instead
        // this waits until the latest tvPlayer form names 101 again.
        waitUntil("the stream of 101 again", () -> "101".equals(server.lastForm("tvPlayer").get("channel_id")));

        RecyclerView channels = player.findViewById(R.id.recyclerView);
        // Tapping the third channel row in the player's own channel strip zaps straight to 103.
        channels.getChildAt(2).performClick();
        assertEquals("INFO KANAŁ", text(player, R.id.channel_name));
        waitForRequest("GET /media/live/103.m3u8");

        View frame = player.findViewById(R.id.mainframe);
        // Each tap on the video frame toggles the bottom panel and both arrows together.
        frame.performClick();
        assertPanel(player, View.GONE);
        frame.performClick();
        assertPanel(player, View.VISIBLE);

        View row = programsShown(player).getChildAt(0);
        row.requestFocus();
        // DPAD_UP hides the panel when a guide row holds focus, and again below when a channel row
        // holds it.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertPanel(player, View.GONE);

        frame.performClick();
        // requestFocus returns true only if the channel rows are focusable, which remote
        // navigation needs.
        assertTrue("a remote focuses the strip's channel", channels.getChildAt(1).requestFocus());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertPanel(player, View.GONE);
    }

    @Test
    public void theArrowsStopAtBothEndsOfTheList() throws Exception {
        LiveTV tv = liveTv();
        MainActivity first = open(tv, 0);
        // At the first channel, prev leaves both channelId and the overlay on 101.
        first.findViewById(R.id.prevBtn).performClick();
        assertEquals("101", GlobalVariables.channelId);
        assertEquals("INFO 24", text(first, R.id.channel_name));

        // The search leaves a single tile, so tile 0 is also the last channel and next stays on
        // 302.
        search(tv, "mini");
        MainActivity last = open(tv, 0);
        last.findViewById(R.id.nextBtn).performClick();
        assertEquals("302", GlobalVariables.channelId);
        assertEquals("MINI KANAŁ", text(last, R.id.channel_name));
        // One tvPlayer request per opened screen means neither blocked arrow sent another.
        finishTasks();
        assertEquals(2, count("tvPlayer"));
    }

    @Test
    public void aRefusedStreamRequestLeavesTheStreamAndTheGuideAsTheyWere() throws Exception {
        MainActivity player = open(liveTv(), 0);
        RecyclerView strip = programsShown(player);
        // mediaUrl is static and holds the URL from the last accepted stream answer.
        String stream = MainActivity.mediaUrl;
        assertTrue(stream, stream.endsWith("/media/live/101.m3u8"));

        // The changed token gets the next tvPlayer request refused. That request is still sent for
        // 102, but the stream URL and the guide keep channel 101's data.
        GlobalVariables.sessionToken = "expired";
        player.findViewById(R.id.nextBtn).performClick();
        finishTasks();
        assertEquals("102", server.lastForm("tvPlayer").get("channel_id"));
        assertEquals(stream, MainActivity.mediaUrl);
        // No epg request followed the refused answer: the last epg form still names 101.
        assertEquals("101", server.lastForm("epg").get("channel_id"));
        assertEquals("Wiadomosci poranne", text(strip.getChildAt(0), R.id.title));
    }

    @Test
    public void leavingBeforeTheStreamAnswersFreesTheWakeLockAndBuildsNoPlayer() throws Exception {
        LiveTV tv = liveTv();
        // The executor is blocked before the tap, so the stream task MainActivity starts waits
        // behind the latch.
        CountDownLatch gate = holdTasks();
        ((GridView) tv.findViewById(R.id.grid_view)).getChildAt(0).performClick();
        ActivityController<MainActivity> screen = followed(MainActivity.class);
        // The screen is paused, stopped and destroyed while its request is queued. Opening the
        // latch then lets the answer arrive at a destroyed activity.
        screen.pause().stop().destroy();
        gate.countDown();
        finishTasks();
        // The request still goes out once, yet no player is built and the wake lock is released.
        assertEquals(1, count("tvPlayer"));
        assertFalse("wake lock held after pause", screen.get().wakeLock.isHeld());
        assertNull(screen.get().player);
    }

    @Test
    public void twoQuickZapsShowOnlyTheLastChannelsTenEntries() throws Exception {
        MainActivity player = open(liveTv(), 0);
        programsShown(player);
        // Two quick taps queue two stream requests, for 102 and then 103.
        player.findViewById(R.id.nextBtn).performClick();
        player.findViewById(R.id.nextBtn).performClick();
        // holdTasks returns once both stream tasks have run. Idling then delivers both answers, so
        // both guide loads queue behind the latch and run together on release.
        CountDownLatch gate = holdTasks();
        shadowOf(Looper.getMainLooper()).idle(); // both streams answered: each starts a guide load
        gate.countDown();
        finishTasks();
        // Ten rather than twenty means the two guide loads did not pile up in the strip.
        assertEquals(10, programsShown(player).getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------- helpers

    /** LiveTV as the Login screen opens it, once the first category's channels are in the grid. */
    private static LiveTV liveTv() throws Exception {
        // loggedIn sets up the session before LiveTV launches. Waiting for grid children keeps the
        // first tile taps from finding an empty grid.
        loggedIn();
        LiveTV tv = launch(LiveTV.class);
        GridView grid = tv.findViewById(R.id.grid_view);
        waitUntil("the channel grid", () -> grid.getChildCount() > 0);
        return tv;
    }

    private static List<String> tiles(LiveTV tv) {
        GridView grid = tv.findViewById(R.id.grid_view);
        List<String> names = new ArrayList<>();
        // Reads laid-out children only, in grid order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(text(grid.getChildAt(i), R.id.country_name));
        }
        return names;
    }

    private static ImageView logo(GridView grid, int tile) {
        return grid.getChildAt(tile).findViewById(R.id.country_photo);
    }

    /** Taps a grid tile and starts the screen it opens. */
    private static MainActivity open(LiveTV tv, int tile) {
        GridView grid = tv.findViewById(R.id.grid_view);
        grid.getChildAt(tile).performClick();
        return follow(MainActivity.class);
    }

    /** Submits a query in the toolbar's search view and waits for the grid to be laid out again. */
    private static void search(LiveTV tv, String query) {
        Toolbar toolbar = tv.findViewById(R.id.toolbar);
        // The search view is the action view of the toolbar's search item. Passing true to
        // setQuery submits the query.
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search_menu).getActionView();
        searchView.setQuery(query, true);
        // Idling the main looper lets the filter apply and the grid lay out again before tiles()
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView programsShown(MainActivity player) {
        RecyclerView strip = player.findViewById(R.id.recyclerView2);
        waitUntil("the program strip", () -> strip.getAdapter() != null && strip.getChildCount() > 0);
        return strip;
    }

    /** Binds one row of the program strip, as scrolling to it would. */
    @SuppressWarnings("unchecked")
    private static View programRow(RecyclerView strip, int position) {
        // The unchecked cast lets the test create and bind a holder itself. The holder is never
        // attached to the strip.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) strip.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(strip, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static void assertPanel(MainActivity player, int visibility) {
        assertEquals(visibility, player.findViewById(R.id.bottom_panel).getVisibility());
        assertEquals(visibility, player.findViewById(R.id.nextBtn).getVisibility());
        assertEquals(visibility, player.findViewById(R.id.prevBtn).getVisibility());
    }

    /**
     * Lets every AsyncTask started so far (they run one after another) and any task its
     * onPostExecute starts finish, with their onPostExecute.
     */
    private static void finishTasks() {
        // Two rounds are needed. The first waits for the tasks queued so far and runs their
        // onPostExecute, which may queue follow-up tasks, such as a stream answer starting a guide
        // load. The second round drains those follow-ups.
        for (int round = 0; round < 2; round++) {
            AtomicBoolean done = new AtomicBoolean();
            // The serial executor runs this marker only after every earlier task, so the flag
            // turning true means they have all finished.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            waitUntil("the started tasks", done::get);
            // onPostExecute runs on the main looper, hence the idle.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Holds the AsyncTask queue here until the returned latch opens; returns once the tasks before it ran. */
    private static CountDownLatch holdTasks() throws InterruptedException {
        // reached tells the caller the marker has started. gate keeps the marker blocked, and
        // every task queued after it with it.
        CountDownLatch reached = new CountDownLatch(1), gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            reached.countDown();
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Runnable.run cannot throw a checked exception, so the interrupt is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        reached.await();
        return gate;
    }

    private static long count(String text) {
        // Matches the text anywhere in a logged request, so "&channels" counts the channel
        // requests of every category.
        return server.requests().stream().filter(r -> r.contains(text)).count();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
