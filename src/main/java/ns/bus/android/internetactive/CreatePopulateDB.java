package ns.bus.android.internetactive;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates the tables and fills in the bus lines, stops and routes that the app ships with.
 * The column order of each table is the one BusStopsDataSource reads by index.
 */
public class CreatePopulateDB {

    /**
     * Stops as { longitude, latitude } in integer micro-degrees; the _id of each is its index + 1.
     */
    private static final int[][] BUS_STOPS = {
            { 19820500, 45255300 }, // 1 Novo naselje
            { 19830200, 45252100 }, // 2 Futoška
            { 19845200, 45255100 }, // 3 Centar
            { 19840100, 45248900 }, // 4 Bulevar oslobođenja
            { 19842000, 45240200 }, // 5 Liman
            { 19822100, 45264000 }, // 6 Detelinara
            { 19830100, 45264800 }, // 7 Železnička stanica
            { 19825000, 45259000 }, // 8 Sajam
            { 19848000, 45243000 }, // 9 Limanski park
            { 19853000, 45238500 }, // 10 Štrand
            { 19854000, 45252000 }, // 11 Varadinski most
            { 19855500, 45250000 }, // 12 Petrovaradin
            { 19835000, 45238000 }, // 13 Liman IV
    };

    /**
     * Lines as { _id, urban_suburban, line_num, name, legend, id_jgsp_a, id_jgsp_b }. The name lists
     * the stops of direction A joined by "-".
     */
    private static final Object[][] BUS_LINES = {
            { 12, 1, "2", "Detelinara-Futoška-Sajam-Železnička stanica", "", 201, 202 },
            { 14, 1, "4", "Limanski park-Bulevar oslobođenja-Liman IV", "", 401, 402 },
            { 17, 1, "7", "Novo naselje-Futoška-Centar-Bulevar oslobođenja-Liman", "", 701, 702 },
            { 21, 2, "21", "Centar-Petrovaradin", "* polazak do Varadinskog mosta", 2101, 2102 },
            { 25, 1, "5N", "Centar-Bulevar oslobođenja-Liman IV", "Noćna linija", 2501, 2502 },
            { 69, 2, "69", "Železnička stanica-Centar-Štrand", "", 6901, 6902 },
    };

    /**
     * Routes as { id_line, stop _ids in travel order }.
     */
    private static final Object[][] ROUTES = {
            { "12A", new int[] { 6, 2, 8, 7 } },
            { "12B", new int[] { 7, 8, 2, 6 } },
            { "14A", new int[] { 9, 4, 13 } },
            { "14B", new int[] { 13, 4, 9 } },
            { "17A", new int[] { 1, 2, 3, 4, 5 } },
            { "17B", new int[] { 5, 4, 3, 2, 1 } },
            { "21A", new int[] { 3, 11, 12 } },
            { "21B", new int[] { 12, 11, 3 } },
            { "25A", new int[] { 3, 4, 13 } },
            { "25B", new int[] { 13, 4, 3 } },
            { "69A", new int[] { 7, 3, 10 } },
            { "69B", new int[] { 10, 3, 7 } },
    };

    public CreatePopulateDB(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + MySQLiteHelper.TABLE_BUS_STOPS + " (" + MySQLiteHelper.COLUMN_ID
                + " integer primary key autoincrement, " + MySQLiteHelper.COLUMN_LONG + " integer not null, "
                + MySQLiteHelper.COLUMN_LAT + " integer not null);");
        db.execSQL("CREATE TABLE " + MySQLiteHelper.TABLE_BUS_LINES + " (" + MySQLiteHelper.COLUMN_ID
                + " integer primary key autoincrement, " + MySQLiteHelper.COLUMN_URBAN_SUBURBAN + " numeric not null, "
                + MySQLiteHelper.COLUMN_LINE_NUM + " text not null, " + MySQLiteHelper.COLUMN_LINE_NAME + " text not null, "
                + MySQLiteHelper.COLUMN_LINE_LEGEND + " text not null, " + MySQLiteHelper.COLUMN_ID_JGSP_A + " integer not null, "
                + MySQLiteHelper.COLUMN_ID_JGSP_B + " integer not null);");
        db.execSQL("CREATE TABLE " + MySQLiteHelper.TABLE_ROUTES + " (" + MySQLiteHelper.COLUMN_ID_LINE + " text not null, "
                + MySQLiteHelper.COLUMN_ID_BUSSTOP + " integer not null);");
        // onUpgrade keeps the downloaded schedule, so it may be there already.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + MySQLiteHelper.TABLE_SCHEDULE + " (" + MySQLiteHelper.COLUMN_ID_LINE
                + " numeric not null, " + MySQLiteHelper.COLUMN_HOUR + " integer not null, "
                + MySQLiteHelper.COLUMN_WEEK_MINS_A + " text not null, " + MySQLiteHelper.COLUMN_SATURDAY_MIN_A + " text not null, "
                + MySQLiteHelper.COLUMN_SUNDAY_MIN_A + " text not null, " + MySQLiteHelper.COLUMN_WEEK_MINS_B + " text not null, "
                + MySQLiteHelper.COLUMN_SATURDAY_MIN_B + " text not null, " + MySQLiteHelper.COLUMN_SUNDAY_MIN_B + " text not null);");

        for (int i = 0; i < BUS_STOPS.length; i++) {
            db.execSQL("INSERT INTO " + MySQLiteHelper.TABLE_BUS_STOPS + " VALUES(?, ?, ?);",
                    new Object[] { i + 1, BUS_STOPS[i][0], BUS_STOPS[i][1] });
        }
        for (Object[] busLine : BUS_LINES) {
            db.execSQL("INSERT INTO " + MySQLiteHelper.TABLE_BUS_LINES + " VALUES(?, ?, ?, ?, ?, ?, ?);", busLine);
        }
        for (Object[] route : ROUTES) {
            for (int busStopId : (int[]) route[1]) {
                db.execSQL("INSERT INTO " + MySQLiteHelper.TABLE_ROUTES + " VALUES(?, ?);",
                        new Object[] { route[0], busStopId });
            }
        }
    }
}
