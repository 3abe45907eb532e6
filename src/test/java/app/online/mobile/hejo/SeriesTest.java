/*
 * Walks the series screens from a logged-in LiveTV through the drawer's series item. The path runs
 * through SerialTV's paged grid and search, SerialDetail, the rows of EpisodesActivity and
 * SeriesPlayer. Downloads land in the Vidapp folder of external storage and in SerialStore, and
 * are then viewed through OfflinePlayer and the offline menu. The step helpers chain these screens
 * in that order, each waiting for its screen's data before tapping. Files follow a naming scheme
 * the tests read directly: Vidapp_<id>.mp4 exists while writing, Vidapp_E_ holds bytes unlike the
 * served ones, and Vidapp_D_ holds the served bytes for offline play.
 */
package app.online.mobile.hejo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import app.model.EpisodeItem;
import app.model.SerialStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Series jobs 17-22: pages, search, detail, episodes, play, download and offline viewing. */
public class SeriesTest extends AppTestBase {

    @Test
    public void seriesPagesAndSearchShowOnlySeries() throws Exception {
        SerialTV tv = seriesScreen();
        // Page 1 holds three series, and titles() builds each row through the adapter.
        assertEquals(Arrays.asList("Night Shift", "Harbor Town", "Górskie pogotowie"), titles(tv.seriesGrid));

        tv.nextButton.performClick();
        waitForRequest("series&page=2");
        // Page 2 is empty, shown by an adapter count of zero.
        waitUntil("page 2", () -> tv.seriesGrid.getAdapter().getCount() == 0);
        assertEquals("2", tv.pageNumber.getText().toString());
        tv.previousButton.performClick();
        waitForRequest("series&page=1");
        waitUntil("page 1 again", () -> tv.seriesGrid.getAdapter().getCount() == 3);
        // The log is cleared so the final check sees only later requests. Previous on page 1 keeps
        // the number at 1 and must never ask for page 0.
        server.clearRequests();
        tv.previousButton.performClick();
        assertEquals("1", tv.pageNumber.getText().toString());

        SearchView search = (SearchView) tv.toolbar.getMenu().findItem(R.id.search_menu).getActionView();
        // Submitting sends a vodSearch form carrying the query, and the grid then shows only the
        // matching series.
        search.setQuery("harbor", true);
        waitForRequest("vodSearch");
        assertEquals("harbor", server.lastForm("vodSearch").get("search"));
        waitUntil("search results", () -> titles(tv.seriesGrid).equals(Arrays.asList("Harbor Town")));
        assertFalse(server.requests().toString().contains("page=0"));
    }

    @Test
    public void tappingASeriesShowsItsDetail() throws Exception {
        SerialDetail detail = openDetail(1);
        assertEquals("Harbor Town", detail.toolbar.getTitle().toString());
        assertEquals("2", detail.seasonView.getText().toString());
        assertEquals("Życie w małym mieście portowym.", detail.descriptionView.getText().toString());
        // The poster loads asynchronously, hence the wait for a drawable.
        waitUntil("the poster", () -> detail.thumbnailView.getDrawable() != null);
    }

    @Test
    public void showEpisodesListsTheSeriesEpisodes() throws Exception {
        EpisodesActivity episodes = openEpisodes();
        assertEquals("Night Shift", episodes.toolbar.getTitle().toString());
        // 501 is the first series, Night Shift, which episodesScreen opens.
        assertEquals("501", server.lastForm("episodes").get("series_id"));
        assertEquals(6, episodes.episodesGrid.getAdapter().getCount());
        // Position 3 is a season-2 episode not yet downloaded, so its button still offers the
        // download.
        View row = row(episodes.episodesGrid, 3);
        assertEquals("new staff", ((TextView) row.findViewById(R.id.country_name)).getText().toString());
        assertEquals("Sezon: 2", ((TextView) row.findViewById(R.id.season)).getText().toString());
        assertEquals("POBIERZ", ((Button) row.findViewById(R.id.downloadBtn)).getText().toString());
    }

