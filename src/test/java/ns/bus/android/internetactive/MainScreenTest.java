/*
 * Runs the schedule screen end to end on Robolectric with the sample feeds served. It covers the
 * first start, adding, expanding, swiping and reordering cards, the day tabs, single-line mode,
 * reduced-bus marks, language, the info and contact menus, and the choices kept across restarts
 * and version migration. Each case starts through startMainScreen, which waits until the daily
 * schedule check has finished, then acts through views and menu items and idles the main looper
 * before reading cards. Cards are read by adapter position, and the saved selection by the
 * adapter's JSON list of line ids.
 */
package ns.bus.android.internetactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import ns.bus.android.internetactive.activity.ShowScheduleActivityScrollToolbar;
import ns.bus.android.internetactive.adapter.MyRecyclerViewAdapter;

/** Jobs 1-10: the main screen from its own start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class MainScreenTest extends AppTestSupport {
    /**
     * The controller is kept so choicesAreKeptAcrossRestarts can pause, stop and destroy the first
     * activity.
     */
    private ActivityController<ShowScheduleActivityScrollToolbar> mController;
    private ShowScheduleActivityScrollToolbar mActivity;

    private void start() throws InterruptedException {
        mController = startMainScreen();
        mActivity = mController.get();
    }

    private MyRecyclerViewAdapter adapter() {
        return (MyRecyclerViewAdapter) recycler().getAdapter();
    }

    private RecyclerView recycler() {
        return mActivity.findViewById(R.id.recycler_view);
    }

    private View card(int position) {
        // Idling first lays out any pending adapter change. findViewHolderForAdapterPosition
        // returns null for a card that is not laid out, which the tall screen in @Config prevents.
        idle();
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private String cardText(int position, int id) {
        return ((TextView) card(position).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        Toolbar toolbar = mActivity.findViewById(R.id.scroll_toolbar);
        MenuItem item = toolbar.getMenu().findItem(id);
        // The handler is called directly with the toolbar's own item, not through a click on the
        // menu.
        mActivity.onOptionsItemSelected(item);
        idle();
    }

    private void addLine(String lineNum) {
        mActivity.findViewById(R.id.fab).performClick();
        idle();
        // The line dialog is registered under its prompt text as its fragment tag.
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(mActivity.getString(R.string.add_line_spinner_prompt));
        ListView list = dialog.getDialog().findViewById(R.id.list);
        // A list that was never laid out has no child views to click, so populateItems creates
        // them first.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(indexOfLine(list, lineNum));
        idle();
    }

    /**
     * The list is searched by line number rather than by position; an unknown number fails the
     * test.
     */
    private static int indexOfLine(ListView list, String lineNum) {
        for (int i = 0; i < list.getCount(); i++) {
            if (lineNum.equals(((ns.bus.android.internetactive.model.BusLines) list.getItemAtPosition(i)).getLine_Num())) {
                return i;
            }
        }
        throw new AssertionError("no line " + lineNum);
    }

    @Test
    public void firstStartCreatesTheDatabaseShowsTheTourAndDownloadsTheSchedule() throws Exception {
        start();
        assertTrue(ShadowToast.showedToast(mActivity.getString(R.string.db_creating)));
        assertTrue(ShadowToast.showedToast(mActivity.getString(R.string.db_created)));
        // On a fresh install the selection holds only the four tour cards.
        assertEquals("[101,102,103,104]", adapter().getBusLinesJson().toString());
        // Card 0's legend begins with the first tour text and may continue after it.
        assertEquals(mActivity.getString(R.string.tour1), cardText(0, R.id.txt_legend).substring(0, mActivity.getString(R.string.tour1).length()));
        assertEquals(mActivity.getString(R.string.tour2), cardText(1, R.id.txt_nameDirectionA));
        int day = Calendar.getInstance(TimeZone.getTimeZone("Europe/Belgrade")).get(Calendar.DAY_OF_WEEK);
        // Sunday selects tab 2, Saturday tab 1 and any other day tab 0, all taken in the Belgrade
        // time zone.
        int tab = day == Calendar.SUNDAY ? 2 : day == Calendar.SATURDAY ? 1 : 0;
        assertEquals(tab, ((TabLayout) mActivity.findViewById(R.id.tabs)).getSelectedTabPosition());
        // The new-feature dialog is the last dialog shown on first start.
        assertEquals(mActivity.getString(R.string.new_feature_description),
                latestDialogMessage());
        assertEquals(mActivity.getString(R.string.update_success), text(R.id.update_msg));
        // card 102 shows line 17's direction B departures of the coming hours
        assertTrue(cardText(1, R.id.txt_scheduleB).matches("(?s)\\d\\d : \\d\\d.*"));
    }

    @Test
    public void addLineListsEveryLineAndAddsItsCard() throws Exception {
        start();
        mActivity.findViewById(R.id.fab).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(mActivity.getString(R.string.add_line_spinner_prompt));
        // The list has six entries, one for each row of the shipped bus_lines table.
        assertEquals(6, ((ListView) dialog.getDialog().findViewById(R.id.list)).getCount());
        dialog.dismiss();
        // A one-element array lets the anonymous observer write the insert position back.
        int[] inserted = { -1 };
        adapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
            }
        });
        addLine("2");
        assertEquals(5, adapter().getItemCount());
        // The new card is appended after the four tour cards at positions 0 to 3.
        assertEquals(4, inserted[0]);
        assertEquals("2 Detelinara-Futoška-Sajam-Železnička stanica", cardText(4, R.id.txt_nameDirectionA));
        // The direction B name lists direction A's stops in reverse order.
        assertEquals("2 Železnička stanica-Sajam-Futoška-Detelinara", cardText(4, R.id.txt_nameDirectionB));
        assertTrue(cardText(4, R.id.txt_scheduleA).matches("(?s)\\d\\d : \\d\\d.*"));
        assertTrue(cardText(4, R.id.txt_scheduleB).matches("(?s)\\d\\d : \\d\\d.*"));
    }

    @Test
    public void dayTabsSwitchTheMinutesOfEveryCard() throws Exception {
        start();
        TabLayout tabs = mActivity.findViewById(R.id.tabs);
        tabs.getTabAt(0).select();
        // Selecting a tab redraws every card, so card 1 is read again after each selection.
        String weekday = cardText(1, R.id.txt_scheduleB);
        tabs.getTabAt(1).select();
        String saturday = cardText(1, R.id.txt_scheduleB);
        tabs.getTabAt(2).select();
        String sunday = cardText(1, R.id.txt_scheduleB);
        // the sample feed runs two buses an hour on weekdays, one on weekends
        assertTrue(weekday.split("\n")[0].matches("\\d\\d : \\d\\d \\d\\d "));
        // On weekdays the first hour line holds two minutes, on Saturday one.
        assertTrue(saturday.split("\n")[0].matches("\\d\\d : \\d\\d "));
        assertNotEquals(saturday, sunday);
    }

    @Test
    public void tappingACardExpandsItToTheWholeDayAndBack() throws Exception {
        start();
        card(1).performClick();
        // Expanded, the direction B text has six lines, collapsed it has four, and the icon swaps
        // between the collapse and expand drawables.
        assertEquals(6, cardText(1, R.id.txt_scheduleB).split("\n").length);
        ImageView expand = card(1).findViewById(R.id.expand);
        assertEquals(R.drawable.collapse, shadowOf(expand.getDrawable()).getCreatedFromResId());
        card(1).performClick();
        assertEquals(4, cardText(1, R.id.txt_scheduleB).split("\n").length);
        assertEquals(R.drawable.expand, shadowOf(expand.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void swipingRemovesACardUndoPutsItBackAndDraggingReorders() throws Exception {
        start();
        // The callback is taken by reflection from the activity's ItemTouchHelper, so onSwiped and
        // onMove can be called without simulating touch gestures.
        Field helperField = ShowScheduleActivityScrollToolbar.class.getDeclaredField("mItemTouchHelper");
        helperField.setAccessible(true);
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(helperField.get(mActivity));
        // Binding card 1 first makes its view holder exist for onSwiped.
        card(1);
        callback.onSwiped(recycler().findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        idle();
        // The swiped card 102 leaves the saved list at once.
        assertEquals("[101,103,104]", adapter().getBusLinesJson().toString());
        TextView undo = mActivity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(mActivity.getString(R.string.undo_action), undo.getText().toString());
        // Undo puts 102 back at its old position 1.
        undo.performClick();
        assertEquals("[101,102,103,104]", adapter().getBusLinesJson().toString());
        card(0);
        // Moving position 0 to 2 shifts 102 and 103 up by one, so [101,102,103,104] becomes
        // [102,103,101,104].
        callback.onMove(recycler(), recycler().findViewHolderForAdapterPosition(0), recycler().findViewHolderForAdapterPosition(2));
        assertEquals("[102,103,101,104]", adapter().getBusLinesJson().toString());
    }

    @Test
    public void singleLineModeShowsOneCardTitledWithItsLineAndAnAddedLineReplacesIt() throws Exception {
        start();
        // Single-line mode leaves one card, and the bar's title is that line's number and
        // direction A name.
        menu(R.id.menu_action_num_lines);
        assertEquals(1, adapter().getItemCount());
        assertEquals("7 Novo naselje-Futoška-Centar-Bulevar oslobođenja-Liman", mActivity.getSupportActionBar().getTitle());
        addLine("69");
        assertEquals(1, adapter().getItemCount());
        assertEquals("69 Železnička stanica-Centar-Štrand", mActivity.getSupportActionBar().getTitle());
        // The card's name also carries the direction A label between the number and the stops.
        assertEquals("69 " + mActivity.getString(R.string.dirA) + " Železnička stanica-Centar-Štrand", cardText(0, R.id.txt_nameDirectionA));
        // a line added with no position is the one shown
        adapter().addBusLine(BusStopsDataSource.getBuslineById(17));
        assertEquals(1, adapter().getItemCount());
        assertTrue(cardText(0, R.id.txt_nameDirectionA).startsWith("7 "));
        menu(R.id.menu_action_num_lines);
        // Leaving single-line mode shows six cards: the four tour cards and the two lines added
        // while it was on.
        assertEquals(6, adapter().getItemCount());
        assertEquals(mActivity.getString(R.string.app_name), mActivity.getSupportActionBar().getTitle());
    }

    @Test
    public void reducedBusesColourCAndZDeparturesWithALegendOrShowThemPlain() throws Exception {
        start();
        ((TabLayout) mActivity.findViewById(R.id.tabs)).getTabAt(0).select();
        addLine("7");
        card(4).performClick();
        // Once expanded, the card's legend explains both colours of the marked departures.
        String legend = cardText(4, R.id.txt_legend);
        assertTrue(legend.contains(mActivity.getString(R.string.legend_low_bus_red)));
        assertTrue(legend.contains(mActivity.getString(R.string.legend_low_bus_green)));
        // The departure text has no C or Z letters whether or not the marks are on, so the marks
        // are shown by colour only.
        assertFalse(cardText(4, R.id.txt_scheduleA).matches("(?s).*[CZ].*"));
        menu(R.id.menu_action_low_buses);
        card(4).performClick();
        assertEquals(View.GONE, card(4).findViewById(R.id.txt_legend).getVisibility());
        assertFalse(cardText(4, R.id.txt_scheduleA).matches("(?s).*[CZ].*"));
        // The choice is stored under LOW_BUSES_DISPLAY.
        assertFalse(prefs().getBoolean("LOW_BUSES_DISPLAY", true));
    }

    @Test
    public void languageSwitchesEveryTextBetweenEnglishAndSerbian() throws Exception {
        start();
        // One menu item toggles the language; selecting it a second time returns to English.
        menu(R.id.menu_action_language);
        TabLayout tabs = mActivity.findViewById(R.id.tabs);
        assertEquals("Radni dan", tabs.getTabAt(0).getText().toString());
        assertEquals("Proveri ažuriranje", text(R.id.update_check_button));
        // The tour card's legend follows the language along with the tabs and buttons.
        assertTrue(cardText(0, R.id.txt_legend).startsWith("Dodirnite dugme +"));
        menu(R.id.menu_action_language);
        assertEquals("Weekday", tabs.getTabAt(0).getText().toString());
        assertTrue(cardText(0, R.id.txt_legend).startsWith("Tap the + button"));
    }

    @Test
    public void infoDialogContactMailsAndPrivacyPolicyLink() throws Exception {
        start();
        menu(R.id.menu_action_info);
        assertEquals(mActivity.getString(R.string.info_schedule), latestDialogMessage());
        menu(R.id.menu_action_contact);
        // The contact item starts a chooser, and the mail intent is the chooser's EXTRA_INTENT;
        // its address is the scheme-specific part of the data URI.
        Intent mail = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app.example", mail.getData().getSchemeSpecificPart());
        // The mail body includes the menu_contact_jgsp text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(mActivity.getString(R.string.menu_contact_jgsp)));
        menu(R.id.menu_action_contact_jgsp);
        mail = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("gspns@gspns.rs", mail.getData().getSchemeSpecificPart());
        menu(R.id.menu_action_privacy_policy);
        // The privacy policy opens as a plain ACTION_VIEW, not through a chooser.
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://policy.example/home", view.getDataString());
    }

    @Test
    public void choicesAreKeptAcrossRestarts() throws Exception {
        start();
        addLine("21");
        menu(R.id.menu_action_low_buses);
        menu(R.id.menu_action_num_lines);
        menu(R.id.menu_action_language);
        // The first activity is taken through its whole end, so its choices are saved before a
        // fresh one is built.
        mController.pause().stop().destroy();
        mActivity = Robolectric.buildActivity(ShowScheduleActivityScrollToolbar.class).setup().get();
        idle();
        assertEquals("[101,102,103,104,21]", adapter().getBusLinesJson().toString());
        // Single-line mode, Serbian and the unchecked reduced-bus item are all restored.
        assertEquals(1, adapter().getItemCount());
        assertEquals("Radni dan", ((TabLayout) mActivity.findViewById(R.id.tabs)).getTabAt(0).getText().toString());
        Toolbar toolbar = mActivity.findViewById(R.id.scroll_toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.menu_action_low_buses).isChecked());
    }

    @Test
    public void linesSavedBeforeVersion21AreMigratedBehindTheTour() throws Exception {
        // A LAST_VERSION below 21 together with an old-format list makes the start migrate the
        // list.
        prefs().edit().putInt("LAST_VERSION", 20).putString("SELECTED_LINES", "[43,31,82,83,85,86,17]").commit();
        start();
        // The four tour ids go in front, and each old id is replaced in place: 43 becomes 24, 31
        // becomes 11, 82, 83, 85 and 86 become 23, 27, 28 and 29, and 17 stays.
        assertEquals("[101,102,103,104,24,11,23,27,28,29,17]", prefs().getString("SELECTED_LINES", ""));
        // Every migrated entry gets a card, eleven in all.
        assertEquals(11, adapter().getItemCount());
    }
}
