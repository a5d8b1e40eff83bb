/*
 * Drives the schedule update path under Robolectric: the launcher activity's automatic check at
 * start, its update and check buttons, WebServiceHelper's download and date-listing calls, and bus
 * lines that arrive through remote config. Tests write feed files into a temporary folder. Some
 * point the feed server at that folder. Then they either start the activity or call
 * WebServiceHelper directly, waiting with idleUntil while background work runs. State is shared
 * through the app's preferences, the schedule data source and a system property that names the
 * remote config file. The tests treat the appearance of "update_check" in the preferences as the
 * sign that a check finished.
 */
package ns.bus.android.internetactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import ns.bus.android.internetactive.activity.ShowScheduleActivityScrollToolbar;
import ns.bus.android.internetactive.model.BusSchedule;
import ns.bus.android.internetactive.model.LatestScheduleUpdate;
import ns.bus.android.internetactive.network.WebServiceHelper;

/** Jobs 1, 11 and 12: schedule downloads, the update check and new bus lines from remote config. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleUpdateTest extends AppTestSupport {
    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards, so feeds and config
     * files written by one test are not seen by the next.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    /**
     * Set by startUpdatedOn or startMainScreen; text and clickUpdateAndWait read views from it, so
     * one of those must run first.
     */
    private ShowScheduleActivityScrollToolbar mActivity;

    /** A start after an earlier successful one, so the daily check runs. */
    private void startUpdatedOn(String scheduleDate) {
        // commit writes synchronously, so both values are stored before setup runs the activity's
        // creation. The "updated" value is the date the check compares with the listed schedules:
        // an older one leads to a prompt in the first test, a newer one to none in the second.
        prefs().edit().putInt("LAST_VERSION", 36).putString("updated", scheduleDate).commit();
        // setup takes the activity through create, start and resume, so the automatic check is
        // already under way when this returns.
        mActivity = Robolectric.buildActivity(ShowScheduleActivityScrollToolbar.class).setup().get();
    }

    private String text(int id) {
        // The id must name a TextView, or the cast throws ClassCastException.
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void clickUpdateAndWait() throws InterruptedException {
        mActivity.findViewById(R.id.update_button).performClick();
        View hide = mActivity.findViewById(R.id.update_hide_button);
        // performClick runs the listener on the main thread. The wait then lets the background
        // download run until the hide button shows, which these tests take as the end of the
        // update.
        idleUntil(() -> hide.getVisibility() == View.VISIBLE);
    }

    private File feed(String path, String content) throws Exception {
        // Host-and-path names such as the feed paths below become nested folders under the temp
        // root.
        File file = new File(mTemp.getRoot(), path);
        file.getParentFile().mkdirs();
        // Files.write replaces any earlier content, so a second call on the same path overwrites
        // that feed.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void updateSchedule(String url) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Runs the download on the test thread with JGSP parsing, so a JSONException reaches the
        // caller directly instead of being handled by an activity.
        WebServiceHelper.httpUpdateSchedule(context, url, WebServiceHelper.PARSING_JGSP, BusStopsDataSource.getBusStopsDataSource(context));
    }

    private void publish(String config) throws Exception {
        // System properties are JVM-wide, so the last published file stays in effect for later
        // tests unless something clears the property; calling publish again rewrites the same
        // file.
        System.setProperty(FirebaseRemoteConfig.PUBLISHED_FILE_PROPERTY, feed("remote-config.json", config).getPath());
    }

    @Test
    public void dailyCheckFindsANewerScheduleAndUpdateDownloadsItInItsParsingType() throws Exception {
        // The stored date is older than the schedule listed by the sample feeds, so the automatic
        // check should offer an update.
        startUpdatedOn("2026-11-01");
        View updateButton = mActivity.findViewById(R.id.update_button);
        idleUntil(() -> updateButton.getVisibility() == View.VISIBLE);
        assertEquals(String.format(mActivity.getString(R.string.update_schedule), "1.Dec 2026"), text(R.id.update_msg));
        clickUpdateAndWait();
        assertEquals(mActivity.getString(R.string.update_success), text(R.id.update_msg));
        // the list's entry names the alternative format: its minutes are m and m + 40
        BusSchedule first = BusStopsDataSource.getSchedule(17L, 5, 1).get(0);
        // The minute field is space-separated with a trailing space, so trim keeps split from
        // yielding an empty last item; for example "10 50 " gives 10 and 50, a gap of 40.
        String[] minutes = first.getA_week_min().trim().split(" ");
        assertEquals(40, Integer.parseInt(minutes[1]) - Integer.parseInt(minutes[0]));
    }

    @Test
    public void checkButtonWithNoNewerScheduleShowsNoPrompt() throws Exception {
        startUpdatedOn("2026-12-02");
        // First let the automatic check at start finish. Removing the marker then makes the next
        // wait see only the check started by the button.
        idleUntil(() -> prefs().contains("update_check"));
        prefs().edit().remove("update_check").commit();
        mActivity.findViewById(R.id.update_check_button).performClick();
        idleUntil(() -> prefs().contains("update_check"));
        assertEquals(View.GONE, mActivity.findViewById(R.id.update_button).getVisibility());
        // An empty message means the check set no prompt text at all.
        assertEquals("", text(R.id.update_msg));
    }

    @Test
    public void offlineTheUpdateSaysThereIsNoInternet() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the start takes the no-internet branch, and the message gets the
        // no_internet suffix instead of update_app.
        shadowOf(cm).setActiveNetworkInfo(null);
        mActivity = startMainScreen().get();
        assertEquals(mActivity.getString(R.string.update_fail) + " - " + mActivity.getString(R.string.no_internet), text(R.id.update_msg));
    }

    @Test
    public void withTheServerDownTheFirstStartShowsTheFailureAndKeepsWorking() throws Exception {
        // Stopping the server makes the startup download fail, which gives the update_app suffix.
        mFeeds.stop();
        mActivity = startMainScreen().get();
        assertEquals(mActivity.getString(R.string.update_fail) + " - " + mActivity.getString(R.string.update_app), text(R.id.update_msg));
        mActivity.findViewById(R.id.update_hide_button).performClick();
        // The hide button collapses the whole update control group, not just the message.
        assertEquals(View.GONE, mActivity.findViewById(R.id.update_ctrls).getVisibility());
    }

    @Test
    public void jgspParsingFallsBackToTheLineNumberSkipsBadHoursAndKeepsCAndZ() throws Exception {
        // From here the download reads the files written into the temp folder.
        serveFeeds(mTemp.getRoot());
        feed("www.gspns.rs/feeds/polasci", "["
                + "{\"OZ\":\"7A\",\"SM\":\"A\",\"PO\":\"06:10\",\"KA\":\"R\",\"TI\":\"c\",\"KO\":\"*\"},"
                + "{\"OZ\":\"7A\",\"SM\":\"A\",\"PO\":\"06:20\",\"KA\":\"R\",\"TI\":\"Z\",\"KO\":\"\"},"
                + "{\"OZ\":\"7A\",\"SM\":\"A\",\"PO\":\"06:30\",\"KA\":\"R\",\"TI\":\"X\",\"KO\":\"\"},"
                + "{\"OZ\":\"7\",\"SM\":\"B\",\"PO\":\"06:40\",\"KA\":\"N\",\"TI\":\"\",\"KO\":\"\"},"
                + "{\"OZ\":\"7\",\"SM\":\"B\",\"PO\":\"24:05\",\"KA\":\"R\",\"TI\":\"\",\"KO\":\"\"},"
                + "{\"OZ\":\"7\",\"SM\":\"B\",\"PO\":\"0700\",\"KA\":\"R\",\"TI\":\"\",\"KO\":\"\"},"
                + "{\"OZ\":\"7\",\"SM\":\"B\",\"PO\":\"08:00\",\"KA\":\"X\",\"TI\":\"\",\"KO\":\"\"},"
                + "{\"OZ\":\"99\",\"SM\":\"A\",\"PO\":\"09:00\",\"KA\":\"R\",\"TI\":\"\",\"KO\":\"\"}]");
        updateSchedule(WebServiceHelper.SCHEDULE_UPDATE_JGSP_URL);
        List<BusSchedule> schedule = BusStopsDataSource.getSchedule(17L, 0, 24);
        assertEquals(1, schedule.size());
        assertEquals(6, schedule.get(0).getHour());
        assertEquals("C10* Z20 30 ", schedule.get(0).getA_week_min());
        assertEquals("40 ", schedule.get(0).getB_sun_min());
        assertEquals("", schedule.get(0).getB_week_min());
        assertTrue(BusStopsDataSource.getSchedule(12L, 0, 24).isEmpty());
    }

    @Test
    public void aMalformedScheduleFailsAndKeepsTheOldOne() throws Exception {
        serveFeeds(mTemp.getRoot());
        feed("www.gspns.rs/feeds/good", "[{\"OZ\":\"2\",\"SM\":\"A\",\"PO\":\"06:10\",\"KA\":\"R\",\"TI\":\"\",\"KO\":\"\"}]");
        // An entry with no PO field is what makes the parse throw.
        feed("www.gspns.rs/feeds/bad", "[{\"OZ\":\"2\",\"SM\":\"A\"}]");
        updateSchedule("http://www.gspns.rs/feeds/good");
        try {
            updateSchedule("http://www.gspns.rs/feeds/bad");
            fail("a departure without time was read");
        } catch (JSONException expected) {
        }
        assertEquals("10 ", BusStopsDataSource.getSchedule(12L, 0, 24).get(0).getA_week_min());
    }

    @Test
    public void scheduleDateTakesTheNewestPublishedOneElseTheNextComing() throws Exception {
        serveFeeds(mTemp.getRoot());
        feed("www.gspns.rs/feeds/red-voznje", "[{\"datum\":\"2026-10-01\",\"update_url\":\"http://old\"},"
                + "{\"datum\":\"2026-12-01\",\"update_url\":\"http://new\",\"parsing_type\":1,\"message_id\":5},"
                + "{\"datum\":\"2026-11-15\"},{\"datum\":\"2100-01-01\",\"update_url\":\"http://later\"},"
                + "{\"datum\":\"2099-01-01\"}]");
        // Against the stored date, the newest listed entry that is already due wins over the older
        // entries and the far-future ones. Its update_url, parsing_type and message_id come with
        // it.
        LatestScheduleUpdate published = WebServiceHelper.httpGetScheduleDate(java.sql.Date.valueOf("2026-11-01"), WebServiceHelper.SCHEDULE_LIST_JGSP_URL);
        assertEquals(java.sql.Date.valueOf("2026-12-01"), published.mLatestAvailableScheduleDate);
        assertEquals("http://new", published.mLatestScheduleUpdateURL);
        assertEquals(1, published.mParsingType);
        assertEquals(5, published.mLatestMessageID);
        // When no due entry is newer than the stored date, the earliest of the future entries is
        // taken. Because that entry has no update_url, the default JGSP update URL fills in.
        LatestScheduleUpdate coming = WebServiceHelper.httpGetScheduleDate(java.sql.Date.valueOf("2026-12-02"), WebServiceHelper.SCHEDULE_LIST_JGSP_URL);
        assertEquals(java.sql.Date.valueOf("2099-01-01"), coming.mLatestAvailableScheduleDate);
        assertEquals(WebServiceHelper.SCHEDULE_UPDATE_JGSP_URL, coming.mLatestScheduleUpdateURL);
        // A feed that is not served gives a result with a null date rather than an exception.
        assertNull(WebServiceHelper.httpGetScheduleDate(java.sql.Date.valueOf("2026-12-02"), "http://www.gspns.rs/feeds/none").mLatestAvailableScheduleDate);
    }

    @Test
    public void aListedDateThatCannotBeReadFailsTheCheckQuietly() throws Exception {
        serveFeeds(mTemp.getRoot());
        // The only listed date is not in year-month-day form, so it cannot be read.
        feed("www.gspns.rs/feeds/red-voznje", "[{\"datum\":\"1.12.2026\"}]");
        startUpdatedOn("2026-11-01");
        // The check task runs directly on the stored date. The test waits on the task's status
        // rather than on the marker, because a failed check never writes "update_check".
        AsyncTask<Date, Void, String> check = mActivity.new TaskCheckForNewLineNewSchedule().execute(java.sql.Date.valueOf("2026-11-01"));
        idleUntil(() -> check.getStatus() == AsyncTask.Status.FINISHED);
        // No marker and no button: the failure left no trace on screen.
        assertFalse(prefs().contains("update_check"));
        assertEquals(View.GONE, mActivity.findViewById(R.id.update_button).getVisibility());
    }

    /**
     * A JSON string whose content is itself JSON, hence the double escaping. Remote config carries
     * bus_lines_json as a string holding two lines, ids 30 and 17.
     */
    private static final String TWO_LINES = "\"[{\\\"id\\\":30,\\\"urban_sub\\\":1,\\\"line_num\\\":\\\"3\\\",\\\"name\\\":\\\"Centar-Liman\\\","
            + "\\\"legend\\\":\\\"\\\",\\\"id_jgsp_a\\\":301,\\\"id_jgsp_b\\\":302},{\\\"id\\\":17,\\\"urban_sub\\\":1,"
            + "\\\"line_num\\\":\\\"7\\\",\\\"name\\\":\\\"Novo naselje-Liman\\\",\\\"legend\\\":\\\"\\\",\\\"id_jgsp_a\\\":701,\\\"id_jgsp_b\\\":702}]\"";

    @Test
    public void newBusLinesFromRemoteConfigRewriteTheLinesAndPromptUntilTheNextUpdate() throws Exception {
        publish("{\"bus_lines_version\":2,\"bus_lines_json\":" + TWO_LINES + "}");
        startUpdatedOn("2026-12-02");
        View updateButton = mActivity.findViewById(R.id.update_button);
        idleUntil(() -> updateButton.getVisibility() == View.VISIBLE);
        // Only the first 20 characters of the resource text are compared, so the rest of the
        // message may differ from the raw resource.
        assertTrue(text(R.id.update_msg).startsWith(mActivity.getString(R.string.update_buslines).substring(0, 20)));
        // The two published lines replace the six that the next test finds before any change.
        assertEquals(2, BusStopsDataSource.getBusLines().size());
        assertEquals(2, prefs().getLong("CURRENT_BUSLINES_VER", 0));
        assertTrue(prefs().getBoolean("NEW_BUSLINES_VERSION_SCHEDULE_UPDATE", false));
        clickUpdateAndWait();
        // The default true makes this fail if the key were simply removed; it passes only when the
        // key is stored as false.
        assertFalse(prefs().getBoolean("NEW_BUSLINES_VERSION_SCHEDULE_UPDATE", true));
    }

    @Test
    public void anEqualVersionChangesNothingAndMalformedLinesAreRolledBack() throws Exception {
        // The stored version equals the published one, so nothing should be rewritten.
        prefs().edit().putLong("CURRENT_BUSLINES_VER", 2).commit();
        publish("{\"bus_lines_version\":2,\"bus_lines_json\":" + TWO_LINES + "}");
        startUpdatedOn("2026-12-02");
        idleUntil(() -> prefs().contains("update_check"));
        assertEquals(6, BusStopsDataSource.getBusLines().size());
        // One array entry lacks most fields, and the other value is not JSON at all. Both are
        // published as version 3, and after each check the six lines and stored version 2 must
        // remain, so a bad set is never half-applied.
        for (String malformed : new String[] { "\"[{\\\"id\\\":30}]\"", "\"not json\"" }) {
            prefs().edit().remove("update_check").commit();
            publish("{\"bus_lines_version\":3,\"bus_lines_json\":" + malformed + "}");
            mActivity.findViewById(R.id.update_check_button).performClick();
            idleUntil(() -> prefs().contains("update_check"));
            assertEquals(6, BusStopsDataSource.getBusLines().size());
            assertEquals(2, prefs().getLong("CURRENT_BUSLINES_VER", 0));
        }
    }
}
