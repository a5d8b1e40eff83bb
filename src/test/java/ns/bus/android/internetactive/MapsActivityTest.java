/*
 * Opens the map screen from the schedule screen and checks what it draws on the GoogleMap taken
 * from the map fragment. It covers a line's stop markers with badges of the other lines at those
 * stops, the camera bounds, the line spinner, and the ten closest stops around a long press or a
 * location fix. It also covers location permission and GPS handling, the offline status, and the
 * language switch. Each case starts the main screen first, so the database exists. It then opens
 * MapsActivity from a started or a built intent and waits until the map callback has run. Markers
 * are told apart by tag: a direction such as "17A", "69%" for a line chosen in the spinner, or
 * empty for the default line.
 */
package ns.bus.android.internetactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ns.bus.android.internetactive.activity.MapsActivity;
import ns.bus.android.internetactive.activity.ShowScheduleActivityScrollToolbar;

/** Jobs 14-19: the map screen, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class MapsActivityTest extends AppTestSupport {
    private ShowScheduleActivityScrollToolbar mMain;
    private MapsActivity mMaps;
    private GoogleMap mMap;

    @Before
    public void openMainScreen() throws Exception {
        // Waiting for the daily schedule check makes sure the database is open and filled before
        // the map reads it.
        mMain = startMainScreen().get();
    }

    private void openMap(Intent intent) throws InterruptedException {
        mMaps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) mMaps.getSupportFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(map -> mMap = map);
        // The map is delivered through getMapAsync on the main looper, so the looper is idled
        // until the callback has stored it.
        idleUntil(() -> mMap != null);
    }

    private void openGpsMap() throws InterruptedException {
        Toolbar toolbar = mMain.findViewById(R.id.scroll_toolbar);
        MenuItem gps = toolbar.getMenu().findItem(R.id.menu_action_gps);
        mMain.onOptionsItemSelected(gps);
        // The GPS menu item starts MapsActivity, and that started intent is used to build the map
        // screen.
        openMap(shadowOf(mMain).getNextStartedActivity());
    }

    private List<String> tags() {
        List<String> tags = new ArrayList<>();
        for (Marker marker : mMap.getMarkers()) {
            tags.add((String) marker.getTag());
        }
        return tags;
    }

    private static void assertAt(double lat, double lng, LatLng position) {
        // A tolerance of 1e-5 degrees covers coordinates stored as micro-degrees, where one unit
        // is 1e-6.
        assertEquals(lat, position.latitude, 1e-5);
        assertEquals(lng, position.longitude, 1e-5);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void aDirectionNameOpensTheMapWithItsStopsOtherLinesBadgesAndAFreshRoute() throws Exception {
        RecyclerView cards = mMain.findViewById(R.id.recycler_view);
        idle();
        // Tapping the direction A name on card 1 starts the map for 17A.
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_nameDirectionA).performClick();
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals("17A", intent.getStringExtra(MapsActivity.LINE_DIR));
        openMap(intent);
        // line 7 direction A: Novo naselje first, Liman last; line 2 stops at Futoška too
        assertEquals("17A", mMap.getMarkers().get(0).getTag());
        // Stop 1, Novo naselje, is stored as 45255300 and 19820500, which read as 45.2553 and
        // 19.8205.
        assertAt(45.2553, 19.8205, mMap.getMarkers().get(0).getPosition());
        assertTrue(tags().contains("12A"));
        LatLngBounds bounds = mMap.getCameraBounds();
        // The bounds span route 17A's stops 1 to 5. The lowest latitude is Liman's 45.2402 and the
        // lowest longitude Novo naselje's 19.8205. The highest latitude is Novo naselje's 45.2553
        // and the highest longitude Centar's 19.8452.
        assertAt(45.2402, 19.8205, bounds.southwest);
        assertAt(45.2553, 19.8452, bounds.northeast);
        // the sample route of direction B has a new stop
        String updated = mMaps.getString(R.string.line_updates, "7");
        idleUntil(() -> updated.equals(ShadowToast.getTextOfLatestToast()));
        // 17B grows from its 5 shipped stops to 6, and the new stop raises the total from 13 to
        // 14.
        assertEquals(6, BusStopsDataSource.getBuslineStops("17B").size());
        assertEquals(14, BusStopsDataSource.getAllBusStops().size());
        // The refresh leaves 17A as the first marker.
        assertEquals("17A", mMap.getMarkers().get(0).getTag());
    }

    @Test
    public void theSpinnerShowsBothDirectionsOfTheChosenLineAndABadgeTapAddsItsLine() throws Exception {
        // line 4's routes on the web are unchanged, so no late refresh redraws it
        openMap(new Intent(mMain, MapsActivity.class).putExtra(MapsActivity.MAP_LINE, 14L).putExtra(MapsActivity.LINE_DIR, "14A"));
        Spinner spinner = mMaps.findViewById(R.id.spinner);
        // Position 5 is the sixth line of the shipped table, whose _id is 69.
        spinner.setSelection(5);
        idle();
        assertEquals(69L, spinner.getSelectedItemId());
        // A line chosen in the spinner is drawn in both directions, tagged with % in place of the
        // direction letter.
        assertEquals("69%", mMap.getMarkers().get(0).getTag());
        // 69 runs Železnička stanica - Centar - Štrand both ways: three stops
        assertEquals(3, stopsShown("69%").size());
        int before = mMap.getMarkers().size();
        Marker lineTwo = mMap.getMarkers().get(tags().indexOf("12A"));
        assertTrue(mMap.performMarkerClick(lineTwo));
        // Tapping a badge appends that line's markers after the existing ones instead of replacing
        // them.
        assertTrue(mMap.getMarkers().size() > before);
        assertEquals("12A", mMap.getMarkers().get(before).getTag());
    }

    @Test
    public void aLongPressShowsTheTenClosestStopsNearestFirstWithDefaultBadges() throws Exception {
        grantLocation();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openGpsMap();
        assertTrue(mMap.getMarkers().isEmpty());
        // The pressed point has the coordinates of stop 13, Liman IV, so the nearest stop is at
        // distance 0.
        mMap.performLongClick(new LatLng(45.2380, 19.8350));
        List<LatLng> shown = stopsShown(null);
        // Ten of the thirteen stops are shown.
        assertEquals(10, shown.size());
        assertAt(45.2380, 19.8350, shown.get(0));
        float[] previous = new float[1];
        for (LatLng position : shown) {
            float[] distance = new float[1];
            Location.distanceBetween(45.2380, 19.8350, position.latitude, position.longitude, distance);
            // The distances from the pressed point never decrease in drawing order; the check
            // starts from 0.
            assertTrue(distance[0] >= previous[0]);
            previous = distance;
        }
        // no line: the default line and end badges, other lines' badges between them
        List<Marker> own = new ArrayList<>();
        for (Marker marker : mMap.getMarkers()) {
            if ("".equals(marker.getTag())) {
                own.add(marker);
            }
        }
        // The first default marker's icon is 24 pixels wide and the second one's is 12.
        assertEquals(24, own.get(0).getIcon().getBitmap().getWidth());
        assertEquals(12, own.get(1).getIcon().getBitmap().getWidth());
        assertTrue(tags().contains("14A"));
    }

    /** The stops with markers, in the order they were first drawn. */
    private List<LatLng> stopsShown(String tag) {
        List<LatLng> shown = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Marker marker : mMap.getMarkers()) {
            // A stop and its badges can share one position; the "lat,lng" key counts each position
            // once.
            String key = marker.getPosition().latitude + "," + marker.getPosition().longitude;
            if ((tag == null || tag.equals(marker.getTag())) && !seen.contains(key)) {
                seen.add(key);
                shown.add(marker.getPosition());
            }
        }
        return shown;
    }

    @Test
    public void gpsModeAsksForTheLocationAndOneFixShowsTheClosestStops() throws Exception {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openGpsMap();
        // Without a granted permission, the GPS screen first asks for coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(mMaps).getLastRequestedPermission().requestedPermissions[0]);
        grantLocation();
        // The grant is delivered by calling the activity's result handler directly.
        mMaps.onRequestPermissionsResult(100, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(mMap.isMyLocationEnabled());
        // While it waits for a fix, the status shows loc_search.
        assertEquals(mMaps.getString(R.string.loc_search), ((TextView) mMaps.findViewById(R.id.txt_status)).getText().toString());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.2551);
        fix.setLongitude(19.8452);
        // The fix lies on Centar, stop 3, which must come first among the ten stops.
        shadowOf(locationManager()).simulateLocation(fix);
        idle();
        assertEquals(10, stopsShown(null).size());
        assertAt(45.2551, 19.8452, stopsShown(null).get(0));
        // Getting a fix clears the status text.
        assertEquals("", ((TextView) mMaps.findViewById(R.id.txt_status)).getText().toString());
    }

    @Test
    public void gpsModeClosesWhenLocationIsRefusedAndAsksWhenGpsIsOff() throws Exception {
        openGpsMap();
        mMaps.onRequestPermissionsResult(100, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                new int[] { PackageManager.PERMISSION_DENIED });
        // A refused permission closes the map screen.
        assertTrue(mMaps.isFinishing());
        grantLocation();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openGpsMap();
        // With the permission granted but GPS off, the msg_gps dialog is shown.
        assertEquals(mMaps.getString(R.string.msg_gps), latestDialogMessage());
    }

    @Test
    public void offlineTheStatusSaysSoAndInfoAndLanguageButtonsWork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        openMap(new Intent(mMain, MapsActivity.class).putExtra(MapsActivity.MAP_LINE, 17L));
        TextView status = mMaps.findViewById(R.id.txt_status);
        assertEquals(mMaps.getString(R.string.msg_internet_connection), status.getText().toString());
        // The info handler is called with a null View.
        mMaps.onInfoClicked(null);
        assertEquals(mMaps.getString(R.string.info_map), latestDialogMessage());
        mMaps.findViewById(R.id.chng_lang).performClick();
        // The status is translated in place and keeps its trailing space.
        assertEquals("Nema internet veze. ", status.getText().toString());
        assertEquals("Izaberite liniju", ((Spinner) mMaps.findViewById(R.id.spinner)).getPrompt().toString());
        mMaps.findViewById(R.id.chng_lang).performClick();
        assertEquals("Choose a bus line", ((Spinner) mMaps.findViewById(R.id.spinner)).getPrompt().toString());
    }

    @Test
    public void lineIdsAreReadFromTheirDigits() throws Exception {
        openMap(new Intent(mMain, MapsActivity.class).putExtra(MapsActivity.MAP_LINE, 17L));
        Method lineId = MapsActivity.class.getDeclaredMethod("get_line_id", String.class);
        lineId.setAccessible(true);
        // The leading digits become the id, and a letter or % after them is dropped.
        assertEquals(12L, lineId.invoke(mMaps, "12A"));
        assertEquals(12L, lineId.invoke(mMaps, "12%"));
        // Empty, letter-only and null input all give 0.
        assertEquals(0L, lineId.invoke(mMaps, ""));
        assertEquals(0L, lineId.invoke(mMaps, "AB"));
        assertEquals(0L, lineId.invoke(mMaps, (String) null));
    }
}
