package ns.bus.android.internetactive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import feedserver.FeedServer;
import ns.bus.android.internetactive.activity.ShowScheduleActivityScrollToolbar;

/**
 * What the tests and the start share: the feed server behind the proxy setting, a clean slate of
 * the app's static state, and waiting for background work to reach the main thread. A test that
 * extends it starts each case on a clean slate with the sample feeds served.
 */
public abstract class AppTestSupport {
    public static final File SAMPLE_FEEDS = new File("stubs/feeds");
    protected FeedServer mFeeds;

    @Before
    public void setUpApp() throws Exception {
        resetAppState();
        mFeeds = startFeeds(SAMPLE_FEEDS);
    }

    @After
    public void stopFeeds() {
        mFeeds.stop();
    }

    /** Serves another feed folder instead of the sample one. */
    protected void serveFeeds(File folder) throws IOException {
        mFeeds.stop();
        mFeeds = startFeeds(folder);
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("bus_keys", Context.MODE_PRIVATE);
    }

    /** Starts the feed server on a free port and points the JVM's http proxy at it. */
    public static FeedServer startFeeds(File folder) throws IOException {
        FeedServer server = new FeedServer(folder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Static state outlives one Robolectric test while the app's files do not. */
    public static void resetAppState() throws Exception {
        Field dataSource = BusStopsDataSource.class.getDeclaredField("mBusStopsDataSource");
        dataSource.setAccessible(true);
        dataSource.set(null, null);
        Field helper = BusStopsDataSource.class.getDeclaredField("mDBHelper");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((MySQLiteHelper) helper.get(null)).close();
        }
        ShowScheduleActivityScrollToolbar.sIsNoAdsRewardValid = false;
        ShowScheduleActivityScrollToolbar.sIsNoAdsSubscriptionPurchased = false;
        Field language = ShowScheduleActivityScrollToolbar.class.getDeclaredField("mLanguage");
        language.setAccessible(true);
        language.set(null, "");
        BillingClient.clearPurchases();
        System.clearProperty(FirebaseRemoteConfig.PUBLISHED_FILE_PROPERTY);
    }

    /** Runs the main looper until the condition holds; background tasks post their results there. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the main screen and waits until its daily schedule check shows its bar. */
    public static ActivityController<ShowScheduleActivityScrollToolbar> startMainScreen() throws InterruptedException {
        ActivityController<ShowScheduleActivityScrollToolbar> controller =
                Robolectric.buildActivity(ShowScheduleActivityScrollToolbar.class).setup();
        View hide = controller.get().findViewById(R.id.update_hide_button);
        idleUntil(() -> hide.getVisibility() == View.VISIBLE);
        return controller;
    }

    /** The message of the dialog shown last, or null when it is not showing. */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
