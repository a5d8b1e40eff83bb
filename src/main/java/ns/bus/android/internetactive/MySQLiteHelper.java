/*
 * Opens the bus timetable SQLite database and names the tables and columns that BusStopsDataSource
 * queries. SQLiteOpenHelper calls onCreate for a new file, which shows toasts around
 * CreatePopulateDB filling it, and onUpgrade when DATABASE_VERSION exceeds the stored version.
 */
package ns.bus.android.internetactive;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = "MySQLiteHelper";

    private static final String DATABASE_NAME = "bus_timetable_lines.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database file the
     * next time it is opened.
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * Kept so onCreate can show its toasts.
     */
    private Context context;

    // ****** Table Bus Stops **** //
    static final String TABLE_BUS_STOPS = "bus_stops";
    static final String COLUMN_LONG = "longitude";
    static final String COLUMN_LAT = "latitude";

    // ****** Table Bus Lines ****//
    public static final String TABLE_BUS_LINES = "bus_lines";
    public static final String COLUMN_URBAN_SUBURBAN = "urban_suburban";
    public static final String COLUMN_LINE_NUM = "line_num";
    public static final String COLUMN_LINE_NAME = "name";
    public static final String COLUMN_LINE_LEGEND = "legend";
    public static final String COLUMN_ID_JGSP_A = "id_jgsp_a";
    public static final String COLUMN_ID_JGSP_B = "id_jgsp_b";

    // ****** Table Routes **** //
    static final String TABLE_ROUTES = "routes";
    /**
     * getLinesAtBusstop matches this with LIKE _id || '%', so a route's line id starts with the
     * line's row id.
     */
    static final String COLUMN_ID_LINE = "id_line";
    static final String COLUMN_ID_BUSSTOP = "id_busstop";

    // **** Table Timetable
    public static final String TABLE_SCHEDULE = "schedule";
    /**
     * getSchedule orders by (hour + 24 - selected) % 24, so selecting 22 gives hour 22 key 0, 23
     * key 1 and 0 key 2.
     */
    static final String COLUMN_HOUR = "hour";
    static final String COLUMN_WEEK_MINS_A = "a_week_minutes";
    static final String COLUMN_SATURDAY_MIN_A = "a_sat_minutes";
    static final String COLUMN_SUNDAY_MIN_A = "a_sun_minutes";
    static final String COLUMN_WEEK_MINS_B = "b_week_minutes";
    static final String COLUMN_SATURDAY_MIN_B = "b_sat_minutes";
    static final String COLUMN_SUNDAY_MIN_B = "b_sun_minutes";

    /**
     * Shared key name, and routes join to bus_stops through id_busstop = _id.
     */
    static final String COLUMN_ID = "_id";



    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Toast.makeText(context, R.string.db_creating, Toast.LENGTH_LONG).show();
        new CreatePopulateDB(db);
        Toast.makeText(context, R.string.db_created, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(LOG_TAG, "DB Upgrade");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUS_STOPS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUS_LINES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUTES);
        // The three dropped tables are rebuilt by the same path as a first install.
        onCreate(db);
    }

}
