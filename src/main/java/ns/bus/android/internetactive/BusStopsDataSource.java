package ns.bus.android.internetactive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ns.bus.android.internetactive.model.BusLines;
import ns.bus.android.internetactive.model.BusSchedule;
import ns.bus.android.internetactive.model.BusStops;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Provides the interface between DB and App.
 * All the methods that run SQL requests are store here.
 * 
 * */
public class BusStopsDataSource {
    /**
     * State is static and shared by every caller. getBusStopsDataSource must run before any static
     * query, or mDatabase is still null.
     */
    private static SQLiteDatabase mDatabase;
    private static MySQLiteHelper mDBHelper;
    private static BusStopsDataSource mBusStopsDataSource;
    
    /**
     * The order of each column array fixes the cursor indexes read by the matching cursorTo*
     * method. Reordering an array means changing those indexes too.
     */
    private static final String[] ALL_COLUMNS_BUS_STOPS = { MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_LONG, MySQLiteHelper.COLUMN_LAT };
    private static final String[] ALL_COLUMNS_BUS_LINES = { MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_URBAN_SUBURBAN, MySQLiteHelper.COLUMN_LINE_NUM, MySQLiteHelper.COLUMN_LINE_NAME, MySQLiteHelper.COLUMN_LINE_LEGEND, MySQLiteHelper.COLUMN_ID_JGSP_A, MySQLiteHelper.COLUMN_ID_JGSP_B };
    private static final String[] ALL_COLUMNS_BUS_SCHEDULE = {MySQLiteHelper.COLUMN_ID_LINE, MySQLiteHelper.COLUMN_HOUR, MySQLiteHelper.COLUMN_WEEK_MINS_A, MySQLiteHelper.COLUMN_SATURDAY_MIN_A, MySQLiteHelper.COLUMN_SUNDAY_MIN_A, MySQLiteHelper.COLUMN_WEEK_MINS_B, MySQLiteHelper.COLUMN_SATURDAY_MIN_B, MySQLiteHelper.COLUMN_SUNDAY_MIN_B};

    private BusStopsDataSource(Context context) {
        mDBHelper = new MySQLiteHelper(context);
        mDatabase = mDBHelper.getWritableDatabase();
    }

    /**
     * If mBusStopsDataSource is null a new instance of the class is created.
     * 
     * @param context
     *            The context from when this method is called.
     * @return the object to access the DB.
     */
    public static BusStopsDataSource getBusStopsDataSource(Context context) {
        // Only the first caller's context is passed to the helper. Later contexts are ignored.
        if (mBusStopsDataSource == null)
            mBusStopsDataSource = new BusStopsDataSource(context);
        // Reopens the shared database if it was closed since the instance was created.
        if (!mDatabase.isOpen())
            mDatabase = mDBHelper.getWritableDatabase();
        return mBusStopsDataSource;
    }

    /**
     * Get all the bus stops of a line.
     * 
     * @param lineId
     *            the identification number of the bus line.
     * @return a list with the bus stops ordered as they would be travel by a
     *         bus.
     */
    public static List<BusStops> getBuslineStops(String lineId) {
        List<BusStops> busStops = new ArrayList<BusStops>();
        // Joins routes to bus_stops on id_busstop = _id. Because of LIKE, a lineId containing % or
        // _ acts as a pattern, and ASCII letters match regardless of case.
        String query = "SELECT bus_stops.* FROM " + MySQLiteHelper.TABLE_ROUTES + ", " + MySQLiteHelper.TABLE_BUS_STOPS + " WHERE id_busstop = _id"
                        + " AND id_line LIKE ?";
        Cursor cursor = mDatabase.rawQuery(query, new String[] { lineId });

        // On an empty cursor isAfterLast is already true, so an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            busStops.add(cursorToBusStop(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return busStops;
    }

