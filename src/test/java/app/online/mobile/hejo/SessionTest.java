/*
 * Covers the session kept in GlobalVariables. It logs in through Login against the test server,
 * checks refused logins and logs out from the drawer of each screen. It also checks how the
 * quality picked in Settings changes the playlist MainActivity requests. openFirstChannel links a
 * logged-in LiveTV to the tvPlayer request the session authorises.
 */
package app.online.mobile.hejo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends AppTestBase {

    @Test
    public void logInOpensLiveTvWithAKeyTheStubAcceptsForAChannel() {
        Login login = launch(Login.class);
        login.usernameField.setText("demo");
        login.passwordField.setText("demo123");
        login.loginButton.performClick();
        // Login finishes itself once the server accepts, so isFinishing marks the end of the
        // exchange.
        waitUntil("login to finish", login::isFinishing);

        assertEquals("demo", GlobalVariables.currentUser);
        assertFalse(GlobalVariables.sessionToken.isEmpty());
        LiveTV live = follow(LiveTV.class);
        String id = openFirstChannel(live);
        assertEquals(GlobalVariables.sessionToken, server.lastForm("tvPlayer").get("login_key"));
        waitForRequest("GET /media/live/" + id + ".m3u8");
    }

    @Test
    public void refusedLoginShowsAMessageAndStays() {
        Login login = launch(Login.class);
        // A wrong password and an empty one; the empty password is still sent, as the form check
        // shows.
        String[][] refused = {{"demo", "wrong"}, {"demo", ""}};
        for (String[] fields : refused) {
            // Toasts and the request log are reset each round, so the checks see only this
            // attempt.
            ShadowToast.reset();
            server.clearRequests();
            login.usernameField.setText(fields[0]);
            login.passwordField.setText(fields[1]);
            login.loginButton.performClick();
            waitUntil("the refusal message", () -> ShadowToast.getTextOfLatestToast() != null);

            assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
            assertEquals(fields[1], server.lastForm("login").get("password"));
            assertFalse(login.isFinishing());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals("", GlobalVariables.sessionToken);
        }
    }

    @Test
    public void logOutFromEveryDrawerScreenEndsTheSession() throws Exception {
        // Each screen with what it waits for before the log-out; the lists loaded by VideoOnDemand
        // and SerialTV are the selection that VODDetail, SerialDetail and EpisodesActivity read.
        BooleanSupplier started = () -> true;
        // Order matters. VideoOnDemand and SerialTV run before their detail screens and leave
        // films and itemList in GlobalVariables, and filmId and seriesId are taken from those
        // lists for the later launches.
        Object[][] screens = {
                {LiveTV.class, (BooleanSupplier) () -> GlobalVariables.pendingReceivers != null},
                {VideoOnDemand.class, (BooleanSupplier) () -> filled(GlobalVariables.films)},
                {VODDetail.class, started},
                {SerialTV.class, (BooleanSupplier) () -> filled(GlobalVariables.itemList)},
                {SerialDetail.class, started},
                {EpisodesActivity.class, started}};
        for (Object[] entry : screens) {
            Class<? extends Activity> screen = ((Class<?>) entry[0]).asSubclass(Activity.class);
            // The session is set up again each round because every log-out clears it.
            loggedIn();
            if (GlobalVariables.films != null) {
                GlobalVariables.filmId = GlobalVariables.films.get(0).getId();
            }
            if (GlobalVariables.itemList != null) {
                GlobalVariables.seriesId = GlobalVariables.itemList.get(0).getSeriesId();
            }
            Activity shown = launch(screen);
            waitUntil(screen.getSimpleName() + " to load", (BooleanSupplier) entry[1]);
            // This drawer item must finish the screen, start Login, set loggedOut and clear both
            // the token and the user.
            drawer(shown).getMenu().performIdentifierAction(R.id.nav_sixth_fragment, 0);

            assertTrue(screen.getSimpleName(), shown.isFinishing());
            follow(Login.class);
            assertTrue(GlobalVariables.loggedOut);
            assertEquals(screen.getSimpleName(), "", GlobalVariables.sessionToken);
            assertNull(GlobalVariables.currentUser);
        }
    }

    @Test
    public void settingsQualityPicksThePlaylistMainActivityAsksFor() throws Exception {
        loggedIn();
        LiveTV live = launch(LiveTV.class);
        // Each quality button pairs with a playlist suffix: 480 and 360 add _480 or _360, while
        // 720 uses the plain .m3u8.
        int[] buttons = {R.id.q480, R.id.q360, R.id.q720};
        String[] suffixes = {"_480.m3u8", "_360.m3u8", ".m3u8"};
        for (int i = 0; i < buttons.length; i++) {
            drawer(live).getMenu().performIdentifierAction(R.id.nav_settings, 0);
            Settings settings = follow(Settings.class);
            settings.findViewById(buttons[i]).performClick();
            // Settings is finished directly, so LiveTV opens the next channel.
            settings.finish();

            String id = openFirstChannel(live);
            waitForRequest("GET /media/live/" + id + suffixes[i]);
            // Clearing the log keeps the next round from matching this round's playlist request.
            server.clearRequests();
        }
    }

    private static boolean filled(List<?> list) {
        return list != null && !list.isEmpty();
    }

    private static NavigationView drawer(Activity screen) {
        return screen.findViewById(R.id.nvView);
    }

    /** Waits for LiveTV's grid, taps its first tile, starts MainActivity and returns the channel id. */
    private static String openFirstChannel(LiveTV live) {
        GridView grid = live.catChannels;
        waitUntil("the channel grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // performItemClick calls the grid's item listener with a freshly built view, so no
        // laid-out child is needed.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        follow(MainActivity.class);
        String id = GlobalVariables.channelId;
        // Waiting for the tvPlayer post lets callers read its form from lastForm.
        waitForRequest("POST /api?app=hejo&tvPlayer");
        return id;
    }
}
