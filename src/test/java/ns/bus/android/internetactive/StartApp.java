/*
 * Starts the launcher activity against the sample feeds and prints, rather than asserts, what the
 * main screen shows once the startup progress bar is gone. That covers the toast count and last
 * toast, the title, the selected day tab, the last dialog message, the update message and the text
 * fields of each laid-out card. With no assertions, it fails only if something throws along the
 * way.
 */
package ns.bus.android.internetactive;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import feedserver.FeedServer;
import ns.bus.android.internetactive.activity.ShowScheduleActivityScrollToolbar;

/**
 * The host's part of a start: runs the launcher activity under Robolectric with the feed server
 * serving the sample feeds, and prints what the main screen shows.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server must be up before the activity is built so that the startup download reaches
        // it. The finally block stops it even when a print throws.
        FeedServer feeds = AppTestSupport.startFeeds(AppTestSupport.SAMPLE_FEEDS);
        try {
            ShowScheduleActivityScrollToolbar activity = Robolectric.buildActivity(ShowScheduleActivityScrollToolbar.class).setup().get();
            View progress = activity.findViewById(R.id.update_progress);
            AppTestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
            System.out.println("Toasts: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            TabLayout tabs = activity.findViewById(R.id.tabs);
            System.out.println("Day tab: " + tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
            System.out.println("Dialog: " + AppTestSupport.latestDialogMessage());
            System.out.println("Update: " + ((TextView) activity.findViewById(R.id.update_msg)).getText());
            RecyclerView cards = activity.findViewById(R.id.recycler_view);
            // getChildCount counts only the cards currently laid out, not every item in the
            // adapter.
            for (int i = 0; i < cards.getChildCount(); i++) {
                View card = cards.getChildAt(i);
                System.out.println("---- card " + (i + 1));
                for (int id : new int[] { R.id.txt_nameDirectionA, R.id.txt_nameDirectionB, R.id.txt_scheduleA,
                        R.id.txt_scheduleB, R.id.txt_legend }) {
                    TextView view = card.findViewById(id);
                    // Hidden or empty fields are skipped, so each card prints only the text it
                    // actually shows.
                    if (view.getVisibility() == View.VISIBLE && view.getText().length() > 0) {
                        System.out.println(view.getText());
                    }
                }
            }
        } finally {
            feeds.stop();
        }
    }
}
