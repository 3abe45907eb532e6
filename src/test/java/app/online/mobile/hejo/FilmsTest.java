/*
 * Drives the film screens under Robolectric against the stub server: the category list and paging
 * of VideoOnDemand, search, VODDetail, the online VideoPlayer, and the download, cancel and
 * offline playback of encrypted files. Each test logs in and reaches the films screen through
 * LiveTV's drawer, as a user does. Before asserting, it waits on the stub's recorded requests, the
 * main looper or AsyncTask's serial queue. Downloaded files are looked up by name on external
 * storage, and the stored list is read through MovieStore. Tests that change or stop the stub
 * start it again in a finally block on the default port with its default data.
 */
package app.online.mobile.hejo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.adapters.MovieAdapter;
import app.model.MovieItem;
import app.model.MovieStore;
import app.stub.StubServer;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11-16, 23 and 24: films from the drawer of LiveTV (where Login leaves the user) onwards. */
public class FilmsTest extends AppTestBase {

    @Test
    public void listsCategoriesAndPageOneOfTheFirstThenATapLoadsItsPageOne() throws Exception {
        VideoOnDemand vod = openFilms();
        ListView categories = vod.findViewById(R.id.listView);
        assertEquals(3, categories.getAdapter().getCount());
        TextView third = categories.getAdapter().getView(2, null, categories).findViewById(R.id.itemname);
        assertEquals("Dramat społeczny", third.getText().toString());
        // Page one of the first category is fetched as soon as the screen opens, so the last
        // movies form carries that category's id, 10.
        assertEquals("10", server.lastForm("movies").get("category"));
        assertEquals(30, grid(vod).getAdapter().getCount());

        // Tapping the category already shown must send nothing, so after the tap on the second one
        // only two page requests exist, page one of each.
        categories.getAdapter().getView(0, null, categories).performClick();
        categories.getAdapter().getView(1, null, categories).performClick();
        waitUntil("page 1 of Komedia", () -> grid(vod).getAdapter().getCount() == 6);
        assertEquals("11", server.lastForm("movies").get("category"));
        assertEquals("1", server.lastForm("movies").get("page"));
        assertEquals("the current category fetches nothing", 2, movieRequests());
    }

    @Test
    public void anEmptyCategoryListLeavesTheScreenEmpty() throws Exception {
        Path data = Files.createTempFile("hejo", ".json");
        Files.writeString(data, new JSONObject(Files.readString(Path.of("stubs", "data.json")))
                .put("movieCategories", new JSONArray()).toString());
        // The stub is stopped and started again on the same port with the altered data, so the app
        // reaches it at the usual address; the finally block brings back the default data for
        // later tests.
        server.stop();
        try {
            server = StubServer.start(StubServer.DEFAULT_PORT, data);
            VideoOnDemand vod = launch(VideoOnDemand.class);
            waitUntil("the categories", () -> ((ListView) vod.findViewById(R.id.listView)).getAdapter() != null);
            // With no category there is nothing to fetch a page for, so no movies request may have
            // gone out.
            assertEquals(0, movieRequests());
        } finally {
            server.stop();
            server = StubServer.start(StubServer.DEFAULT_PORT);
            Files.delete(data);
        }
    }

    @Test
    public void nextOnlyAfterAFullPagePreviousNotBelowOneAndAFailedPageStepsBack() throws Exception {
        VideoOnDemand vod = openFilms();
        click(vod, R.id.pageNext);
        waitUntil("page 2", () -> grid(vod).getAdapter().getCount() == 5);
        assertEquals("2", server.lastForm("movies").get("page"));
        // Page 2 holds 5 films, fewer than a full page of 30, so Next neither moves nor fetches;
        // the count of 3 below is page 1, page 2 and page 1 again.
        click(vod, R.id.pageNext);
        assertEquals("2", page(vod));

        click(vod, R.id.pagePrevious);
        waitUntil("page 1", () -> grid(vod).getAdapter().getCount() == 30);
        assertEquals(3, movieRequests());
        click(vod, R.id.pagePrevious);
        assertEquals("1", page(vod));

        // With the stub down, the label shows 2 at once and goes back to 1 only when the page
        // request fails.
        withServerDown(() -> {
            click(vod, R.id.pageNext);
            assertEquals("2", page(vod));
            waitUntil("the failed page to step back", () -> page(vod).equals("1"));
        });
    }

