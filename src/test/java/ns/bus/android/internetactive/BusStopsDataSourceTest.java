/*
 * Checks the database layer against the tables CreatePopulateDB fills. It covers the hour window
 * of a schedule, the matching of a downloaded route to stored stops by coordinates, and the order
 * of the lines at a stop. The data source is a static singleton that AppTestSupport clears before
 * every case, so each test starts from the thirteen shipped stops.
 */
package ns.bus.android.internetactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ns.bus.android.internetactive.model.BusSchedule;
import ns.bus.android.internetactive.model.BusStops;
import ns.bus.android.internetactive.network.WebServiceHelper;

/** The database rules the schedule cards and the map rest on. */
@RunWith(RobolectricTestRunner.class)
public class BusStopsDataSourceTest extends AppTestSupport {
    private BusStopsDataSource mDataSource;

    @Before
    public void openDatabase() {
        // The first call also creates and fills the database, which the static getters used below
        // rely on.
        mDataSource = BusStopsDataSource.getBusStopsDataSource(RuntimeEnvironment.getApplication());
    }

    private static List<Long> ids(List<BusStops> stops) {
        List<Long> ids = new ArrayList<>();
        for (BusStops stop : stops) {
            ids.add(stop.getId());
        }
        return ids;
    }

    @Test
    public void theScheduleStartsAtTheChosenHourAndWrapsPastMidnight() {
        // A second helper writes straight into the schedule table; closing it leaves the
        // singleton's own connection to read the rows.
        SQLiteDatabase db = new MySQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int hour : new int[] { 0, 1, 12, 22, 23 }) {
            db.execSQL("INSERT INTO schedule VALUES(17, ?, '10 ', '', '', '', '', '')", new Object[] { hour });
        }
        db.close();
        List<Integer> hours = new ArrayList<>();
        // Three hours from 22: rows 22 and 23 exist, then the window wraps to 0, so rows 1 and 12
        // are left out.
        for (BusSchedule row : BusStopsDataSource.getSchedule(17L, 22, 3)) {
            hours.add(row.getHour());
        }
        assertEquals(Arrays.asList(22, 23, 0), hours);
        assertTrue(BusStopsDataSource.getSchedule(null, 22, 3).isEmpty());
    }

    @Test
    public void aRouteIsMatchedByCoordinatesAndOnlyNewStopsAreInserted() {
        List<BusStops> same = BusStopsDataSource.getBuslineStops("14A");
        List<BusStops> fromWeb = new ArrayList<>();
        for (BusStops stop : same) {
            fromWeb.add(new BusStops(stop.getLongitude(), stop.getLatitude()));
        }
        assertFalse(mDataSource.updateBusRoute("14A", fromWeb));
        // An unchanged route still gives each web stop the id of the stored stop with the same
        // coordinates.
        assertEquals(ids(same), ids(fromWeb));

        // Futoška is line 2's stop already; the other one is new
        List<BusStops> changed = new ArrayList<>(fromWeb);
        // These are stop 2's coordinates, so this stop takes id 2 instead of becoming a new row.
        changed.add(1, new BusStops(19830200, 45252100));
        changed.add(new BusStops(19850000, 45245000));
        assertTrue(mDataSource.updateBusRoute("14A", changed));
        assertEquals(2L, changed.get(1).getId());
        // The shipped stops end at 13, so the one new stop gets id 14 and the table grows to 14
        // rows.
        assertEquals(14L, changed.get(4).getId());
        assertEquals(ids(changed), ids(BusStopsDataSource.getBuslineStops("14A")));
        assertEquals(14, BusStopsDataSource.getAllBusStops().size());
        // An empty list counts as no change.
        assertFalse(mDataSource.updateBusRoute("14A", new ArrayList<>()));
    }

    @Test
    public void theLinesAtAStopAreOrderedByLineNumber() {
        assertEquals(Arrays.asList("12A", "12B", "17A", "17B"), BusStopsDataSource.getLinesAtBusstop(2));
        // "5N" comes before 7, 21 and 69, so the order follows the number in line_num. It is not
        // _id order, where 17 would come first, and not plain text order, where "21" would.
        assertEquals(Arrays.asList("25A", "25B", "17A", "17B", "21A", "21B", "69A", "69B"),
                BusStopsDataSource.getLinesAtBusstop(3));
    }

    @Test
    public void anUnchangedRouteFromTheWebChangesNothing() throws Exception {
        assertFalse(WebServiceHelper.importSingleRoute(201, "12A", mDataSource));
        assertEquals(Arrays.asList(6L, 2L, 8L, 7L), ids(BusStopsDataSource.getBuslineStops("12A")));
        assertEquals(13, BusStopsDataSource.getAllBusStops().size());
    }
}
