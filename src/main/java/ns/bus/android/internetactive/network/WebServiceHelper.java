package ns.bus.android.internetactive.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import ns.bus.android.internetactive.BusStopsDataSource;
import ns.bus.android.internetactive.MySQLiteHelper;
import ns.bus.android.internetactive.model.BusLines;
import ns.bus.android.internetactive.model.BusStops;
import ns.bus.android.internetactive.model.LatestScheduleUpdate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceHelper {
	
	/**
	 * The parse type indicates which of the supported parsing algorithm should the app use
	 * for parsing.
	 * PARSING_JGSP - parses a flat list of departures, one entry per departure.
	 * PARSING_ALTERNATIVE - parses one entry per line that holds, for each day type,
	 * 24 hourly fields for direction A and 24 for direction B.
	 */
	public static final int PARSING_JGSP = 0;
	private static final int PARSING_ALTERNATIVE = 1;
	
    /**
     * The address of the resource that contains a list of all available schedules.
     */
	public static final String SCHEDULE_LIST_JGSP_URL = "http://www.gspns.rs/feeds/red-voznje";
    /**
     * The address of the resource that contains a schedule and additional update info.
     */
	public static final String SCHEDULE_UPDATE_JGSP_URL = "http://www.gspns.rs/feeds/polasci";
    private static final String BUS_ROUTE_UPDATE_URL = "http://www.gspns.co.rs/mreza-get-stajalista-tacke?linija=";
	
	
	private static InputStream getHttpResponse(String url) throws IOException{
	    InputStream inputStream = null;
        URL url_json = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) url_json.openConnection();
        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
        urlConnection.setRequestProperty("Charset", "UTF-8");
        urlConnection.setRequestProperty("Accept", "text/html");
        urlConnection.connect();
        if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
    	/* This is a OK response from the http get request. */
        	inputStream = new BufferedInputStream(urlConnection.getInputStream()); 
        } else {
            urlConnection.disconnect();
        }
        return inputStream;
	}

	/**
	 * <p>Checks if a new version of bus schedule is available. Reads data from a web resource listed
     * in the second parameter.
	 * Supports parsing of data returned in JSON (JavaScript Object Notation).
     * </p>
     *
	 * @param currentScheduleDate is the date of schedule that the user currently has imported in the database
     *          or is displaying the most.
	 * @param scheduleListUrl the address of the resource that lists the available schedules.
	 * @return A {@link LatestScheduleUpdate} that a new update can be obtained from.
	 * @throws IOException if problems occur while handling the HTTP connection.
	 * @throws JSONException if the JSON data that was sent by the server couldn't be parsed.
	 */
	public static LatestScheduleUpdate httpGetScheduleDate(Date currentScheduleDate, String scheduleListUrl) throws IOException, JSONException{
	    LatestScheduleUpdate latestScheduleUpdate = new LatestScheduleUpdate();
		LatestScheduleUpdate nextScheduleUpdate = new LatestScheduleUpdate();
	    
    	InputStream inputStream = null;    	
    	String result = "";

		try{
        	inputStream = getHttpResponse(scheduleListUrl);
        	
        	if(inputStream != null){
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null)
	            {
	                sb.append(line).append("\n");
	            }
	            result = sb.toString();
	            reader.close();
	           
	    		JSONArray jArray;
	    		Date currentTime;
	    	    /* A secondary schedule is the closest one that is not yet in effect.
	    	     * If no newer schedule is already in effect, the secondary one is returned instead,
	    	     * so that the user at least knows a newer schedule is coming.
	    	     */
				try {
					jArray = new JSONArray(result);
                currentTime = Calendar.getInstance(TimeZone.getTimeZone("Europe/Belgrade")).getTime();
                for(int i = 0; i < jArray.length(); i++){
                    Date availableDate = java.sql.Date.valueOf(jArray.getJSONObject(i).getString("datum"));
					/* If an available schedule was published between our current schedule date and today
					and if it is newer than the best schedule found so far, we store it. */
					if( currentScheduleDate.compareTo(availableDate) <= 0 && currentTime.compareTo(availableDate) >= 0
						&& (latestScheduleUpdate.mLatestAvailableScheduleDate == null ||
						latestScheduleUpdate.mLatestAvailableScheduleDate.compareTo(availableDate) < 0) ){
						latestScheduleUpdate.mLatestAvailableScheduleDate = availableDate;
						latestScheduleUpdate.mLatestScheduleUpdateURL = jArray.getJSONObject(i).optString
							("update_url", SCHEDULE_UPDATE_JGSP_URL);
						latestScheduleUpdate.mParsingType = jArray.getJSONObject(i).optInt("parsing_type", PARSING_JGSP);
						if( jArray.getJSONObject(i).has("message_id") )
						    latestScheduleUpdate.mLatestMessageID =
								jArray.getJSONObject(i).optInt("message_id");
					}
                    //if the current schedule is not in effect yet, check if it is the closest one in the future
                    if(currentTime.compareTo(availableDate) < 0 &&
                            (nextScheduleUpdate.mLatestAvailableScheduleDate == null ||
                                    nextScheduleUpdate.mLatestAvailableScheduleDate.compareTo(availableDate) > 0) ){
                        nextScheduleUpdate.mLatestAvailableScheduleDate = availableDate;
                        nextScheduleUpdate.mLatestScheduleUpdateURL = jArray.getJSONObject(i).optString
								("update_url", SCHEDULE_UPDATE_JGSP_URL);
                        nextScheduleUpdate.mParsingType = jArray.getJSONObject(i).optInt("parsing_type", PARSING_JGSP);
                        if (jArray.getJSONObject(i).has("message_id"))
                            nextScheduleUpdate.mLatestMessageID =
									jArray.getJSONObject(i).optInt("message_id");
                    }
	    		}
				} catch (JSONException e) {
					throw e;
				}
        	}
        } catch (IOException e) {
			throw e;
        }
        
        if(latestScheduleUpdate.mLatestAvailableScheduleDate == null)
            return nextScheduleUpdate;
        else
    		return latestScheduleUpdate;
    }
	
	/**
	 * <p>Downloads the latest version of the schedule and imports it into the local database.
     * Reads data from a web resource listed in the second parameter.
	 * Supports parsing of data returned in JSON (JavaScript Object Notation).
     * </p>
     *
     *@param context a reference to the context that will be used to open local database.
     *@param scheduleUpdateUrl the address of a web resource that the current schedule will be
     *  downloaded from.
	 * @param parsingType indicates the format in which the schedule data is stored, which is essential
	 * for parsing. Refer to {@link #PARSING_JGSP} and {@link #PARSING_ALTERNATIVE} values that
	 * are supported by the app.
     * @param dataSourceInstance an instance of the {@link BusStopsDataSource}; the bus lines are read
	 * through the static {@link BusStopsDataSource#getBusLines()}.
	 * @throws IOException if problems occur while handling the HTTP connection.
	 * @throws JSONException or Exception if the JSON data that was sent by the server couldn't be parsed.
	 */
	public static void httpUpdateSchedule(Context context, String scheduleUpdateUrl, int parsingType,
												BusStopsDataSource dataSourceInstance) throws Exception{
        InputStream inputStream = null;
        String result = "";
        
        try {
			inputStream = getHttpResponse(scheduleUpdateUrl);
			
	        if(inputStream != null){
				String[][][] schedule;
				/*bLines is the list of lines from the local database; the schedule is built
				with entries for each of them.*/
				List<BusLines> bLines = BusStopsDataSource.getBusLines();
	        	BufferedReader reader = new BufferedReader(new InputStreamReader
						(inputStream, "UTF-8"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null)
	            {
	                sb.append(line).append("\n");
	            }
	            result = sb.toString();
	            reader.close();
				switch(parsingType){
					case(PARSING_JGSP):
						schedule = parseScheduleJGSP(result, bLines);
						break;
					case (PARSING_ALTERNATIVE):
						schedule = parseScheduleAlternative(result, bLines);
						break;
					default:
						schedule = parseScheduleJGSP(result, bLines);
						break;
				}

				/*The code below imports downloaded schedule into the database for future use.*/
	            MySQLiteHelper dbHelper = new MySQLiteHelper(context);
	            SQLiteDatabase scheduleDB = dbHelper.getWritableDatabase();
				try {
					scheduleDB.execSQL("BEGIN TRANSACTION");
					scheduleDB.execSQL("CREATE TABLE IF NOT EXISTS schedule (id_line numeric not null, " +
							"hour integer not null, a_week_minutes text not null, a_sat_minutes text not null, " +
							"a_sun_minutes text not null, b_week_minutes text not null, b_sat_minutes text not null, " +
							"b_sun_minutes text not null);");
					scheduleDB.execSQL("DELETE FROM schedule;");
					for(int i = 0; i < bLines.size(); i++){
						for(int j = 0; j < 24; j++){
							boolean skipEmptyHours = true;
							for(int k = 0; k < 6; k++){
								if(schedule[i][j][k] != null){
									skipEmptyHours = false;
									break;
								}
							}
							if(skipEmptyHours)
								continue;
							String insertString = "INSERT INTO schedule (id_line, hour, a_week_minutes, b_week_minutes, " +
									"a_sat_minutes, b_sat_minutes, a_sun_minutes, b_sun_minutes) VALUES(" + bLines.get(i).getId() + ", " + j + ", '";
							insertString += (schedule[i][j][0] != null ? schedule[i][j][0].replace("'", "`") : "");
							insertString += "', '" + (schedule[i][j][1] != null ? schedule[i][j][1].replace("'", "`") : "");
							insertString += "', '" + (schedule[i][j][2] != null ? schedule[i][j][2].replace("'", "`") : "");
							insertString += "', '" + (schedule[i][j][3] != null ? schedule[i][j][3].replace("'", "`") : "");
							insertString += "', '" + (schedule[i][j][4] != null ? schedule[i][j][4].replace("'", "`") : "");
							insertString += "', '" + (schedule[i][j][5] != null ? schedule[i][j][5].replace("'", "`") : "");
							insertString += "');";
							scheduleDB.execSQL(insertString);
						}
					}
					scheduleDB.execSQL("COMMIT;");
				}catch(Exception ex){
					scheduleDB.execSQL("ROLLBACK;");
					scheduleDB.close();
					throw ex;
				}
	            scheduleDB.close();
	        } else {
	            throw new IOException("No schedule at " + scheduleUpdateUrl);
	        }
		} catch (IOException e) {
			throw e;
		}
	}//end of the httpUpdateSchedule()


	/**
	 * <p>Updates the imported data about the routes that a bus follows and
	 * the bus stops on those routes. Reads data from a web resource provided by
	 * jgsp (javno gradsko i prigradsko saobracajno preduzeće).
	 * Supports parsing of data returned in JSON (JavaScript Object Notation).
	 * <p/>
	 *
	 * @param idLineAPI - the app id number of the route, as in the app database.
	 * @param line_Num - the jgsp line name corresponding to 'idLineAPI'.
	 * @param dataSource - the BusStopsDataSource object that will be used to gain
	 *                   access to the routes and stations tables.
	 * @return the result of updating the route, or false if the data couldn't be
	 * downloaded or parsed.
	 */
	public static boolean importSingleRoute(int idLineAPI, String line_Num, BusStopsDataSource dataSource)
			throws Exception{
		InputStream inputStream = null;
		String result = "";

		try {
			inputStream = getHttpResponse(BUS_ROUTE_UPDATE_URL+idLineAPI);

			if(null != inputStream){
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				final String jsonAttrSep = Pattern.quote("|");
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line).append("\n");
				}
				result = sb.toString();
				reader.close();

				final List<BusStops> routeStations = new ArrayList<BusStops>();

				JSONArray jArray;
				try {
					jArray = new JSONArray(result);
					BusStops busStop;
					for(int i = 0; i < jArray.length(); i++){
						String[] busStation = jArray.get(i).toString().split(jsonAttrSep);
						try{
							busStop = new BusStops((int)(1000000f * Float.valueOf(busStation[1])),
									(int)(1000000f * Float.valueOf(busStation[2])) );
							routeStations.add(busStop);
						}catch(NumberFormatException ex){
							continue;
						}
					}
				} catch (JSONException e) {
					throw e;
				}

				return dataSource.updateBusRoute(line_Num, routeStations);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}catch (JSONException e1) {
			e1.printStackTrace();
		}
		return false;
	}
	
	private static String[][][] parseScheduleJGSP(String result, List<BusLines> bLines) throws JSONException{
		String lineNumber = "";
		int lineNumberIdentifier = 0;
		String classType = "";
		String[][][] schedule = new String[bLines.size()][24][6];
		
		JSONArray jArray;
		try {
			jArray = new JSONArray(result);
			for(int i = 0; i < jArray.length(); i++){
				if(! jArray.getJSONObject(i).getString("OZ").equals(lineNumber)){
					lineNumber = jArray.getJSONObject(i).getString("OZ");
					lineNumberIdentifier = findPosition(bLines, lineNumber);
					/* This 'if' handles errors in line naming. */
					if(lineNumberIdentifier == bLines.size()){
						lineNumberIdentifier = findPosition(bLines, lineNumber.substring(0, lineNumber.length() - 1));
					}
				}
				classType = jArray.getJSONObject(i).getString("SM");
				String[] splitMinutes = jArray.getJSONObject(i).getString("PO").split(":");
				//switching between date type descriptor
				String tipDan = jArray.getJSONObject(i).getString("KA");
				int tip = getDayDirection(tipDan, classType);
				String specialRide = jArray.getJSONObject(i).getString("TI").toUpperCase();
				if(!"C".equals(specialRide) && !"Z".equals(specialRide)){
					specialRide = "";
				}
				if(lineNumberIdentifier < bLines.size() && tip >= 0 && splitMinutes.length > 1){
					int hour = Integer.parseInt(splitMinutes[0]);
					if(hour < 0 || hour >= 24)
						continue;
					if(schedule[lineNumberIdentifier][hour][tip] == null){
						schedule[lineNumberIdentifier][hour][tip] = 
								specialRide + splitMinutes[1] + jArray.getJSONObject(i).getString("KO") + " ";
					}
					else{
						schedule[lineNumberIdentifier][hour][tip] += 
								specialRide + splitMinutes[1] + jArray.getJSONObject(i).getString("KO") + " ";
					}
				}
			}
		} catch (JSONException e) {
			throw e;
		}
		return schedule;
	}//end of the parseScheduleJGSP()

	private static String[][][] parseScheduleAlternative(String result, List<BusLines> bLines) throws JSONException{
		String lineCode;
		int lineCodeIdentifier;
		String[][][] schedule = new String[bLines.size()][24][6];
		String[] dayDirectionIdentifiers = {"R", "S", "N"};

		JSONArray jArray;
		try {
			jArray = new JSONArray(result);
			for(int i = 0; i < jArray.length(); i++){
				JSONObject currentLine = jArray.getJSONObject(i);
				lineCode = currentLine.getString("line");
				lineCodeIdentifier = findPosition(bLines, lineCode);
				if(lineCodeIdentifier >= bLines.size())
					continue;
				for(int dayDirectionID = 0; dayDirectionID < dayDirectionIdentifiers.length; dayDirectionID++){
					String dayDirection = dayDirectionIdentifiers[dayDirectionID];
					JSONObject currentDayDirection = currentLine.getJSONObject(dayDirection);
					for(int hour = 0; hour < 24; hour++){
						schedule[lineCodeIdentifier][hour][getDayDirection(dayDirection, "A")] = currentDayDirection.getString(hour + "A");
				        schedule[lineCodeIdentifier][hour][getDayDirection(dayDirection, "B")] = currentDayDirection.getString(hour + "B");
					}
				}
			}
		} catch (JSONException e) {
			throw e;
		}
		return schedule;
	}

	/**
	 * 
	 * @param bLines - a List representation of the bus_lines table.
	 * @param targetNumber - bus line number of the schedule.
	 * @return the zero-based position of the bus line in the list, or the list size if it isn't found.
	 */
	private static int findPosition(List<BusLines> bLines, String targetNumber){
		int counter = 0;
		if(targetNumber == null)
			return bLines.size();
		Iterator<BusLines> iterator = bLines.iterator();
		while(iterator.hasNext()){
			BusLines current = iterator.next();
			if(targetNumber.equals(current.getLine_Num())){
				break;
			}
			counter++;
		}
		return counter;
	}
	
	private static int getDayDirection(String typeID, String classID){
		int typeValue = -2;
		if( typeID.equalsIgnoreCase("R") )
			typeValue = 0;
		if( typeID.equalsIgnoreCase("S") )
			typeValue = 2;
		if( typeID.equalsIgnoreCase("N") )
			typeValue = 4;
		if( classID.equalsIgnoreCase("B") )
			typeValue += 1;
		return typeValue;
	}
}