    @Test
    public void searchShowsOnlyTheMatchingFilmsUpperCased() throws Exception {
        VideoOnDemand vod = openFilms();
        searchView(vod).setQuery("harbor", true);
        // "harbor" also finds the series Harbor Town, which must not be listed.
        waitUntil("the search results", () -> grid(vod).getAdapter().getCount() == 8);
        assertEquals("harbor", server.lastForm("vodSearch").get("search"));
        // The toast of a failed search must not have appeared.
        assertFalse("Nie znaleziono wyniku".equals(ShadowToast.getTextOfLatestToast()));
        // Titles are listed upper-cased: the first and the last of the eight matches are checked.
        List<MovieItem> shown = ((MovieAdapter) grid(vod).getAdapter()).items;
        assertEquals("IRON HARBOR", shown.get(0).getTitle());
        assertEquals("HARBOR LIGHTS", shown.get(7).getTitle());
    }

    @Test
    public void aFailedSearchSaysNothingFound() throws Exception {
        VideoOnDemand vod = openFilms();
        withServerDown(() -> {
            searchView(vod).setQuery("harbor", true);
            waitUntil("the toast", () -> "Nie znaleziono wyniku".equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    @Test
    public void aLongPressOnATileIsConsumedAndATapOpensTheFilmsDetail() throws Exception {
        VideoOnDemand vod = openFilms();
        // performLongClick returns true only when a listener consumes the press.
        assertTrue("so no click follows", grid(vod).getChildAt(1).performLongClick());
        tapTile(vod, 1);
        VODDetail detail = follow(VODDetail.class);
        assertEquals("Iron Patrol", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle());
        assertEquals("1991", detail.yearView.getText().toString());
        assertEquals("Action film no. 2.", detail.descriptionView.getText().toString());
        // The poster arrives later than the text fields, so the test waits for a drawable.
        waitUntil("the poster", () -> detail.thumbnailView.getDrawable() != null);
    }

    @Test
    public void playAsksVodPlayerAndPlaysTheFileItGets() throws Exception {
        tapTile(openFilms(), 2);
        click(follow(VODDetail.class), R.id.playbtn);
        follow(VideoPlayer.class);
        waitForRequest("vodPlayer");
        Map<String, String> form = server.lastForm("vodPlayer");
        assertEquals("2003", form.get("movie_id"));
        assertEquals(GlobalVariables.sessionToken, form.get("login_key"));
        // After the lookup, the player fetches the file the stub serves under /media/vod/ for that
        // id.
        waitForRequest("GET /media/vod/2003.mp4");
    }

    @Test
    public void thePlayerIsBuiltOnlyFromTheLookedUpAddressAndNotAfterLeaving() throws Exception {
        loggedIn();
        GlobalVariables.filmId = "2001";
        Semaphore lookup = new Semaphore(0); // holds the lookup back while the screen opens and closes
        // A task that blocks the serial executor holds back every AsyncTask started after it, the
        // screen's lookup included, until release.
        AsyncTask.SERIAL_EXECUTOR.execute(lookup::acquireUninterruptibly);
        ActivityController<VideoPlayer> screen = Robolectric.buildActivity(VideoPlayer.class).setup();
        // Read before teardown: a player existing now could only have been built before the lookup
        // answered.
        boolean builtForThePlaceholder = screen.get().player != null;
        screen.pause().stop().destroy();
        // Released only after destroy, so the lookup answers a screen that is already gone and
        // must not build a player for it.
        lookup.release();
        waitForTasks("the lookup");
        assertFalse("no player for the placeholder address", builtForThePlaceholder);
        assertNull(screen.get().player);
    }

    @Test
    public void downloadEncryptsStoresRefusesASecondAndPlaysOffline() throws Exception {
        VODDetail detail = download(openFilms(), 0);
        assertEquals("2001", server.lastForm("vodPlayer").get("movie_id"));
        assertEquals(100, ((NumberProgressBar) progressDialog().findViewById(R.id.number_progress_bar)).getProgress());
        assertFalse(progressDialog().isShowing());
        // Only the encrypted E_ copy is kept: the plain file is gone, and the stored bytes differ
        // from the served ones.
        assertFalse(film("", "2001").exists());
        assertFalse(Arrays.equals(served("2001"), Files.readAllBytes(film("E_", "2001").toPath())));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Twój film został pobrany pomyślnie.", ((TextView) done.findViewById(R.id.errortext)).getText().toString());

        // Tapping again while the success alert is still open only says the film is already
        // downloaded.
        click(detail, R.id.downloadBtn);
        assertEquals("Ten film został już pobrany", ShadowToast.getTextOfLatestToast());
        done.findViewById(R.id.okButton).performClick();
        assertEquals("OGLADAJ OFFLINE", detail.downloadButton.getText().toString());

        // After OK the same button starts OfflinePlayer instead of a download.
        click(detail, R.id.downloadBtn);
        playsOfflineAndCleansUp("2001");
    }

    @Test
    public void aDownloadGoesOnWhileTheScreenIsHiddenAndIsEncryptedOffTheMainThread() throws Exception {
        tapTile(openFilms(), 0);
        ActivityController<VODDetail> detail = followed(VODDetail.class);
        SecretKey key = GlobalVariables.secretKey;
        Thread[] encrypting = new Thread[1];
        // The copy of the key records the thread that reads its bytes, which encrypting with it
        // does.
        GlobalVariables.secretKey = new SecretKeySpec(key.getEncoded(), "AES") {
            @Override
            public byte[] getEncoded() {
                encrypting[0] = Thread.currentThread();
                return super.getEncoded();
            }
        };
        click(detail.get(), R.id.downloadBtn);
        // Stepping one main-thread task at a time, the screen is stopped before the finished
        // download's onPostExecute has run.
        stepUntil("the download", () -> film("", "2001").exists());
        detail.pause().stop(); // the screen turns off
        waitUntil("the end of the download", () -> !progressDialog().isShowing());
        assertEquals(Arrays.asList("2001"), stored(detail.get()));
        assertNotEquals(Looper.getMainLooper().getThread(), encrypting[0]);
    }

    @Test
    public void cancelStopsTheDownloadAndDeletesThePart() throws Exception {
        tapTile(openFilms(), 0);
        VODDetail detail = follow(VODDetail.class);
        click(detail, R.id.downloadBtn);
        // Main-thread messages run one by one only until the progress dialog shows, so the end of
        // the download stays queued until the cancel click has run.
        long end = System.currentTimeMillis() + 20000;
        // The loop ends once the dialog shows and the plain file has appeared; from then on it
        // only sleeps, so nothing the download posts to the main thread runs before the cancel
        // click.
        while (progressDialog() == null || !film("", "2001").exists()) {
            assertTrue("timed out waiting for the download", System.currentTimeMillis() < end);
            if (progressDialog() == null && !shadowMainLooper().isIdle()) {
                shadowMainLooper().runOneTask();
            } else {
                Thread.sleep(2);
            }
        }
        // After cancel, the download must let go of the wake lock, delete both the plain and the
        // encrypted part and store nothing.
        progressDialog().findViewById(R.id.cancel_btn).performClick();
        waitForTasks("the download task to end");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Pobieranie zostało anulowane", ShadowToast.getTextOfLatestToast());
        assertFalse(film("", "2001").exists());
        assertFalse(film("E_", "2001").exists());
        assertTrue(stored(detail).isEmpty());
    }

    @Test
    public void offlineMenuListsEveryDownloadAndPlaysOneWithTheKeyReadBackAfterARestart() throws Exception {
        VideoOnDemand vod = openFilms();
        download(vod, 0);
        // The first download's success alert is dismissed before the second download begins.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(Arrays.asList("2001", "2002"), stored(download(vod, 1)));

        // A restart: the key and IV now live only in the preferences.
        GlobalVariables.secretKey = null;
        GlobalVariables.ivSpec = null;
        drawer(launch(LiveTV.class), R.id.offline);
        OfflineMenu menu = follow(OfflineMenu.class);
        assertTrue(menu.vodButton.isShown() && menu.serialButton.isShown());
        click(menu, R.id.vod);
        DownloadsActivity downloads = follow(DownloadsActivity.class);
        assertEquals(2, grid(downloads).getAdapter().getCount());
        tapTile(downloads, 1);
        // Tile 1 is film 2002, in the order the two films were stored.
        playsOfflineAndCleansUp("2002");
    }

    @Test
    public void backFromTheOfflineListATileStillOpensTheFilm() throws Exception {
        ActivityController<VideoOnDemand> films = filmsScreen();
        drawer(films.get(), R.id.offline);
        films.pause().stop();
        click(follow(OfflineMenu.class), R.id.vod);
        follow(DownloadsActivity.class);
        // Restarting and resuming the stopped films screen is what two Back presses do to it; its
        // tile must still open the online film.
        films.restart().resume(); // Back, Back
        tapTile(films.get(), 1);
        assertEquals("Iron Patrol", ((Toolbar) follow(VODDetail.class).findViewById(R.id.toolbar)).getTitle());
    }

    // ------------------------------------------------------------------ helpers

    private static VideoOnDemand openFilms() throws Exception {
        return filmsScreen().get();
    }

    /** Logged in, LiveTV as Login leaves it, then the drawer's film item. */
    private static ActivityController<VideoOnDemand> filmsScreen() throws Exception {
        loggedIn();
        // Granted up front, so downloads can write to external storage without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        drawer(launch(LiveTV.class), R.id.nav_third_fragment);
        ActivityController<VideoOnDemand> vod = followed(VideoOnDemand.class);
        // The grid gets an adapter only once page one has arrived.
        waitUntil("page 1", () -> grid(vod.get()).getAdapter() != null);
        return vod;
    }

    /** Opens the detail of the tile at pos and downloads the film with the download button. */
    private static VODDetail download(VideoOnDemand vod, int pos) {
        tapTile(vod, pos);
        VODDetail detail = follow(VODDetail.class);
        click(detail, R.id.downloadBtn);
        // GlobalVariables.filmId holds the tapped film once its detail is open; the wait ends when
        // that id is in the store.
        String id = GlobalVariables.filmId;
        waitUntil("the film in the store", () -> stored(detail).contains(id));
        return detail;
    }

    /** OfflinePlayer, just started: its decrypted copy holds the served bytes until it stops. */
    private static void playsOfflineAndCleansUp(String id) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OfflinePlayer.class.getName(), intent.getComponent().getClassName());
        ActivityController<OfflinePlayer> player = Robolectric.buildActivity(OfflinePlayer.class, intent).setup();
        // The decrypted D_ copy must equal the served bytes, so the round trip through encryption
        // loses nothing.
        assertArrayEquals(served(id), Files.readAllBytes(film("D_", id).toPath()));
        // Pausing must already release the wake lock, while the decrypted copy is deleted only on
        // stop.
        player.pause();
        assertFalse("the wake lock is let go", ShadowPowerManager.getLatestWakeLock().isHeld());
        player.stop();
        assertFalse(film("D_", id).exists());
    }

    /** Waits until the AsyncTasks started so far, which run one after another, have delivered. */
    private static void waitForTasks(String what) {
        // An empty task goes through the same serial queue, and its status becomes FINISHED only
        // after its own result is delivered on the main looper, behind the results of every
        // earlier task.
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        waitUntil(what, () -> after.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The download's dialog with the NumberProgressBar, once shown. */
    private static Dialog progressDialog() {
        // Found among all shown dialogs by the progress bar view; the tests call isShowing on it
        // after the download ends, so a dismissed dialog is still found here.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.number_progress_bar) != null) {
                return d;
            }
        }
        // Null until the download's dialog has been shown, which the cancel test polls for.
        return null;
    }

    /**
     * performIdentifierAction runs the item as if it were chosen in the drawer, without opening
     * the drawer.
     */
    private static void drawer(Activity screen, int item) {
        ((NavigationView) screen.findViewById(R.id.nvView)).getMenu().performIdentifierAction(item, 0);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static void tapTile(Activity screen, int pos) {
        // The adapter's view for the position is built and clicked directly, so the tile need not
        // be laid out on screen.
        GridView grid = grid(screen);
        grid.getAdapter().getView(pos, null, grid).performClick();
    }

    private static GridView grid(Activity screen) {
        return screen.findViewById(R.id.grid_view);
    }

    private static SearchView searchView(VideoOnDemand vod) {
        return (SearchView) ((Toolbar) vod.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_menu).getActionView();
    }

    private static String page(VideoOnDemand vod) {
        return ((TextView) vod.findViewById(R.id.pageNumber)).getText().toString();
    }

    private static long movieRequests() {
        // Counts only page requests of the film list, as the stub records each request line.
        return server.requests().stream().filter(r -> r.contains("&movies&page=")).count();
    }

    private static List<String> stored(Activity screen) {
        List<String> ids = new ArrayList<>();
        // MovieStore gives null when nothing has been stored yet; that case becomes an empty list
        // here.
        List<MovieItem> films = new MovieStore().load(screen);
        if (films != null) {
            films.forEach(f -> ids.add(f.getId()));
        }
        return ids;
    }

    private static File film(String kind, String id) {
        // kind is "" for the plain download, "E_" for the encrypted copy and "D_" for the
        // decrypted copy OfflinePlayer plays.
        return new File(Environment.getExternalStorageDirectory(), "Hejo/Hejo_" + kind + id + ".mp4");
    }


    /** Runs the step with the stub stopped, then starts it again on the same port. */
    private static void withServerDown(Runnable step) throws Exception {
        // With the stub stopped every request fails; the finally block restarts it even when an
        // assertion in the step fails, so later tests find it running.
        server.stop();
        try {
            step.run();
        } finally {
            server = StubServer.start(StubServer.DEFAULT_PORT);
        }
    }
}
