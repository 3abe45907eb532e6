package app.online.mobile.hejo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.stub.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app's screens under Robolectric against the stub server on the address of LoginAPI,
 * each test from the state a fresh process has.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshProcessState() {
        GlobalVariables.sessionToken = "";
        GlobalVariables.language = "";
        GlobalVariables.quality = "720p";
        GlobalVariables.categoryId = "0";
        GlobalVariables.filmId = "0";
        GlobalVariables.seriesId = "0";
        GlobalVariables.episodeId = "0";
        GlobalVariables.currentUser = null;
        GlobalVariables.channelId = "0";
        GlobalVariables.isOnline = true;
        GlobalVariables.loggedOut = false;
        GlobalVariables.secretKey = null;
        GlobalVariables.ivSpec = null;
        GlobalVariables.receiverList = new ArrayList<>();
        GlobalVariables.pendingReceivers = null;
        GlobalVariables.films = null;
        GlobalVariables.serials = null;
        GlobalVariables.itemList = null;
        GlobalVariables.isOfflineList = false;
        server.clearRequests();
    }

    /** A session as the Login screen leaves it, with a key the stub handed out. */
    protected static void loggedIn() throws Exception {
        GlobalVariables.sessionToken = server.login("demo", "demo123");
        GlobalVariables.currentUser = "demo";
    }

    /** Lets the main looper, background tasks and the stub run until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * As waitUntil, but runs the main looper's tasks one at a time, so that nothing the app posts
     * after the condition holds (such as a finished download's onPostExecute) has run yet.
     */
    protected static void stepUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (main.isIdle()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else {
                main.runOneTask();
            }
        }
    }

    /** Waits until the stub has seen a request whose line contains the text. */
    protected static void waitForRequest(String text) {
        waitUntil("a request with " + text,
                () -> server.requests().stream().anyMatch(r -> r.contains(text)));
    }

    /** The bytes the stub serves for a film or episode id, as a download receives them. */
    protected static byte[] served(String id) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/media/vod/" + id + ".mp4").openStream()) {
            return in.readAllBytes();
        }
    }

    /** Starts an activity the way the launcher or another screen does, through its whole start-up. */
    protected static <A extends Activity> A launch(Class<A> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Follows the next activity that the app started: checks its class and starts it. */
    protected static <A extends Activity> A follow(Class<A> screen) {
        return followed(screen).get();
    }

    /** As follow, keeping the controller that moves the screen through its life cycle (Back to it). */
    protected static <A extends Activity> ActivityController<A> followed(Class<A> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + screen.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }
}
