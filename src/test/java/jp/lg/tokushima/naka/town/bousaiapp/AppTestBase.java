/*
 * Base class for Robolectric tests. Before each test it starts a TownServer, points G's three
 * server URLs at it, and resets process state. After each test it stops the server. waitFor drives
 * the main looper so that asynchronous answers delivered there can arrive.
 */
package jp.lg.tokushima.naka.town.bousaiapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ne.gallenor.lib.db.Database;
import townserver.TownServer;

/**
 * Base of the Robolectric tests: a fresh stand-in server (stubs/server) for each test, with the app's
 * server settings pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected TownServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed in, and the port actually bound is read back through port() to build
        // the URLs.
        server = TownServer.start(0, Paths.get("stubs/server/data"));
        String base = "http://127.0.0.1:" + server.port() + "/";
        G.serverURL = base;
        // The static and map URLs share the same base, so one server answers all three.
        G.serverStaticURL = base + "static/";
        G.mapServerURL = base + "map/";
    }

    /**
     * A new process as Android starts it: no database handle open yet, and the merged manifest's
     * FirebaseInitProvider created (the host's part).
     */
    @Before
    public void startProcess() {
        newProcess();
    }

    public static void newProcess() {
        // Drops any database handle left behind by an earlier test or launch.
        Database.instance = null;
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.lg.tokushima.naka.town.bousaiapp.firebaseinitprovider");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most), so Volley answers arrive. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10000);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is tested before idling, so one that is already true returns at once. Each
        // round runs queued main-thread work, then sleeps 10 ms so background threads can
        // progress. fail throws, which ends the loop.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