    /**
     * Select all of this DB main data. This is done to compare a list of stops
     * which selection might be duplicated.
     * 
     * @return a list of dataholders with all the bus stops in the DB.
     */
    public static List<BusStops> getAllBusStops() {
        List<BusStops> busStops = new ArrayList<BusStops>();

        Cursor cursor = mDatabase.query(MySQLiteHelper.TABLE_BUS_STOPS, ALL_COLUMNS_BUS_STOPS, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            busStops.add(cursorToBusStop(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return busStops;
    }

    /**
     * convert a cursor object into a Bus Stop object using the stored
     * integer coordinates.
     * 
     * @param cursor
     *            its instance should coming right out of SQLiteDatabase.
     * @return the BusStops Object.
     */
    private static BusStops cursorToBusStop(Cursor cursor) {
        // Index 1 is longitude and index 2 is latitude, following ALL_COLUMNS_BUS_STOPS. With
        // bus_stops.* the table's own column order must match this.
        BusStops busStop = new BusStops(cursor.getInt(1), cursor.getInt(2));
        busStop.setId(cursor.getLong(0));
        return busStop;
    }

    /**
     * Get all bus lines.
     * 
     * @return an array of dataholders of each bus line from DB main table.
     */
    public static ArrayList<BusLines> getBusLines() {
        ArrayList<BusLines> busLines = new ArrayList<BusLines>();

        // Casting line_num to integer sorts numerically, so "2" comes before "10"; plain text
        // order would put "10" first.
        Cursor cursor = mDatabase.query(MySQLiteHelper.TABLE_BUS_LINES, ALL_COLUMNS_BUS_LINES, null, null, null, null, "CAST (" + MySQLiteHelper.COLUMN_LINE_NUM + " AS INTEGER)");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            busLines.add(cursorToBusLine(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return busLines;
    }

    /**
     * Get from the table all timetables for a line ordered by the N following
     * hours from the one selected.
     * 
     * @param lineId
     *            the ID number of bus line.
     * @param hour
     *            the selected hour from when get the timetables in order of appereance.
     * @param limit the amount of timetables requested.
     * @return a list with an object per hour with the timetable dew specially for an Adapter later on.
     */
    public static List<BusSchedule> getSchedule(Long lineId, int hour, int limit) {
        List<BusSchedule> schedule = new ArrayList<BusSchedule>();

        // Rows are ordered by hour distance from the selected hour, wrapping at midnight. With
        // hour = 22, hours 22, 23, 0, 1 get keys 0, 1, 2, 3, and limit keeps only the first rows.
        // A null lineId yields "= null", which matches no row.
        Cursor cursor = mDatabase.query(MySQLiteHelper.TABLE_SCHEDULE, ALL_COLUMNS_BUS_SCHEDULE, MySQLiteHelper.COLUMN_ID_LINE + " = " + lineId, null, null, null, "(" + MySQLiteHelper.COLUMN_HOUR
                                        + " + " + (24 - hour) + ") % 24", String.valueOf(limit));

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            schedule.add(cursorToBusSchedule(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return schedule;
    }

    /**
     * Get a list of all lines stops at a Bus Stop.
     * 
     * @param busStopId
     *            the ID number of the Bus Stop.
     * @return an ArrayList with all the lines found from DB.
     */
    public static List<String> getLinesAtBusstop(long busStopId) {
        List<String> towardsBus = new ArrayList<String>();
        // A route row matches a line when id_line starts with that line's _id text. Results are
        // ordered numerically by line_num.
        Cursor cursor = mDatabase.query(MySQLiteHelper.TABLE_ROUTES + ", " + MySQLiteHelper.TABLE_BUS_LINES, new String[] { MySQLiteHelper.COLUMN_ID_LINE },
                                        MySQLiteHelper.COLUMN_ID_LINE + " LIKE " + MySQLiteHelper.COLUMN_ID + " || '%' " + " AND " + MySQLiteHelper.COLUMN_ID_BUSSTOP + " = " + busStopId, null, null, null,
                                        "CAST (" + MySQLiteHelper.COLUMN_LINE_NUM + " AS INTEGER)");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            towardsBus.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return towardsBus;
    }

    /**
     * Converts an Cursor object from DB into a Bus Line object.
     * 
     * @param cursor
     *            its instance should coming right out of SQLiteDatabase.
     * @return The BusLine Object.
     */
    private static BusLines cursorToBusLine(Cursor cursor) {
        BusLines busLine = new BusLines();
        busLine.setId(cursor.getLong(0));
        busLine.setUrbanSuburban(cursor.getInt(1));
        busLine.setLine_Num(cursor.getString(2));
        busLine.setName(cursor.getString(3));
        busLine.setLegend(cursor.getString(4));
        busLine.setIdJgspA(cursor.getInt(5));
        busLine.setIdJgspB(cursor.getInt(6));
        return busLine;
    }

    /**
     * From a Cursor after a query into the DB to get the timetable this method
     * will store the results on BusSchedule objects.
     * 
     * @param cursor
     *            right out of the DB query.
     * @return a BusSchedule object with all the data loaded.
     */
    private static BusSchedule cursorToBusSchedule(Cursor cursor) {
        BusSchedule busSchedule = new BusSchedule();
        busSchedule.setLine_id(cursor.getLong(0));
        busSchedule.setHour(cursor.getInt(1));
        busSchedule.setA_week_min(cursor.getString(2));
        busSchedule.setA_sat_min(cursor.getString(3));
        busSchedule.setA_sun_min(cursor.getString(4));
        busSchedule.setB_week_min(cursor.getString(5));
        busSchedule.setB_sat_min(cursor.getString(6));
        busSchedule.setB_sun_min(cursor.getString(7));
        return busSchedule;
    }

    /**
     * Get the BusLines object from the DB main table which ID equals the
     * parameter.
     * 
     * @param id
     *            selects in the DB the ID number of the bus line requested.
     * @return The BusLines object requested.
     */
    public static BusLines getBuslineById(long id) {
        // Ids above CARD_ID are mapped through BusLines.getExampleLineId to the stored row id.
        long realId = (id > BusLines.CARD_ID) ? BusLines.getExampleLineId(id) : id;
        Cursor cursor = mDatabase.query(MySQLiteHelper.TABLE_BUS_LINES, ALL_COLUMNS_BUS_LINES, MySQLiteHelper.COLUMN_ID + " = " + realId, null, null, null, null);
        cursor.moveToFirst();
        // When no row matches, an empty BusLines is returned rather than null.
        BusLines busLine = (!cursor.isAfterLast()) ? cursorToBusLine(cursor) : new BusLines();
        
        // Puts the caller's original id back, so the result carries the id that was asked for.
        if (id > BusLines.CARD_ID)
            busLine.setId(id);
        cursor.close();
        return busLine;
    }

    /**
     * Appoint the line ID (DB index) to a JSON Array and lets this method the 
     * extraction of all the lines IDs objects into an ArrayList.
     * 
     * @param busLinesIds
     *            array of selected lines IDs.
     * @return an ArrayList with all the BusLines objects of the selected lines. 
     */
    public ArrayList<BusLines> getSelectedBusLines(JSONArray busLinesIds) {
        ArrayList<BusLines> selectedBusLineArray = new ArrayList<BusLines>();
        
        // A null array gives an empty list. An entry that cannot be read as a long is logged and
        // skipped, and the loop continues.
        if (busLinesIds != null)
            for (int i = 0; i < busLinesIds.length(); i++) {
                try {
                    selectedBusLineArray.add(getBuslineById(busLinesIds.getLong(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        return selectedBusLineArray;
    }

    /**
     * Updates a bus route from an imported file.
     * Not def: The way stops are loaded into an ArrayList stops should already
     * be correctly ordered.
     * 
     * @param line
     *            name / number of the bus line
     * @param busRoute
     *            an List<BusStops> with the stops this line runs in order.
     * @return set modified route to true if it has been modified within the DB.
     */
    public boolean updateBusRoute(String line, List<BusStops> busRoute) {
        // Returns false and leaves the DB untouched for a null or empty route.
        boolean modifiedRoute = false;
        List<BusStops> fullBusStops = null;
        if (busRoute != null && !busRoute.isEmpty()) {
            ContentValues newBS = new ContentValues();
            List<BusStops> busRoutesStops = getBuslineStops(line);
            // A change in stop count or order marks the route as modified.
            if (!busRoute.equals(busRoutesStops))
                modifiedRoute = true;
            // Matching relies on BusStops.equals through contains and indexOf. Every stop in
            // busRoute receives a DB id here, which replaceBusRoute needs.
            for (BusStops busStop : busRoute) {
                if (busRoutesStops.contains(busStop)) {
                    busStop.setId(busRoutesStops.get(busRoutesStops.indexOf(busStop)).getId());
                } else {
                    // The full stop list is loaded at most once, and only when some stop is
                    // missing from the current route.
                    if (fullBusStops == null)
                        fullBusStops = getAllBusStops();
                    if (fullBusStops.contains(busStop)) {
                        busStop.setId(fullBusStops.get(fullBusStops.indexOf(busStop)).getId());
                    } else {
                        // The same ContentValues is reused across stops, so it is cleared to drop
                        // the previous stop's values.
                        newBS.clear();
                        newBS.put(MySQLiteHelper.COLUMN_LONG, Integer.valueOf(busStop.getLongitude()));
                        newBS.put(MySQLiteHelper.COLUMN_LAT, Integer.valueOf(busStop.getLatitude()));
                        if (!mDatabase.isOpen())
                            mDatabase = mDBHelper.getWritableDatabase();
                        busStop.setId(mDatabase.insert(MySQLiteHelper.TABLE_BUS_STOPS, null, newBS));
                    }
                    modifiedRoute = true;
                }
            }
            if (modifiedRoute)
                replaceBusRoute(line, busRoute);
        }
        return modifiedRoute;
    }

    /**
     * Deletes the previous values saved for the route filtered by the line name
     * saves the parameter values as this route of stops instead.
     * 
     * @param line
     *            bus line name, it might differ from the ID used within the DB
     *            as lines that their name does not belong just to the number.
     * @param busRoute
     *            a List<BusStops> with the stops this line runs in order to be
     *            saved from now on under this name.
     */
    private void replaceBusRoute(String line, List<BusStops> busRoute) {
        // deletes the previous route of this line
        mDatabase.delete(MySQLiteHelper.TABLE_ROUTES, MySQLiteHelper.COLUMN_ID_LINE + "=?", new String[] { line });
        for (BusStops busStop : busRoute) {
            // VALUES(?,?) assumes routes has exactly two columns, id_line then id_busstop. Rows
            // are inserted in list order.
            mDatabase.execSQL("INSERT INTO " + MySQLiteHelper.TABLE_ROUTES + " VALUES(?,?);", new Object[] { line, busStop.getId() });
        }
    }

}