    @Test
    public void playButtonPlaysTheFirstEpisodeAndARowItsOwn() throws Exception {
        SerialDetail detail = openDetail(0);
        // Play fetches the episode list itself and starts SeriesPlayer with the first episode,
        // 7001.
        detail.playButton.performClick();
        waitForRequest("episodes");
        // The player starts only after the episodes answer arrives, so the test waits for a
        // started activity before following it.
        waitUntil("the player", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        follow(SeriesPlayer.class);
        waitForRequest("GET /media/vod/7001.mp4");
        assertEquals("7001", server.lastForm("vodPlayer").get("episode_id"));

        detail.showEpisodesView.performClick();
        EpisodesActivity episodes = follow(EpisodesActivity.class);
        waitUntil("the episodes", () -> episodes.episodesGrid.getAdapter() != null);
        // Tapping a row's background plays that row's own episode, 7005 at position 4.
        row(episodes.episodesGrid, 4).findViewById(R.id.myBackground).performClick();
        follow(SeriesPlayer.class);
        waitForRequest("GET /media/vod/7005.mp4");
        assertEquals("7005", server.lastForm("vodPlayer").get("episode_id"));
    }

    @Test
    public void downloadingEpisodesKeepsThemEncryptedInTheStore() throws Exception {
        EpisodesActivity episodes = openEpisodes();
        View shownBefore = row(episodes.episodesGrid, 1).findViewById(R.id.downloadBtn);
        // download returns the EpisodesActivity reloaded after the success dialog. Its row 1 holds
        // episode 7002.
        EpisodesActivity reloaded = download(episodes, 1);
        File encrypted = file("Vidapp_E_7002.mp4");
        assertTrue(encrypted.exists());
        // Only the E-prefixed file remains. Its bytes differ from the served ones, and the plain
        // file written during the download is gone.
        assertFalse(Arrays.equals(served("7002"), Files.readAllBytes(encrypted.toPath())));
        assertFalse(file("Vidapp_7002.mp4").exists());
        assertEquals("OGLADAJ OFFLINE", ((Button) row(reloaded.episodesGrid, 1).findViewById(R.id.downloadBtn)).getText().toString());

        // the button shown before the reload still offers the download: refused
        server.clearRequests();
        // The view bound before the download still shows the download label, yet the tap is
        // refused with a toast and sends no request.
        shownBefore.performClick();
        assertEquals("Ten film został już pobrany", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().isEmpty());

        download(reloaded, 2);
        // SerialStore keeps entries in download order. Each entry carries the series name and the
        // series poster URL.
        List<EpisodeItem> stored = new SerialStore().load(reloaded);
        assertEquals(2, stored.size());
        assertEquals("7002", stored.get(0).getEpisodeId());
        assertEquals("7003", stored.get(1).getEpisodeId());
        assertEquals("Night Shift", stored.get(1).getName());
        assertTrue(stored.get(1).getImage().endsWith("/img/series/501.png"));
    }

    @Test
    public void downloadedEpisodePlaysOfflineFromTheRowAndTheOfflineMenu() throws Exception {
        EpisodesActivity reloaded = download(openEpisodes(), 2);
        byte[] served = served("7003");

        // Tapping the button of a downloaded row opens OfflinePlayer and leaves a Vidapp_D_ file
        // equal to the served bytes.
        row(reloaded.episodesGrid, 2).findViewById(R.id.downloadBtn).performClick();
        follow(OfflinePlayer.class);
        assertTrue(Arrays.equals(served, Files.readAllBytes(file("Vidapp_D_7003.mp4").toPath())));

        reloaded.navigationView.getMenu().performIdentifierAction(R.id.offline, 0);
        follow(OfflineMenu.class).serialButton.performClick();
        DownloadSerials offline = follow(DownloadSerials.class);
        View tile = row(offline.gridView, 0);
        assertEquals("Night Shift", ((TextView) tile.findViewById(R.id.serialname)).getText().toString());
        assertEquals("code blue", ((TextView) tile.findViewById(R.id.country_name)).getText().toString());
        // The decrypted copy is deleted before the tile is tapped. The player's mediaPath then
        // names the D file, and its bytes match again, so opening from the offline list writes the
        // copy anew.
        file("Vidapp_D_7003.mp4").delete();
        tile.findViewById(R.id.myBackground).performClick();
        OfflinePlayer player = follow(OfflinePlayer.class);
        assertEquals(file("Vidapp_D_7003.mp4").getPath(), player.mediaPath);
        assertTrue(Arrays.equals(served, Files.readAllBytes(file("Vidapp_D_7003.mp4").toPath())));
    }

    @Test
    public void backFromTheOfflineListAnEpisodeRowStillPlaysIt() throws Exception {
        // The controller is kept so the test can stop EpisodesActivity while the offline screens
        // cover it, then restart and resume it. After that, a row tap must still start
        // SeriesPlayer for 7005.
        ActivityController<EpisodesActivity> episodes = episodesScreen();
        episodes.get().navigationView.getMenu().performIdentifierAction(R.id.offline, 0);
        episodes.pause().stop();
        follow(OfflineMenu.class).serialButton.performClick();
        follow(DownloadSerials.class);
        episodes.restart().resume(); // Back, Back
        row(episodes.get().episodesGrid, 4).findViewById(R.id.myBackground).performClick();
        follow(SeriesPlayer.class);
        waitForRequest("GET /media/vod/7005.mp4");
    }

    @Test
    public void aLongPressMarksARowAndARecycledRowWithoutPhotoShowsTheLogo() throws Exception {
        SerialTV tv = seriesScreen();
        View row = row(tv.seriesGrid, 0);
        // performLongClick returns true when a listener consumed the press. No activity is started
        // by it.
        assertTrue(row.findViewById(R.id.myBackground).performLongClick());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        ImageView photo = row.findViewById(R.id.country_photo);
        waitUntil("the picture", () -> photo.getDrawable() != null);
        // Clearing the second series' photo and rebinding row 1 into row 0's recycled view must
        // reset the picture to the placeholder at 0.6 alpha, not keep the loaded one.
        GlobalVariables.itemList.get(1).setPhoto(null);
        tv.adapter.getView(1, row, tv.seriesGrid);
        assertEquals(0.6f, photo.getAlpha(), 0);
        assertEquals(R.mipmap.internetowatvlogo, shadowOf(photo.getDrawable()).getCreatedFromResId());

        // With the storage permission granted, a long press on an episode row is consumed as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(tv.seriesGrid, 0).findViewById(R.id.myBackground).performClick();
        follow(SerialDetail.class).showEpisodesView.performClick();
        EpisodesActivity episodes = follow(EpisodesActivity.class);
        waitUntil("the episodes", () -> episodes.episodesGrid.getAdapter() != null);
        assertTrue(row(episodes.episodesGrid, 0).findViewById(R.id.myBackground).performLongClick());
    }

    @Test
    public void cancellingADownloadReleasesItsWakeLock() throws Exception {
        EpisodesActivity episodes = openEpisodes();
        row(episodes.episodesGrid, 3).findViewById(R.id.downloadBtn).performClick();
        stepUntil("the download", () -> episodes.progressDialog != null && episodes.progressDialog.isShowing());
        // Cancelling from the progress dialog must release the wake lock the download holds.
        // getLatestWakeLock returns the most recently created lock.
        episodes.progressDialog.findViewById(R.id.cancel_btn).performClick();
        waitUntil("the wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aDownloadGoesOnWhileTheScreenIsStoppedAndIsEncryptedOffTheMainThread() throws Exception {
        ActivityController<EpisodesActivity> episodes = episodesScreen();
        SecretKey key = GlobalVariables.secretKey;
        Thread[] encryptedOn = new Thread[1];
        // The wrapping key records the thread that calls getEncoded, a call made when a Cipher is
        // initialised with the key.
        GlobalVariables.secretKey = new SecretKeySpec(key.getEncoded(), "AES") {
            @Override
            public byte[] getEncoded() {
                encryptedOn[0] = Thread.currentThread();
                return super.getEncoded();
            }
        };
        row(episodes.get().episodesGrid, 3).findViewById(R.id.downloadBtn).performClick();
        // The test waits for the plain file to appear, then stops the screen as the Home key
        // would. The download must still finish and leave the encrypted file.
        stepUntil("the file being written", () -> file("Vidapp_7004.mp4").exists());
        episodes.pause().stop(); // Home
        waitUntil("the end of the download", () -> !EpisodesActivity.isDownloading);
        assertTrue(file("Vidapp_E_7004.mp4").exists());
        // The key was read on a thread other than the main one.
        assertNotEquals(Looper.getMainLooper().getThread(), encryptedOn[0]);
    }

    // ------------------------------------------------------------------ steps through the screens

    /** Logged in, LiveTV as Login leaves it, then the drawer's series item. */
    private SerialTV seriesScreen() throws Exception {
        loggedIn();
        LiveTV live = launch(LiveTV.class);
        // the permission request LiveTV starts, answered by the system
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        live.navigationView.getMenu().performIdentifierAction(R.id.nav_second_fragment, 0);
        SerialTV tv = follow(SerialTV.class);
        waitForRequest("series&page=1");
        // All three page-1 series must be in the adapter before any row is tapped.
        waitUntil("the series", () -> tv.seriesGrid.getAdapter() != null && tv.seriesGrid.getAdapter().getCount() == 3);
        return tv;
    }

    private SerialDetail openDetail(int position) throws Exception {
        SerialTV tv = seriesScreen();
        row(tv.seriesGrid, position).findViewById(R.id.myBackground).performClick();
        return follow(SerialDetail.class);
    }

    private EpisodesActivity openEpisodes() throws Exception {
        return episodesScreen().get();
    }

    private ActivityController<EpisodesActivity> episodesScreen() throws Exception {
        // The storage permission is granted before the screens open, because the download and
        // offline tests write to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openDetail(0).showEpisodesView.performClick();
        // followed returns the controller, so callers can drive EpisodesActivity's lifecycle.
        ActivityController<EpisodesActivity> episodes = followed(EpisodesActivity.class);
        waitUntil("the episodes", () -> episodes.get().episodesGrid.getAdapter() != null);
        return episodes;
    }

    /** Clicks the row's download button, waits for the success dialog, confirms it, follows the reload. */
    private EpisodesActivity download(EpisodesActivity episodes, int position) {
        row(episodes.episodesGrid, position).findViewById(R.id.downloadBtn).performClick();
        waitUntil("the success dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing();
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Twój film został pobrany pomyślnie.",
                ((TextView) dialog.findViewById(R.id.errortext)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        // OK on the dialog restarts EpisodesActivity, and the test waits for that start before
        // following it.
        waitUntil("the reload", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        EpisodesActivity reloaded = follow(EpisodesActivity.class);
        waitUntil("the episodes again", () -> reloaded.episodesGrid.getAdapter() != null);
        return reloaded;
    }

    private static View row(GridView grid, int position) {
        // Passing no convertView builds a fresh row every time, whatever the grid has laid out.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static List<String> titles(GridView grid) {
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.add(((TextView) row(grid, i).findViewById(R.id.country_name)).getText().toString());
        }
        return out;
    }

    private static File file(String name) {
        // Every downloaded file lives in the Vidapp folder of external storage.
        return new File(Environment.getExternalStorageDirectory(), "Vidapp/" + name);
    }
}
