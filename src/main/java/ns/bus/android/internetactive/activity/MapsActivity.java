/*
 * Shows bus stops on a map, drawing each stop as a row of icons: its line, the other lines that
 * serve it, and an end cap. The intent picks a line and an optional direction, or a GPS mode that
 * first marks the ten stops nearest the user's fix. Stops come from BusStopsDataSource and are
 * refreshed in the background through WebServiceHelper, with a redraw when a route changes.
 * Markers, the set of drawn stop ids, the running icon offset and the running bounds are shared
 * state that clearAllMarkers resets before a redraw. Spinner choices, marker taps and long presses
 * all lead into createMarker4BusStops.
 */
package ns.bus.android.internetactive.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ns.bus.android.internetactive.BusStopsDataSource;
import ns.bus.android.internetactive.R;
import ns.bus.android.internetactive.adapter.MyCursorAdapter;
import ns.bus.android.internetactive.model.BusLines;
import ns.bus.android.internetactive.model.BusStops;
import ns.bus.android.internetactive.network.WebServiceHelper;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {
    public static final String MAP_LINE = "map_line";
    public static final String LINE_DIR = "line_dir";
    private static final String LINE = "line";
    private static final String END = "end";
    private static final String INTER = "inter";
    public static final String SCHEDULE_LINE = "line";
    public static final String GPS_LOC = "gps_loc";
    private static final int LOCATION_REQUEST_CODE = 100;
    private GoogleMap mMap;
    private Spinner mSpin;
    private TextView mTxtStatus;
    /**
     * True when the intent named a direction; the next spinner selection draws only that
     * direction, then the flag is cleared.
     */
    private boolean mHasDir = false;
    private String mLineDir;
    private SupportMapFragment mMapFragment;
    private boolean mIsModeLocalization = false;
    /**
     * In GPS mode the first spinner selection comes from setSpin, not the user, so it is skipped
     * to keep the nearest-stop markers.
     */
    private boolean mIsFirstSpinSelect = true;
    /**
     * True from the location request until the first fix arrives; setStatusTxt shows the search
     * message while it is set.
     */
    private boolean mIsFirstFix = false;
    /**
     * Ids of stops already drawn, so each stop gets only one row of icons until clearAllMarkers
     * empties the list.
     */
    private ArrayList<Long> mBusstopsSet = new ArrayList<>();
    private InterstitialAd mInterstitial;
    private AdView mBannerAdView;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The spinner's item id, which is a bus line id, so get_line_id and getBuslineStops can use it
     * directly.
     */
    private long mCurrentLineId = 0;
    private LocationListener mLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        if (ShowScheduleActivityScrollToolbar.allowAds()) {
            startAds();
        }
        mTxtStatus = findViewById(R.id.txt_status);
        mSpin = findViewById(R.id.spinner);
        mMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mMapFragment.getMapAsync(this);
        setLang();
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(GPS_LOC) && getIntent().getExtras().getBoolean(GPS_LOC))
                mIsModeLocalization = true;
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        // GPS launches are logged as "GPS"; other launches log the direction extra, which may be
        // null.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mIsModeLocalization ? "GPS" : getIntent().getStringExtra(LINE_DIR));
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "fromSchedule");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);

        mSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored before any branch, so later selections fall back to both directions of
                // this line.
                mCurrentLineId = id;
                if (mIsModeLocalization && mIsFirstSpinSelect) {
                    mIsFirstSpinSelect = false;
                    mHasDir = false;
                } else {
                    // Each real selection replaces the map contents rather than adding to them.
                    clearAllMarkers();
                    if (mHasDir) {
                        BusStopsDataSource.getBusStopsDataSource(MapsActivity.this);
                        createMarker4BusStops(BusStopsDataSource.getBuslineStops(mLineDir), mLineDir, true);
                        mHasDir = false;
                    } else {
                        BusStopsDataSource.getBusStopsDataSource(MapsActivity.this);
                        // The "%" suffix stands for both A and B. createMarker4BusStops compares
                        // other lines against it by replacing "%" with each letter.
                        createMarker4BusStops(BusStopsDataSource.getBuslineStops(mCurrentLineId + "%"), (mCurrentLineId + "%"), true);
                        Bundle bundle = new Bundle();
                        // Logged with an "A" suffix even though both directions are drawn.
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mCurrentLineId + "A");
                        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "fromSpinner");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ShowScheduleActivityScrollToolbar.allowAds()) {
            // Shows the loaded interstitial once, at the next pause.
            if (mInterstitial != null) {
                mInterstitial.show(this);
                mInterstitial = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBannerAdView != null) {
            mBannerAdView.destroy();
        }
        // The listener exists only if localize reached requestSingleUpdate; removing it stops a
        // pending fix from calling into a destroyed activity.
        if (mLocationListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result is checked, since a single permission was requested.
                    mMap.setMyLocationEnabled(true);
                    if (mIsModeLocalization) {
                        localize();
                        setStatusTxt();
                    }
                } else if (mIsModeLocalization) {
                    // GPS mode cannot work without a location, so the screen closes on denial;
                    // line mode keeps going without the blue dot.
                    finish();
                }
                return;
            }

        }
    }

    private void localize()
    {
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabledGPS = service
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        // With GPS off, no request is made; the dialog sends the user to settings or closes the
        // screen, and localize is not called again here.
        if(!enabledGPS)
        {

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_gps)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.no_msg, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }
        // Set before the request so the callback accepts exactly one location and the status line
        // shows the search message meanwhile.
        mIsFirstFix = true;
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setCostAllowed(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        // The listener is kept in a field so onDestroy can cancel it; results are delivered on the
        // main looper, so UI calls are allowed.
        service.requestSingleUpdate(criteria, mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (mIsFirstFix) {
                    mIsFirstFix = false;
                    setStatusTxt();
                    add10ClosestBusstops(location.getLatitude(), location.getLongitude());
                }

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        }, Looper.getMainLooper());
    }

    /**
     * Fills the spinner with all lines and selects the one with this id, if present; the listener
     * in onCreate receives the resulting selection.
     */
    private void setSpin(long lineId) {
        BusStopsDataSource.getBusStopsDataSource(this);
        final BusLines busline = BusStopsDataSource.getBuslineById(lineId);
        mSpin.setAdapter(new MyCursorAdapter(MapsActivity.this, BusStopsDataSource.getBusLines()));
        // An empty line number skips the search, leaving the spinner on its default position.
        if (!TextUtils.isEmpty(busline.getLine_Num())) {
            int i = 0;
            // Linear search for the position whose item id matches; stops at the end when none
            // matches, and the check below then skips setSelection.
            for (; i < mSpin.getCount() && mSpin.getItemIdAtPosition(i) != busline.getId(); i++)
                ;
            if (i < mSpin.getCount() && mSpin.getItemIdAtPosition(i) == busline.getId())
                mSpin.setSelection(i);
        }

    }

    public void onInfoClicked(View v) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(R.string.info_map);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onChngLangClicked(View v) {
        // Toggles the language shared with ShowScheduleActivityScrollToolbar, so the choice
        // carries over to that screen.
        if (ShowScheduleActivityScrollToolbar.mLanguage.equals("sr"))
            ShowScheduleActivityScrollToolbar.mLanguage = "en";
        else
            ShowScheduleActivityScrollToolbar.mLanguage = "sr";
        setLang();
    }

    private void setLang() {

        Locale locale;
        if (ShowScheduleActivityScrollToolbar.mLanguage.equals("sr"))
            locale = new Locale("sr");
        else
            locale = Locale.ENGLISH;

        // The default locale and the base context's resources are both updated, so later getString
        // calls return text in the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // Views already showing text are refreshed by hand, because updating the configuration
        // does not redraw them.
        changeUI_Lang();
    }

    private void changeUI_Lang() {

        setStatusTxt();
        ImageView btn = findViewById(R.id.chng_lang);
        btn.setImageResource(R.drawable.flag_lang);
        mSpin.setPromptId(R.string.add_line_spinner_prompt);
    }

    private void setStatusTxt() {
        // Builds the text from the offline message and the location search message, so both can
        // show at once.
        String statusString = "";
        if (!isOnline())
            statusString = getString(R.string.msg_internet_connection);
        if (mIsFirstFix)
            statusString += getString(R.string.loc_search);

        // An empty status gets a fully transparent background, so no white strip covers the map;
        // any text gets a half-transparent one.
        if (TextUtils.isEmpty(statusString))
            mTxtStatus.setBackgroundColor(0x00FFFFFF);
        else
            mTxtStatus.setBackgroundColor(0x88FFFFFF);
        mTxtStatus.setText(statusString);
    }

    private Boolean isOnline() {
        ConnectivityManager check = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = check.getActiveNetworkInfo();

        // Returns false when there is no active network or it is not connected.
        return ni != null && ni.isConnected();
    }

    private void startAds() {

        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // Kept until onPause shows it; a failed load leaves it null, so nothing is
                        // shown.
                        mInterstitial = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitial = null;
                    }
                });
        mBannerAdView= findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        mBannerAdView.loadAd(adRequest);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // The blue location dot can still be enabled below; only the recenter button is hidden.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Tags hold a line-direction string such as "7A"; markers from the nearest-stops
                // search carry an empty tag and do nothing when tapped.
                String line_dir = (String) marker.getTag();
                if (!TextUtils.isEmpty(line_dir)) {

                    // Adds that direction's stops to what is already drawn (no clear), and
                    // requests a server update for it.
                    createMarker4BusStops(BusStopsDataSource.getBuslineStops(line_dir), line_dir, true);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, line_dir);
                    bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                    bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "onTap");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
                }
                // Returning true consumes the tap, so the map does not open an info window or move
                // the camera on its own.
                return true;
            }
        });
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // MILLION and LAT_LONG_QUOTIENT are both 1,000,000, so the point reaches
                // add10ClosestBusstops in degrees, the same unit a GPS fix gives.
                add10ClosestBusstops(latLng.latitude * MILLION / LAT_LONG_QUOTIENT, latLng.longitude * MILLION / LAT_LONG_QUOTIENT);
                Bundle bundle = new Bundle();
                bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "onMapLongClick");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
            }
        });
        // Check for location permissions.
        //This will request location permissions if not granted.
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (hasLocationPermission) {
            mMap.setMyLocationEnabled(true);
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_REQUEST_CODE);
        }

        // newLatLngBounds needs the map view to have a size, so the initial city bounds are
        // applied only after it has been measured.
        if (mMapFragment.getView().getMeasuredWidth() > 0) {
            final LatLngBounds NOVI_SAD = new LatLngBounds(
                    new LatLng(45.2373428344726f, 19.8192024230957f), new LatLng(45.2656936645507f, 19.8557968139648f));
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(NOVI_SAD, 0));
        }
        // If permission still has to be granted, onRequestPermissionsResult calls localize
        // instead.
        if (mIsModeLocalization && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
            localize();
        setStatusTxt();
        // getExtras() is read without a null check here, so this screen expects to be started with
        // extras.
        long lineId = getIntent().getExtras().getLong(MAP_LINE, 0);
        if (getIntent().getExtras().containsKey(LINE_DIR)) {
            mHasDir = true;
            mLineDir = getIntent().getExtras().getString(LINE_DIR);
        }
        // Done last, after mHasDir and mLineDir are set, because the selection it triggers reads
        // them.
        setSpin(lineId);


    }

    /**
     * Keeps mins sorted by ascending distance, with nulls only at the end. Example: [5, 8, null,
     * …] plus 6 gives i = 1, a shift right, then [5, 6, 8, …].
     */
    private void insertSortedByDistance(BusStops busStops, BusStops[] mins) {
        for (int i = 0; i < mins.length; ++i) {
            // The first null is the end of the filled part, so the stop is appended there.
            if (mins[i] == null) {
                //first time there can be null
                mins[i] = busStops;
                break;
            } else if (busStops.distance < mins[i].distance) {
                //shift mins to the right to make space at i
                for (int j = mins.length - 1; j > i; --j) {
                    mins[j] = mins[j - 1];
                }
                mins[i] = busStops;
                // Stops farther than all ten kept entries fall through the loop and are dropped.
                break;
            }
        }
    }

    private void add10ClosestBusstops(double myLat, double myLong) {
        List<BusStops> closest = new ArrayList<BusStops>();
        float[] results = new float[1];
        //find 10 busstops with smallest distance
        //make an empty 10 places array
        BusStops[] mins = new BusStops[10];
        for (BusStops b : BusStopsDataSource.getAllBusStops()) {
            // Stored coordinates are in millionths of a degree and are divided back into degrees;
            // results[0] receives the distance in metres.
            Location.distanceBetween(b.getLatitude() / 1E6, b.getLongitude() / 1E6, myLat, myLong, results);
            // The distance is written onto the shared BusStops object, where
            // insertSortedByDistance compares it.
            b.distance = results[0];
            insertSortedByDistance(b, mins);
        }
        //remove nulls (there should not be so much)
        for (BusStops minVal : mins) {
            if (minVal != null)
                closest.add(minVal);
        }

        // An empty line_dir gives line id 0, so default icons are used, and every line at each
        // stop gets its own icon. The map is not cleared, so these stops join any already drawn.
        createMarker4BusStops(closest, "", false);
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        // Renders the drawable at its own size into an ARGB bitmap, because map markers take
        // bitmaps, not drawables.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Places one icon of a stop's row, using width_position as the pixel offset from the stop's
     * point.
     */
    public void createMarker(BusStops bs, String line_dir, Drawable drawable) {
        if (!mBusstopsSet.contains(bs.getId())) {
            LatLng latLng = new LatLng(convertLatLng(bs.getLatitude()), convertLatLng(bs.getLongitude()));
            Marker busstopMarker = mMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .anchor(width_position * -1f / drawable.getIntrinsicWidth(), 1)
                    .icon(getMarkerIconFromDrawable(drawable)));
            // The tag is read back by the marker click listener to draw that line-direction.
            busstopMarker.setTag(line_dir);
            width_position += drawable.getIntrinsicWidth();
        }
    }

    /**
     * setData true also starts a server update for the line. Markers are added to the map as it
     * is, and the camera is fitted to every stop drawn since the last clear.
     */
    public void createMarker4BusStops(List<BusStops> busStopsList, String line_dir, boolean setData) {

        //update from server, if necessary
        if (setData)
            updateBusstops(line_dir);

        Drawable lineDrawable = getBusLineDrawable(get_line_id(line_dir), LINE);
        Drawable endDrawable = getBusLineDrawable(get_line_id(line_dir), END);

        for (BusStops bs : busStopsList) {
            if (!mBusstopsSet.contains(bs.getId())) {
                // Starting at minus the line icon's width puts that icon just left of the point,
                // with the following icons to its right.
                width_position = -lineDrawable.getIntrinsicWidth();
                createMarker(bs, line_dir, lineDrawable);
                for (String lineDir : BusStopsDataSource.getLinesAtBusstop(bs.getId())) {
                    // "%" matches either direction, so both "7A" and "7B" are skipped for "7%"; a
                    // plain direction skips only itself.
                    if (!(lineDir.equals(line_dir.replace("%", "A")) || lineDir.equals(line_dir.replace("%", "B")))) {
                        Drawable drawable = getBusLineDrawable(get_line_id(lineDir), INTER);
                        createMarker(bs, lineDir, drawable);
                    }
                }
                // The end cap is placed after the other-line icons, closing the row.
                createMarker(bs, line_dir, endDrawable);
            }

            // Added after the row is drawn; adding it earlier would make createMarker skip the
            // row's own icons.
            mBusstopsSet.add(bs.getId());

            // The first stop after a clear sets all four bounds; later stops only widen them.
            if (!mIsInitialized) {
                minLat = convertLatLng(bs.getLatitude());
                maxLat = convertLatLng(bs.getLatitude());
                minLon = convertLatLng(bs.getLongitude());
                maxLon = convertLatLng(bs.getLongitude());
                mIsInitialized = true;
            } else {
                if (convertLatLng(bs.getLatitude()) < minLat)
                    minLat = convertLatLng(bs.getLatitude());
                else if (convertLatLng(bs.getLatitude()) > maxLat)
                    maxLat = convertLatLng(bs.getLatitude());

                if (convertLatLng(bs.getLongitude()) < minLon)
                    minLon = convertLatLng(bs.getLongitude());
                else if (convertLatLng(bs.getLongitude()) > maxLon)
                    maxLon = convertLatLng(bs.getLongitude());
            }
        }
        // If nothing was drawn since the last clear, the camera uses whatever bounds the fields
        // still hold. A single stop gives a zero-size box around its point.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                new LatLng(minLat, minLon), new LatLng(maxLat, maxLon)), 0));
    }

    private void updateBusstops(final String line_dir) {
        new AsyncTask<Void, Void, Boolean>() {
            BusLines busline;

            @Override
            protected Boolean doInBackground(Void... params) {
                busline = BusStopsDataSource.getBuslineById(get_line_id(line_dir));
                try {
                    boolean isUpdated = WebServiceHelper.importSingleRoute(busline.getIdJgspA(), busline.getId() + "A", BusStopsDataSource.getBusStopsDataSource(MapsActivity.this));
                    // `|=` does not short-circuit, so direction B is imported even when A already
                    // changed.
                    isUpdated |= WebServiceHelper.importSingleRoute(busline.getIdJgspB(), busline.getId() + "B", BusStopsDataSource.getBusStopsDataSource(MapsActivity.this));

                    return isUpdated;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isUpdated) {
                if (isUpdated) {
                    Toast.makeText(MapsActivity.this, getString(R.string.line_updates, busline.getLine_Num()), Toast.LENGTH_LONG).show();
                    // The whole map is redrawn from the refreshed data, which also removes stops
                    // drawn by earlier taps or searches.
                    clearAllMarkers();
                    // setData false prevents a second update request for the same line.
                    createMarker4BusStops(BusStopsDataSource.getBuslineStops(line_dir), line_dir, false);
                }
            }
        }.execute();
    }

    public void clearAllMarkers() {
        if (mMap != null) {
            mMap.clear();
        }
        mBusstopsSet.clear();
        // Only the flag is reset; the next drawn stop overwrites the stale bounds.
        mIsInitialized = false;
    }

    /**
     * Strips trailing non-digits and parses the rest: "12A" and "12%" give 12, while null, "" and
     * "AB" give 0. Long.parseLong throws if a non-digit remains before the trailing digits.
     */
    private long get_line_id(String string) {
        if (string == null) return 0;
        if (string.length() == 0) return 0;
        char c = string.charAt(string.length() - 1);
        while ((c < '0' || c > '9') && string.length() > 0) {
            string = string.substring(0, string.length() - 1);
            if (string.length() > 0)
                c = string.charAt(string.length() - 1);
        }
        if (string.length() == 0) return 0;

        return Long.parseLong(string);
    }

    private Drawable getBusLineDrawable(long lineId, String suffix) {
        Drawable drawable;
        try {
            // Line id 0 (no line or an unparsable direction) uses the generic icon for this part.
            if (lineId == 0) {
                drawable = getResources()
                        .getDrawable(getResources().getIdentifier("drawable/" + "default_" + suffix, "drawable", getPackageName()));
            } else {
                String lineNum = BusStopsDataSource.getBuslineById(lineId).getLine_Num();
                // Looks for a ready-made image named part plus line number; getIdentifier returns
                // 0 when none exists.
                int res = getResources().getIdentifier("drawable/" + suffix + lineNum, "drawable", getPackageName());
                if (res == 0)
                {
                    // The end cap does not depend on the line number, so one shared image serves
                    // every line.
                    if (END.equals(suffix)) {

                        drawable = getResources()
                                .getDrawable(getResources().getIdentifier("drawable/composit" + "_end", "drawable", getPackageName()));
                    } else
                        drawable = new CompositDrawable(lineId, suffix);
                } else {
                    drawable = getResources().getDrawable(res);
                }
            }
        } catch (Exception e) {
            drawable = getResources()
                    .getDrawable(getResources().getIdentifier("drawable/" + "default_" + suffix, "drawable", getPackageName()));
        }
        return drawable;
    }

    /**
     * Stored coordinates are integers in millionths of a degree. Example: 45237342 gives
     * 45.237342.
     */
    private double convertLatLng(int latLng) {
        return latLng / LAT_LONG_QUOTIENT;
    }

    private static final float LAT_LONG_QUOTIENT = 1000000f;
    /**
     * Pixel offset for the next icon in the current stop's row; reset in createMarker4BusStops for
     * each stop and advanced by createMarker.
     */
    int width_position;
    /**
     * Builds a line icon from pieces laid left to right: a start piece, one piece per digit or
     * letter a, b or n, and a closing piece. Example: line "7A" becomes "7a" and uses
     * compositline, composit7line, compositaline and composit_line.
     */
    private class CompositDrawable extends Drawable {
        private String mImgPart;
        private List<Drawable> drawableList = new ArrayList<>();

        CompositDrawable(long lineId, String imgPart) {
            mImgPart = imgPart;
            String lineNum = BusStopsDataSource.getBuslineById(lineId).getLine_Num().toLowerCase();
            Drawable drawable = getResources()
                    .getDrawable(getResources().getIdentifier("drawable/composit" + imgPart, "drawable", getPackageName()));
            drawableList.add(drawable);
            for (int i = 0; i < lineNum.length(); i++) {
                // Characters other than digits, 'a', 'b' and 'n' add no piece.
                if ((lineNum.charAt(i) >= '0' && lineNum.charAt(i) <= '9') || lineNum.charAt(i) == 'a' || lineNum.charAt(i) == 'b' || lineNum.charAt(i) == 'n') {
                    drawable = getResources()
                            .getDrawable(getResources().getIdentifier("drawable/composit" + lineNum.charAt(i) + imgPart, "drawable", getPackageName()));
                    drawableList.add(drawable);
                }
            }
            drawable = getResources()
                    .getDrawable(getResources().getIdentifier("drawable/composit" + "_" + imgPart, "drawable", getPackageName()));
            drawableList.add(drawable);

        }

        @Override
        public void draw(Canvas canvas) {
            int x = 0;
            for (int i = 0; i < drawableList.size(); i++) {
                Drawable dr = drawableList.get(i);
                dr.setBounds(x, 0, x + dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
                dr.draw(canvas);
                // Each piece starts where the previous one ended, so the total width equals
                // getIntrinsicWidth.
                x += dr.getIntrinsicWidth();
            }
            if (LINE.equals(mImgPart)) {
                //also add the tire
                Drawable tire = getResources().getDrawable(R.drawable.composit_tire);
                // The tire is right-aligned to the end of the row and drawn over the last pieces.
                int leftMargin = x - tire.getIntrinsicWidth();
                tire.setBounds(leftMargin, 0, leftMargin + tire.getIntrinsicWidth(), tire.getIntrinsicHeight());
                tire.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        @Override
        public int getIntrinsicHeight() {

            if (drawableList == null && drawableList.isEmpty())
                return super.getIntrinsicHeight();
            // All pieces are treated as one height; the first piece's height is used.
            return drawableList.get(0).getIntrinsicHeight();
        }

        @Override
        public int getIntrinsicWidth() {
            int intrinsWidth = 0;
            for (Drawable d : drawableList) {
                intrinsWidth += d.getIntrinsicWidth();
            }
            return intrinsWidth;
        }
    }


    /**
     * Tells createMarker4BusStops whether the bounds below already hold a drawn stop.
     */
    boolean mIsInitialized = false;
    /**
     * Starting values for the camera bounds, used only until the first stop is drawn.
     */
    double minLat = 45.264024, maxLat = 45.264024, minLon = 19.830413, maxLon = 19.830413;
    private static final float MILLION = 1000000;
}
