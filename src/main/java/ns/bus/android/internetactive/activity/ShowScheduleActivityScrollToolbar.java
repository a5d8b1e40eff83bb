/*
 * Shows the user's chosen bus lines as schedule cards in a recycler grid, with day-of-week tabs,
 * drag reordering and swipe-to-remove with undo. Selections, display modes and language are kept
 * in one SharedPreferences file through a single shared editor. Update checks run in
 * TaskCheckForNewLineNewSchedule, which first pulls bus-line data from Firebase Remote Config into
 * SQLite and then asks a web service for the latest schedule date. promptUpdate then shows the
 * update controls, and ScheduleUpdateTask downloads the schedule. Banner, interstitial and
 * rewarded ads run unless a static flag for a Play Billing no-ads subscription or an earned no-ads
 * period is set. onCreate must run first, because the handlers and tasks use the preference
 * handles, views and adapter it creates.
 */
package ns.bus.android.internetactive.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import ns.bus.android.internetactive.BusStopsDataSource;
import ns.bus.android.internetactive.MySQLiteHelper;
import ns.bus.android.internetactive.R;
import ns.bus.android.internetactive.adapter.MyRecyclerViewAdapter;
import ns.bus.android.internetactive.adapter.RefreshCardInterface;
import ns.bus.android.internetactive.fragment.BusLinesDialogFragment;
import ns.bus.android.internetactive.fragment.NoAdsDialogFragment;
import ns.bus.android.internetactive.model.BusLines;
import ns.bus.android.internetactive.model.LatestScheduleUpdate;
import ns.bus.android.internetactive.network.WebServiceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the schedule list; it is also the callback target for card refreshes, the
 * bus-line picker, the no-ads dialog result and Play Billing purchase updates.
 */
public class ShowScheduleActivityScrollToolbar extends AppCompatActivity
        implements RefreshCardInterface, BusLinesDialogFragment.OnBusLineSelectedListener,
        NoAdsDialogFragment.NoAdsDialogListener,
        PurchasesUpdatedListener {
    // constants
    private static final String LAST_VERSION = "LAST_VERSION";
    /**
     * Written as LAST_VERSION only after a schedule update succeeds; a smaller stored value makes
     * onCreate show the new-feature dialog and force a schedule update.
     */
    private static final int VERSION_CODE = 36;
    /**
     * Preference key for the JSON array of selected line ids that onPause writes and onCreate
     * reads back.
     */
    private static final String SELECTED_LINES = "SELECTED_LINES";
    /**
     * Preference key for the multi-line toggle; when absent, onCreate defaults to multi-line mode.
     */
    private static final String MULTI_LINES_DISPLAY = "MULTI_LINES_DISPLAY";
    private static final String LANGUAGE = "lang";
    /**
     * Download address and parser type for the schedule, as last reported by the check task;
     * ScheduleUpdateTask falls back to the WebServiceHelper defaults when they are absent.
     */
    private static final String SCHEDULE_UPDATE_URL = "SCHEDULE_UPDATE_URL";
    private static final String SCHEDULE_UPDATE_PARSE_TYPE = "SCHEDULE_UPDATE_PARSE_TYPE";
    private static final String LOW_BUSES_DISPLAY = "LOW_BUSES_DISPLAY";
    /**
     * Preference holding the end of the earned no-ads period, written by mDateTimeFormat.
     */
    private static final String NO_ADS_REWARD_UNTIL_DATE = "NO_ADS_UNTIL";

    /**
     * These three keys hold "yyyy-MM-dd" strings: the last check, the last successful update and
     * the newest schedule date the server has reported.
     */
    private static final String SCHEDULE_UPDATE_CHECK = "update_check";
    private static final String SCHEDULE_UPDATED = "updated";
    private static final String SCHEDULE_UPDATE = "update";
    private static final String MESSAGE = "MESSAGE";
    private static final String BUS_LINES = "BUS_LINES";
    private static final String BUS_KEYS = "bus_keys";
    /**
     * Package-visible, so other classes in this package can use the tag and the language codes.
     */
    static final String LOG_TAG = "ShowScheduleActivityScrollToolbar";
    static final String ENG = "en";
    static final String SRB = "sr";
    /**
     * Static and package-visible; it holds ENG or SRB once onCreate has run, and onStop persists
     * it only when it is not empty.
     */
    static String mLanguage = "";
    private static final String ADMOB_APP_ID = "<ADMOB_APP_ID>";
    private static final String ADMOB_REWARD_AD_UNIT_ID = "<ADMOB_REWARD_AD_UNIT_ID>";
    // firebase constants
    private static final String SP_CURRENT_BUSLINES_VERSION = "CURRENT_BUSLINES_VER";
    /**
     * Used when no version is stored and as the Remote Config default, so a missing remote value
     * never looks like a newer version.
     */
    private static final long DEFAULT_BUSLINES_VERSION = 0;
    /**
     * Set once new bus lines have been written to the database and cleared only when a schedule
     * update succeeds; while it is set, every check reports new lines without fetching again.
     */
    private static final String SP_NEW_BUSLINES_VERSION_SCHEDULE_UPDATE = "NEW_BUSLINES_VERSION_SCHEDULE_UPDATE";
    // analytics constants
    private static final String PARAM_UPDATE_TYPE = "update_type";
    private static final String PARAM_MENU_ITEM = "content_type";
    private static final String PARAM_EXCEPTION_MESSAGE = "exception_message";
    public static final String PARAM_SOURCE = "virtual_currency_name";
    public static final String PARAM_LINE = "item_name";
    private static final String PARAM_LINE_ID = "item_id";
    private static final String PARAM_NUM_LINES = "item_category";
    private static final String EVENT_UPDATE = "busns_update";
    private static final String EVENT_MENU_OPTION = "select_content";
    public static final String EVENT_MAP_ACTIVITY = "spend_virtual_currency";
    private static final String EVENT_ADD_LINE = "add_to_cart";
    private static final String EVENT_REMOVE_LINE = "busns_line_remove";
    private static final String EVENT_EXCEPTION = "busns_exception";
    /**
     * Subscription product id that is matched against purchase SKUs and requested in the SKU
     * details query.
     */
    private static final String INAPP_SUB_NOADS_3MO = "busns_noads_3mo";
    /**
     * Last successful schedule download; string2Date turns a missing value into its fallback date.
     */
    private Date mScheduleUpdated;
    private Date mScheduleUpdateCheck;
    /**
     * Newest schedule date the server has reported; the check task only ever moves it forward.
     */
    private Date mLatestSchedule;
    /**
     * Serves as "now" in this activity, but it is read and never set, so it keeps the moment this
     * activity instance was created.
     */
    final private Calendar mCal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Belgrade"));
    /**
     * Both formats use the default time zone; the first stores day-only dates, the second the
     * no-ads expiry with minutes.
     */
    final private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    final private SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private SharedPreferences mPreferenceVals;
    /**
     * One editor shared by all writers; each change is followed by commit(), which writes
     * synchronously.
     */
    private SharedPreferences.Editor mEditor;
    private BillingClient mBillingClient;
    /**
     * Stays null until the SKU details query returns the subscription; it is passed as is to the
     * no-ads dialog and the billing flow.
     */
    private SkuDetails mNoAdsSku;
    /**
     * Public static flags that allowAds combines; the subscription flag comes from billing, the
     * reward flag from a stored expiry or an earned reward.
     */
    public static boolean sIsNoAdsSubscriptionPurchased = false;
    public static boolean sIsNoAdsRewardValid = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    private NoAdsDialogFragment mNoAdsDialogFragment;
    // View variables
    private View mEmptyViewPager;
    private RecyclerView mRecyclerView;
    private StaggeredGridLayoutManager mRecyclerLayoutManager;
    private MyRecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Full list of lines for the picker dialog; it is loaded on the first FAB tap or restored from
     * the saved instance state.
     */
    private ArrayList<BusLines> mBusLines = null;
    private TabLayout.Tab tabWeekDay;
    private TabLayout.Tab tabSaturday;
    private TabLayout.Tab tabSunday;
    /**
     * Non-null while a schedule download runs; updateSchedule and promptUpdate check it so that
     * two downloads never overlap.
     */
    private ScheduleUpdateTask mScheduleUpdateTask;
    private View mUpdateCtrlView;
    private TextView mUpdateMsgText;
    private TextView mMsgText;
    private View mUpdateButton;
    private View mUpdateCheckButton;
    private View mUpdateProgressView;
    private View mUpdateHideButton;
    private AdView mBannerAdView;
    private String mMessage;
    private InterstitialAd mInterstitial;
    /**
     * Set when a rewarded ad has loaded; the no-ads dialog receives it so it can offer the reward
     * option.
     */
    private boolean mIsRewardReady = false;
    private RewardedAd mRewardedAd;
    /**
     * When true, the next interstitial that loads is shown at once instead of being kept in
     * mInterstitial.
     */
    private boolean mShowInterstitialOnLoad = false;
    /**
     * Lets only the first swipe removal trigger an interstitial; it becomes true again only when
     * an interstitial fails to load.
     */
    private boolean mShowInterstitialAfterLineRemove = true;
    private boolean mMultiLinesDisplay;

    private boolean mLowBusesDisplay;
    /**
     * String resource for the update message; 0 means no message, otherwise getUpdateMsg formats
     * it with mLatestSchedule.
     */
    private int mUpdateMsgResource = R.string.update_schedule;
    /**
     * Stays null until setLang runs; onConfigurationChanged only reapplies a locale once one has
     * been chosen.
     */
    private Locale mCurrentLocale = null;
    /**
     * Null until onCreateOptionsMenu runs, so every menu update checks it first.
     */
    private Menu mMenu = null;
    /**
     * Attached to the recycler only in multi-line mode, so dragging and swiping are off while a
     * single line is shown.
     */
    private ItemTouchHelper mItemTouchHelper;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The incoming configuration carries the system locale; putting the chosen locale back
        // keeps the app language through rotation and other changes.
        super.onConfigurationChanged(newConfig);
        if (mCurrentLocale != null) {
            newConfig.locale = mCurrentLocale;
            Locale.setDefault(mCurrentLocale);
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: preferences, ads and billing first, then views, then the
        // adapter, tabs and display mode that depend on those views.
        setContentView(R.layout.show_schedule_activity);
        // Initialize Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // preference values handles
        mPreferenceVals = getSharedPreferences(BUS_KEYS, Context.MODE_PRIVATE);
        // The editor is taken once here and reused by every setter, task and callback in the
        // activity.
        mEditor = mPreferenceVals.edit();
        // Runs before billing connects, so a stored no-ads reward can skip all ad setup; the
        // subscription is checked later, asynchronously.
        startAds();

        // Purchases made through launchBillingFlow come back to onPurchasesUpdated, since this
        // activity is the listener.
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection is asynchronous; until onBillingSetupFinished reports OK, mNoAdsSku stays
        // null and onResume skips its purchase query.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Purchase.PurchasesResult pResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (pResult.getPurchasesList() != null) {
                        for (Purchase purchase : pResult.getPurchasesList()) {
                            if (purchase.getSkus().contains(INAPP_SUB_NOADS_3MO)) {
                                sIsNoAdsSubscriptionPurchased = true;
                                updateAdsVisibility();
                                // Check if the purchase is acknowledged.
                                if (!purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                            new AcknowledgePurchaseResponseListener() {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                    // No Action Required
                                                }
                                            });
                                }
                            }
                        }
                    }
                    // SKU details are fetched only when no subscription was found, because they
                    // are needed only to offer the purchase in the no-ads dialog.
                    if (!sIsNoAdsSubscriptionPurchased) {
                        List<String> skuList = new ArrayList<> ();
                        skuList.add(INAPP_SUB_NOADS_3MO);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                        mBillingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                     List<SkuDetails> skuDetailsList) {
                                        if (billingResult.getResponseCode()
                                                == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                            // Only the matching product id is kept; if the query
                                            // fails or returns nothing, mNoAdsSku stays null.
                                            for (SkuDetails skuDetails: skuDetailsList) {
                                                if (INAPP_SUB_NOADS_3MO.equals(skuDetails.getSku()))
                                                    mNoAdsSku = skuDetails;
                                            }
                                        }
                                    }
                                });
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // UI elements handles
        mUpdateCtrlView = findViewById(R.id.update_ctrls);
        mUpdateButton = findViewById(R.id.update_button);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateSchedule();
            }
        });
        mUpdateCheckButton = findViewById(R.id.update_check_button);
        mUpdateCheckButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts a manual update check, passing the date of the last successful update as
                // the reference for the web service.
                new TaskCheckForNewLineNewSchedule().execute(mScheduleUpdated);
            }
        });
        mUpdateProgressView = findViewById(R.id.update_progress);
        mUpdateMsgText = findViewById(R.id.update_msg);
        mMsgText = findViewById(R.id.txt_msg);
        mUpdateHideButton = findViewById(R.id.update_hide_button);
        // Hides the update controls and forgets the message, so onSaveInstanceState will not
        // restore it.
        mUpdateHideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mUpdateCtrlView.setVisibility(View.GONE);
                mUpdateHideButton.setVisibility(View.GONE);
                mMessage = "";
                mMsgText.setVisibility(View.GONE);
            }
        });

        // After recreation, the message and the loaded line list come back; a null list is
        // reloaded on the next FAB tap.
        if (savedInstanceState != null) {
            displayMessage(savedInstanceState.getString(MESSAGE));
            mBusLines = savedInstanceState.getParcelableArrayList(BUS_LINES);
        }
        // starting stage for this ACTIVITY - fill with custom data if known
        mEmptyViewPager = findViewById(R.id.empty_view_pager);
        mRecyclerView = findViewById(R.id.recycler_view);
        // The span count also sets the drag directions and the swipe threshold below, so they
        // follow the orientation.
        int rvSpanCount = 1;
        //  In portrait show one column, otherwise two
        if (getBaseContext().getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_PORTRAIT) {
            rvSpanCount = 2;
        }
        mRecyclerLayoutManager = new StaggeredGridLayoutManager(rvSpanCount,
                StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mRecyclerLayoutManager);
        // In one column, cards can only move up or down; in two columns, sideways moves between
        // columns are allowed too.
        int dragDirs = (rvSpanCount == 1) ? ItemTouchHelper.UP|ItemTouchHelper.DOWN :
        ItemTouchHelper.UP|ItemTouchHelper.DOWN|ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT;
        final int numColumn = rvSpanCount;
        // Swipes are only to the left and remove a card; drags reorder the cards.
        mItemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(dragDirs, ItemTouchHelper.LEFT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {
                        // Swaps neighbours one step at a time, so every card in between shifts by
                        // one; dragging from 1 to 3 swaps (1,2) and then (2,3).
                        final int positionDragged = viewHolder.getAdapterPosition();
                        final int positionTarget = target.getAdapterPosition();
                        if (positionDragged < positionTarget) {
                            for (int i = positionDragged; i < positionTarget; i++) {
                                mRecyclerViewAdapter.swap(i, i + 1);
                            }
                        } else {
                            for (int i = positionDragged; i > positionTarget; i--) {
                                mRecyclerViewAdapter.swap(i, i - 1);
                            }
                        }
                        mRecyclerViewAdapter.notifyItemMoved(positionDragged, positionTarget);
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int dir) {
                        // Only the first removal loads an interstitial, which is shown as soon as
                        // it loads; the flag is re-enabled only when a load fails.
                        if (mShowInterstitialAfterLineRemove) {
                            mShowInterstitialOnLoad = true;
                            mShowInterstitialAfterLineRemove = false;
                            loadInterstitial();
                        }
                        // The position and the line are read before removal, so the undo action
                        // can put the same line back at the same index.
                        final int position = viewHolder.getAdapterPosition();
                        final BusLines bl = mRecyclerViewAdapter.getBusLine(position);
                        mRecyclerViewAdapter.remove(position);
                        mFirebaseAnalytics.logEvent(EVENT_REMOVE_LINE, null);
                        if (mRecyclerViewAdapter.isEmpty()) {
                            mEmptyViewPager.setVisibility(View.VISIBLE);
                        }
                        // The Undo action restores the line at its old position and hides the
                        // empty-state view again.
                        Snackbar.make(viewHolder.itemView,
                                getString(R.string.line_removed, bl.getLine_Num()),
                                Snackbar.LENGTH_LONG).setAction(R.string.undo_action,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mRecyclerViewAdapter.addBusLine(position, bl);
                                        mEmptyViewPager.setVisibility(View.GONE);
                                    }
                                }).show();
                    }

                    @Override
                    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                        // The threshold is a fraction of the card width: half in one column and a
                        // quarter in two, where the cards are narrower.
                        return 0.5f/numColumn;
                    }

                    @Override
                    public float getSwipeEscapeVelocity(float defaultValue) {
                        // Raises the fling speed needed for a fling alone to count as a swipe.
                        return defaultValue * 4;
                    }
                    @Override
                    public float getSwipeVelocityThreshold(float defaultValue) {
                        // Lowers the cap on fling speed; together with the raised escape velocity,
                        // removal depends mostly on drag distance.
                        return defaultValue / 4;
                    }
                });
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The full line list is loaded only on the first tap; getBusStopsDataSource is
                // called for its effect before the static getBusLines reads from it.
                if (mBusLines == null) {
                    BusStopsDataSource.getBusStopsDataSource(ShowScheduleActivityScrollToolbar.this);
                    mBusLines = BusStopsDataSource.getBusLines();
                }
                showLineSelectionDialog();
            }
        });
        Toolbar toolbar = findViewById(R.id.scroll_toolbar);
        setSupportActionBar(toolbar);
        // Missing or unparsable stored dates become string2Date's fallback, so a first run
        // compares against that early date.
        mLatestSchedule = string2Date(mPreferenceVals.getString(SCHEDULE_UPDATE, ""));
        mScheduleUpdated = string2Date(mPreferenceVals.getString(SCHEDULE_UPDATED, ""));
        mScheduleUpdateCheck =
                string2Date(mPreferenceVals.getString(SCHEDULE_UPDATE_CHECK, ""));
        // The adapter does not exist yet, so this call only stores the value; the adapter receives
        // mLowBusesDisplay through its constructor.
        setLowBusesDisplay(mPreferenceVals.getBoolean(LOW_BUSES_DISPLAY, true));

        // check for upgrade
        final int lastVersion = mPreferenceVals.getInt(LAST_VERSION, 0);
        JSONArray busLineKeys = new JSONArray();
        // Malformed stored JSON is only printed, which leaves an empty selection.
        if (mPreferenceVals.contains(SELECTED_LINES)) {
            try {
                busLineKeys = new JSONArray(mPreferenceVals.getString(SELECTED_LINES, "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //  before version 21 the bus line db had different IDs for line numbers
        if (lastVersion < 21) {
            // Prepends ids 101 to 104 to the selection, maps each older id through migrateLineId,
            // forces multi-line mode and saves the result before the adapter reads it.
            try {
                JSONArray busLineKeys21 = new JSONArray();
                busLineKeys21.put((long) 101);
                busLineKeys21.put((long) 102);
                busLineKeys21.put((long) 103);
                busLineKeys21.put((long) 104);
                for (int i = 0; i < busLineKeys.length(); i++) {
                    busLineKeys21.put(migrateLineId(busLineKeys.getLong(i)));
                }
                mEditor.putBoolean(MULTI_LINES_DISPLAY, true);
                mEditor.putString(SELECTED_LINES, busLineKeys21.toString());
                mEditor.commit();
                busLineKeys = busLineKeys21;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // The adapter starts with the lines matching the stored or migrated ids.
        mRecyclerViewAdapter = new MyRecyclerViewAdapter(
                BusStopsDataSource.getBusStopsDataSource(this).getSelectedBusLines(busLineKeys),
                this, mLowBusesDisplay);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);
        if (mRecyclerViewAdapter.isEmpty()) {
            mEmptyViewPager.setVisibility(View.VISIBLE);
        } else {
            mEmptyViewPager.setVisibility(View.GONE);
        }
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabWeekDay = tabLayout.getTabAt(0);
        tabSaturday = tabLayout.getTabAt(1);
        tabSunday = tabLayout.getTabAt(2);
        // Opens the tab for today's day type; this happens before the listener below is added, so
        // it does not call setCurrentDayOfWeek.
        if (mCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            tabSunday.select();
        } else if (mCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            tabSaturday.select();
        } else {
            tabWeekDay.select();
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        // The weekday tab passes MONDAY as the day that stands for every weekday.
                        mRecyclerViewAdapter.setCurrentDayOfWeek(Calendar.MONDAY);
                        break;
                    case 1:
                        mRecyclerViewAdapter.setCurrentDayOfWeek(Calendar.SATURDAY);
                        break;
                    case 2:
                        mRecyclerViewAdapter.setCurrentDayOfWeek(Calendar.SUNDAY);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // This must come after the adapter and mItemTouchHelper exist, because
        // setMultiLinesDisplay uses both directly.
        setMultiLinesDisplay(mPreferenceVals.getBoolean(MULTI_LINES_DISPLAY, true));

        // language settings
        if (mPreferenceVals.contains(LANGUAGE)) {
            mLanguage = mPreferenceVals.getString(LANGUAGE, "");
        } else {
            // the first time app is runt determine standard language
            String lang = getBaseContext().getResources().getConfiguration().locale.getISO3Language();
            if (lang.equals("eng")) {
                mLanguage = ENG;
            } else {
                mLanguage = SRB;
            }
        }
        setLang();
        // True on first run and after an upgrade; LAST_VERSION changes only after a successful
        // update, so the dialog returns on each start until then.
        final boolean isNewVersion = (lastVersion < VERSION_CODE || lastVersion == 0);
        if (isNewVersion) {
            showSimpleAlertDialog(R.string.new_feature_title,
                    R.string.new_feature_description);
        }
        // check if schedule or bus lines need to be updated
        boolean needsLineUpdateUponAppUpdate =
                (mPreferenceVals.getBoolean(SP_NEW_BUSLINES_VERSION_SCHEDULE_UPDATE, false));
        // A missing last-update date or an older stored version forces a full schedule download
        // right away.
        if (lastVersion < VERSION_CODE || !mPreferenceVals.contains(SCHEDULE_UPDATED)) {
            // first time use/update since new version release or data reset
            updateSchedule();
        } else {
            // check if auto update of bus lines and schedule is needed
            // check only daily
            if (mScheduleUpdateCheck.before(string2Date(mDateFormat.format(mCal.getTime())))) {
                new TaskCheckForNewLineNewSchedule().execute(mScheduleUpdated);
            } else {
                // if not time to update regular then
                // this update will only happen if new bus lines
                if (needsLineUpdateUponAppUpdate || mLatestSchedule.compareTo(mScheduleUpdated) > 0) {
                    promptUpdate(needsLineUpdateUponAppUpdate);
                }
            }
        }
    }

    private void showLineSelectionDialog() {
        // No dialog is shown on an activity that is closing.
        if (isFinishing()) {
            return;
        }
        AppCompatDialogFragment dialogFragment = new BusLinesDialogFragment();
        dialogFragment.setStyle(AppCompatDialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Dialog_Alert);
        Bundle bundle = new Bundle();
        // The picker receives the full line list; its choice comes back to onBusLineSelected as an
        // index into this same list.
        bundle.putParcelableArrayList(BusLinesDialogFragment.BUS_LINES_KEY, mBusLines);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(), getString(R.string.add_line_spinner_prompt));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_schedule_activity, menu);
        mMenu = menu;
        // Quantity 2 or 1 picks the plural form that matches the current display mode.
        mMenu.findItem(R.id.menu_action_num_lines).setTitle(getResources().getQuantityString(
                R.plurals.menu_num_lines, mMultiLinesDisplay ? 2 : 1));
        mMenu.findItem(R.id.menu_action_low_buses).setChecked(mLowBusesDisplay);
        // The no-ads items follow the same rule as updateAdsVisibility, because that method cannot
        // reach the menu before it exists.
        if (allowAds()) {
            mMenu.findItem(R.id.menu_ic_action_no_ads).setVisible(true);
            mMenu.findItem(R.id.menu_action_no_ads).setVisible(true);
        } else {
            mMenu.findItem(R.id.menu_ic_action_no_ads).setVisible(false);
            mMenu.findItem(R.id.menu_action_no_ads).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        Bundle bundle = new Bundle();
        // Each menu choice is logged under its visible title before it is handled.
        bundle.putString(PARAM_MENU_ITEM, item.getTitle().toString());
        mFirebaseAnalytics.logEvent(EVENT_MENU_OPTION, bundle);
            switch (item.getItemId()) {
            case R.id.menu_action_gps:
                onLocalizeMe();
                return true;
            case R.id.menu_action_info:
                showSimpleAlertDialog(0, R.string.info_schedule);
                return true;
            case R.id.menu_action_contact:
                // Opens a chooser for an email draft with a prefilled subject and body.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@app.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.email_body),
                        getString(R.string.menu_contact_jgsp)));
                startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
                return true;
            case R.id.menu_action_contact_jgsp:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "gspns@gspns.rs", null));
                startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
                return true;
            case R.id.menu_action_language:
                onChngLangClicked();
                return true;
            case R.id.menu_action_num_lines:
                // An interstitial is requested only when switching from single-line to multi-line
                // mode.
                if (!mMultiLinesDisplay) {
                    mShowInterstitialOnLoad = true;
                    loadInterstitial();
                }
                setMultiLinesDisplay(!mMultiLinesDisplay);
                return true;
            case R.id.menu_action_low_buses:
                setLowBusesDisplay(!mLowBusesDisplay);
                return true;
            case R.id.menu_action_privacy_policy:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://policy.example/home"));
                startActivity(intent);
                return true;
            case R.id.menu_action_no_ads:
            case R.id.menu_ic_action_no_ads:
                FragmentManager fm = getSupportFragmentManager();
                // The dialog is kept in a field so a rewarded ad that loads later can switch its
                // reward option on; the SKU may still be null here.
                mNoAdsDialogFragment =
                        NoAdsDialogFragment.newInstance(mNoAdsSku, mIsRewardReady);
                mNoAdsDialogFragment.show(fm, "fragment_no_ads");
                return true;
            default:
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * java.sql.Date.valueOf accepts only "yyyy-[m]m-[d]d"; anything else, including an empty
     * string, throws, and the catch block returns a fixed early date.
     */
    private Date string2Date(String scheduleUpdateDateStr) {
        Date date;
        try {
            date = java.sql.Date.valueOf(scheduleUpdateDateStr);
        } catch (Exception e) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Belgrade"));
            // Only year, month and day are set, so the fallback keeps the current time of day.
            cal.set(2013, Calendar.JANUARY, 1);
            date = cal.getTime();
        }
        return date;
    }

    public void showSimpleAlertDialog(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A title of 0 means the dialog has no title.
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onChngLangClicked() {
        if (mLanguage.equals(SRB)) {
            mLanguage = ENG;
        } else {
            mLanguage = SRB;
        }
        setLang();
    }

    /**
     * Changes the process default locale and the base resources' configuration, then relabels the
     * visible UI; onCreate, onResume and the language toggle all use it.
     */
    public void setLang(){
        if (mLanguage.equals(SRB)) {
            mCurrentLocale = new Locale(SRB);
        } else {
            mCurrentLocale = Locale.ENGLISH;
        }
        Locale.setDefault(mCurrentLocale);
        Configuration config = new Configuration();
        config.locale = mCurrentLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        changeUILang();
    }

    private void changeUILang() {
        ((Button) mUpdateButton).setText(R.string.update);
        ((Button) mUpdateCheckButton).setText(R.string.update_check);
        mUpdateMsgText.setText(getUpdateMsg());
        ((TextView) mEmptyViewPager).setText(R.string.empty_view_pager_msg);
        // Rebuilds the options menu, so onCreateOptionsMenu runs again with the new strings.
        invalidateOptionsMenu();
        tabWeekDay.setText(R.string.week);
        tabSaturday.setText(R.string.saturday);
        tabSunday.setText(R.string.sunday);
        mRecyclerViewAdapter.setLanguage();
    }

    private String getUpdateMsg() {
        // With no message resource, an empty text is returned and the date is not formatted.
        if (mUpdateMsgResource == 0) {
            return "";
        }
        SimpleDateFormat format;
        if (mLanguage.equals(ENG)) {
            format = new SimpleDateFormat("d.MMM yyyy", mCurrentLocale);

        } else  {
            // Serbian text uses the "sl" locale and a pattern without a space before the year.
            format = new SimpleDateFormat("d.MMMyyyy", new Locale("sl"));
        }
        // String.format fills the message resource with the formatted date of the newest known
        // schedule.
        return String.format(getResources().getString(mUpdateMsgResource),
                format.format(mLatestSchedule));
    }

    public void onLocalizeMe() {
        // Opens the map screen with the GPS_LOC extra set to true.
        Intent intent = new Intent(this, MapsActivity.class);
        intent.putExtra(MapsActivity.GPS_LOC,true);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check if no ads inAppPurchase was made since last time
        if (mBillingClient.isReady()) {
            Purchase.PurchasesResult pResult =
                    mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (pResult.getPurchasesList()!= null) {
                for (Purchase purchase : pResult.getPurchasesList()) {
                    if (purchase.getSkus().contains(INAPP_SUB_NOADS_3MO)) {
                        sIsNoAdsSubscriptionPurchased = true;
                        updateAdsVisibility();
                    }
                }
            }
        }

        // The locale is set again on every resume, since the base resources may have been reset
        // while the activity was away.
        setLang();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Store selected bus lines
        mEditor.putString(SELECTED_LINES, mRecyclerViewAdapter.getBusLinesJson().toString());
        mEditor.commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // store language but do not erase the record in shared preferences
        if (!mLanguage.equals("")) {
            mEditor.putString(LANGUAGE, mLanguage);
            mEditor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner is null when startAds returned early because of a valid no-ads reward.
        if (mBannerAdView != null) {
            mBannerAdView.destroy();
        }
    }

    private Boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing active network counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    private void startAds() {
        // check for no ads status
        String noAdsUntilDate = mPreferenceVals.getString(NO_ADS_REWARD_UNTIL_DATE, "");
        ParsePosition pos = new ParsePosition(0);
        // The ParsePosition form returns null instead of throwing; the isEmpty check runs first,
        // so an empty stored value never reaches before().
        Date noAdsUntil = mDateTimeFormat.parse(noAdsUntilDate, pos);
        // A reward earned within the last five days makes "now" earlier than the stored expiry, so
        // no ad SDK is started and the banner field stays null.
        if (!TextUtils.isEmpty(noAdsUntilDate) && mCal.getTime().before(noAdsUntil)) {
            sIsNoAdsRewardValid = true;
            // Remove ads
            updateAdsVisibility();
            return;
        }
        // Init ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Banner
        mBannerAdView = findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        mBannerAdView.loadAd(adRequest);
        // Interstitial
        loadInterstitial();
        // Audience network
        AudienceNetworkAds
                .buildInitSettings(ShowScheduleActivityScrollToolbar.this)
                .initialize();
        // Reward
        AdRequest adRequestReward = new AdRequest.Builder().build();
        // A loaded rewarded ad is kept for onFinishNoAdsDialog; if the no-ads dialog is already
        // open, it is told that the reward is available.
        RewardedAd.load(ShowScheduleActivityScrollToolbar.this, ADMOB_REWARD_AD_UNIT_ID,
                adRequestReward, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        mIsRewardReady = false;
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        mIsRewardReady = true;
                        if (mNoAdsDialogFragment != null) {
                            mNoAdsDialogFragment.setRewardReady(true);
                        }
                    }
                });
    }

    private void loadInterstitial() {
        // Both the request and the load callback check allowAds, so an ad that finishes loading
        // after a purchase or reward is dropped.
        if (allowAds()) {
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            InterstitialAd.load(ShowScheduleActivityScrollToolbar.this,
                    "<ADMOB_INTERSTITIAL_AD_UNIT_ID>", interstitialRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    if (allowAds()) {
                        // An ad that was asked for is shown at once; otherwise it is kept for
                        // showInterstitial.
                        if (mShowInterstitialOnLoad) {
                            interstitialAd.show(ShowScheduleActivityScrollToolbar.this);
                        } else {
                            mInterstitial = interstitialAd;
                        }
                    }
                    mShowInterstitialOnLoad = false;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // On failure, the pending show request is dropped and the next swipe removal
                    // may try again.
                    mShowInterstitialOnLoad = false;
                    mShowInterstitialAfterLineRemove = true;
                }
            });
        }
    }

    /**
     * Shows a cached interstitial and uses it up; with none cached, it only marks the next load to
     * be shown and does not start one.
     */
    private void showInterstitial() {
        if (allowAds()) {
            if (mInterstitial != null) {
                mInterstitial.show(ShowScheduleActivityScrollToolbar.this);
                mShowInterstitialOnLoad = false;
                mInterstitial = null;
            } else {
                mShowInterstitialOnLoad = true;
            }
        }
    }

    public static boolean allowAds() {
        // Ads are allowed only while neither the earned reward nor the subscription is active.
        return !sIsNoAdsRewardValid && !sIsNoAdsSubscriptionPurchased;
    }

    private void updateAdsVisibility() {
        if (allowAds()) {
            if (mMenu != null) {
                mMenu.findItem(R.id.menu_ic_action_no_ads).setVisible(true);
                mMenu.findItem(R.id.menu_action_no_ads).setVisible(true);
            }
        } else {
            // The banner view is looked up by id because mBannerAdView is null when ads were never
            // started.
            findViewById(R.id.adview).setVisibility(View.GONE);
            if (mMenu != null) {
                mMenu.findItem(R.id.menu_ic_action_no_ads).setVisible(false);
                mMenu.findItem(R.id.menu_action_no_ads).setVisible(false);
            }
        }
    }

    @Override
    public void refreshSchedule(MyRecyclerViewAdapter.CardViewHolder cardViewHolder) {
        // Cards are refreshed only in multi-line mode; when a card reports 24 lines, it is
        // scrolled to the top of the list.
        if (mMultiLinesDisplay) {
            mRecyclerViewAdapter.showSchedule(cardViewHolder);
            if (cardViewHolder.getNumLines() == 24) {
                mRecyclerLayoutManager.scrollToPositionWithOffset(
                        cardViewHolder.getAdapterPosition(), 0);
            }
        }
    }

    @Override
    public void onBusLineSelected(int position) {
        Bundle bundle = new Bundle();
        // The position indexes mBusLines, the same list that showLineSelectionDialog passed to the
        // picker.
        bundle.putString(PARAM_LINE_ID, mBusLines.get(position).getLine_Num());
        bundle.putString(PARAM_NUM_LINES, mMultiLinesDisplay ?
                String.valueOf(mRecyclerViewAdapter.getItemCount()) : "Single Line");
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, 1f);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        mFirebaseAnalytics.logEvent(EVENT_ADD_LINE, bundle);
        // Add the selected bus-line to recyclerview's adapter
        if (mMultiLinesDisplay || mRecyclerViewAdapter.isEmpty()) {
            int scrollPos =
                    mRecyclerViewAdapter.addBusLine(mBusLines.get(position));
            if (scrollPos != -1) {
                mRecyclerLayoutManager.scrollToPositionWithOffset(scrollPos, 0);
            }
        } else {
            // In single-line mode, the line goes to index 0, the index that setMultiLinesDisplay
            // also uses for the title.
            mRecyclerViewAdapter.addBusLine(0, mBusLines.get(position));
        }
        // hide "no lines selected" text
        if (mRecyclerViewAdapter.isEmpty()) {
            mEmptyViewPager.setVisibility(View.VISIBLE);
        } else {
            mEmptyViewPager.setVisibility(View.GONE);
        }
        // if only one line displayed change activity's label to the line number
        if (!mMultiLinesDisplay) {
            // The toolbar shows the line number and name of the line just chosen.
            getSupportActionBar().setTitle(mBusLines.get(position).getLine_Num()
                    + " " + mBusLines.get(position).getName());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only completed purchases count; pending ones are skipped here until they are
                // reported as purchased.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (purchase.getSkus().contains(INAPP_SUB_NOADS_3MO)) {
                        sIsNoAdsSubscriptionPurchased = true;
                        updateAdsVisibility();
                        // Check if the purchase is acknowledged.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(
                                                BillingResult billingResult) {
                                            // No Action Required
                                        }
                                        });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFinishNoAdsDialog(int dialogResult) {
        // Dialog results are 1 for buying the subscription, 2 for watching a rewarded ad and 0 for
        // an interstitial instead.
        if (dialogResult == 1) {
            // In-app purchase selected
            // Launch the billing flow
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(mNoAdsSku)
                    .build();
            // The outcome arrives later in onPurchasesUpdated, not here.
            mBillingClient.launchBillingFlow(this, flowParams);
        } else if (dialogResult == 2) {
            // Show Rewarded Ad
            if (mRewardedAd != null) {
                OnUserEarnedRewardListener rewardCallback =
                        new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {
                                // Store date when no ads option expires
                                Calendar calUntil =
                                        Calendar.getInstance(TimeZone.getTimeZone("Europe/Belgrade"));
                                // The reward lasts five days from now; the expiry is stored with
                                // minutes, so startAds can compare it on later starts.
                                calUntil.add(Calendar.DATE, 5);
                                mEditor.putString(NO_ADS_REWARD_UNTIL_DATE,
                                        mDateTimeFormat.format(calUntil.getTime()));
                                mEditor.commit();
                                sIsNoAdsRewardValid = true;
                                // Remove ads
                                updateAdsVisibility();
                            }
                        };
                mRewardedAd.show(this, rewardCallback);

            }
        } else if (dialogResult == 0) {
            // Show Interstitial Ad
            mShowInterstitialOnLoad = true;
            loadInterstitial();
        }
    }

    /**
     * Background update check: new Remote Config bus lines win and end the check; otherwise the
     * web service is asked for the latest schedule date and download address. An empty result
     * means success and any other string is the error.
     */
    public class TaskCheckForNewLineNewSchedule extends AsyncTask<Date, Void, String> {
        boolean mNewBusLines = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Date... dates) {
            // When new lines are in the database, or still waiting from an earlier run, the
            // schedule date check is skipped.
            if (checkNewBuslinesAndUpdate()) {
                mNewBusLines = true;
                return "";
            }
            // Without a date argument, string2Date's fallback date is used as the reference.
            Date lastScheduleDate = string2Date("");
            if (dates.length > 0) {
               lastScheduleDate = dates[0];
            }
            if (!isOnline()) {
                return getString(R.string.no_internet);
            }
            LatestScheduleUpdate latestScheduleUpdate = null;
            String errorMsg = "";
            try {
                latestScheduleUpdate = WebServiceHelper.httpGetScheduleDate(
                        lastScheduleDate, WebServiceHelper.SCHEDULE_LIST_JGSP_URL);
            } catch (Exception e) {
                errorMsg = e.getMessage();
            }
            // update schedule download adress
            if (latestScheduleUpdate != null && latestScheduleUpdate.mLatestScheduleUpdateURL != null) {
                mEditor.putString(SCHEDULE_UPDATE_URL,
                        latestScheduleUpdate.mLatestScheduleUpdateURL);
                mEditor.putInt(SCHEDULE_UPDATE_PARSE_TYPE, latestScheduleUpdate.mParsingType);
                mEditor.commit();
            }
            // update latest schedule date
            if (latestScheduleUpdate != null && latestScheduleUpdate.mLatestAvailableScheduleDate != null) {
               // The latest known schedule date only moves forward; an older server date is
               // ignored.
               if (mLatestSchedule.compareTo(latestScheduleUpdate.mLatestAvailableScheduleDate) < 0) {
                   mLatestSchedule = latestScheduleUpdate.mLatestAvailableScheduleDate;
               }
            }
            return errorMsg;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // On success, the check date is recorded and promptUpdate decides whether to show the
            // update controls; the latest schedule date is saved only when no error occurred.
            if (mNewBusLines || "".equals(errorMessage)) {
                // there is new schedule data or new bus lines
                if (errorMessage.equals("")) {
                    mEditor.putString(SCHEDULE_UPDATE, mDateFormat.format(mLatestSchedule));
                }
                mScheduleUpdateCheck = mCal.getTime();
                mEditor.putString(SCHEDULE_UPDATE_CHECK, mDateFormat.format(mScheduleUpdateCheck));
                mEditor.commit();
                promptUpdate(mNewBusLines);
            } else {
                //if schedule not checked for two weeks prompt for suspicious update
                Calendar scheduleUpdateCheck =
                        Calendar.getInstance(TimeZone.getTimeZone("Europe/Belgrade"));
                scheduleUpdateCheck.setTime(mScheduleUpdateCheck);
                // Whole days since the last successful check; a check 20 days ago gives 20 ×
                // 86,400,000 ms ÷ 86,400,000 = 20, which reaches 14 and switches the message.
                long updateDelay = (mCal.getTimeInMillis()
                        - scheduleUpdateCheck.getTimeInMillis()) / (24 * 3600 * 1000);
                if (updateDelay >= 14) {
                    mUpdateMsgResource = R.string.update_unknown;
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Blocks on Firebase tasks, so it must run on a background thread, as it does from the check
     * task. It returns true when new bus lines are stored in the database, or were stored earlier
     * and no schedule update has followed.
     */
    private boolean checkNewBuslinesAndUpdate() {
        final String NEW_BUS_LINES_FIELD = "bus_lines_json";
        final String NEW_BUS_LINES_VERSION_FIELD = "bus_lines_version";
        boolean newLinesAvailable =
                mPreferenceVals.getBoolean(SP_NEW_BUSLINES_VERSION_SCHEDULE_UPDATE, false);
        // The pending flag returns true without contacting Remote Config until a schedule update
        // clears it.
        if (newLinesAvailable) {
            // new lines are downloaded but schedule is not yet
            return newLinesAvailable;
        }
        long currentBuslinesVersion =
                mPreferenceVals.getLong(SP_CURRENT_BUSLINES_VERSION, DEFAULT_BUSLINES_VERSION);
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Remote values are fetched again only when the cached ones are at least 12 hours old.
        long cacheExpiration = 3600 * 12; // 12 hours in seconds.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpiration)
                .build();
        Map<String, Object> defaultConfigMap = new HashMap<>();
        // The defaults mirror the local version and an empty list, so a missing remote key reports
        // no new lines.
        defaultConfigMap.put(NEW_BUS_LINES_VERSION_FIELD, currentBuslinesVersion);
        defaultConfigMap.put(NEW_BUS_LINES_FIELD, "[]");

        try {
            Tasks.await(firebaseRemoteConfig.setConfigSettingsAsync(configSettings));
            Tasks.await(firebaseRemoteConfig.setDefaultsAsync(defaultConfigMap));
            Tasks.await(firebaseRemoteConfig.fetch());
            Tasks.await(firebaseRemoteConfig.activate());
            // New lines exist only when the remote version is strictly greater than the stored
            // one.
            newLinesAvailable = currentBuslinesVersion <
                    firebaseRemoteConfig.getLong(NEW_BUS_LINES_VERSION_FIELD);
            if (newLinesAvailable){
                SQLiteDatabase db = new MySQLiteHelper(this).getWritableDatabase();
                try {
                    // The table is emptied and refilled inside one transaction, so a JSON error
                    // rolls back to the old lines.
                    db.execSQL("BEGIN TRANSACTION");
                    JSONArray newBusLines = new JSONArray(firebaseRemoteConfig.getString(NEW_BUS_LINES_FIELD));
                    String createTable = "CREATE TABLE IF NOT EXISTS bus_lines ( _id integer"
                            + " primary key autoincrement, urban_suburban numeric not null, "
                            + "line_num text not null, name text not null, legend text not null, "
                            + "id_jgsp_a integer not null, id_jgsp_b integer not null);";
                    db.execSQL(createTable);
                    // Every existing row is removed, so the remote JSON replaces the whole table.
                    db.execSQL("DELETE FROM bus_lines;");
                    for (int i = 0; i < newBusLines.length(); i++) {
                        JSONObject busLine = newBusLines.getJSONObject(i);
                        String insertStr = "INSERT INTO bus_lines VALUES(?, ?, ?, ?, ?, ?, ?);";
                        // The values must be in the table's column order: id, urban/suburban flag,
                        // number, name, legend and the two direction ids.
                        db.execSQL(insertStr, new Object[]{
                                busLine.getInt("id"),
                                busLine.getInt("urban_sub"),
                                busLine.getString("line_num"),
                                busLine.getString("name"),
                                busLine.getString("legend"),
                                busLine.getInt("id_jgsp_a"),
                                busLine.getInt("id_jgsp_b")});
                    }
                    db.execSQL("COMMIT;");
                    // Log update to firebase that new buslines have been downloaded
                    Bundle busLinesUpdateRequestBundle = new Bundle();
                    busLinesUpdateRequestBundle.putString(PARAM_UPDATE_TYPE, "lines");
                    mFirebaseAnalytics.logEvent(EVENT_UPDATE, busLinesUpdateRequestBundle);
                } catch (JSONException e) {
                    db.execSQL("ROLLBACK;");
                    db.close();
                    // The JSON error is rethrown after rollback and caught below, which logs it
                    // and returns false.
                    throw e;
                }
                db.close();
                // The new version and the pending flag are saved only after a successful commit.
                mEditor.putLong(SP_CURRENT_BUSLINES_VERSION,
                        firebaseRemoteConfig.getLong(NEW_BUS_LINES_VERSION_FIELD));
                mEditor.putBoolean(SP_NEW_BUSLINES_VERSION_SCHEDULE_UPDATE, true);
                mEditor.commit();
            }
            return newLinesAvailable;
        } catch (ExecutionException e) {
            // Failed or interrupted Firebase calls and bad JSON are logged to analytics and
            // reported as no new lines.
            Bundle exBundle = new Bundle();
            exBundle.putString(PARAM_EXCEPTION_MESSAGE, e.getMessage());
            mFirebaseAnalytics.logEvent(EVENT_EXCEPTION, exBundle);
        } catch (InterruptedException e) {
            Bundle exBundle = new Bundle();
            exBundle.putString(PARAM_EXCEPTION_MESSAGE, e.getMessage());
            mFirebaseAnalytics.logEvent(EVENT_EXCEPTION, exBundle);
        } catch (JSONException e) {
            Bundle exBundle = new Bundle();
            exBundle.putString(PARAM_EXCEPTION_MESSAGE, e.getMessage());
            mFirebaseAnalytics.logEvent(EVENT_EXCEPTION, exBundle);
        }
        return false;
    }

    private void updateSchedule() {
        // A cached interstitial is shown, or the next one loaded is marked for showing, before the
        // download starts.
        showInterstitial();
        // A download already running is not started a second time.
        if (mScheduleUpdateTask == null) {
            mScheduleUpdateTask = new ScheduleUpdateTask();
            mScheduleUpdateTask.execute();
        }
    }

    private void promptUpdate(boolean isNewBuslines) {
        // The controls show for new lines, or when the newest schedule is already in effect and
        // newer than the last download; otherwise the message is cleared.
        if (isNewBuslines || (mLatestSchedule.before(mCal.getTime())  // latestSchedule < today
                &&  mLatestSchedule.compareTo(mScheduleUpdated) > 0)) { // current schedule older
            // While a download is running, the controls are left as ScheduleUpdateTask set them.
            if (mScheduleUpdateTask == null) {
                // This loads an interstitial into the cache without showing it, so updateSchedule
                // can show it at once.
                mShowInterstitialOnLoad = false;
                loadInterstitial();
                mUpdateButton.setVisibility(View.VISIBLE);
                if (isNewBuslines) {
                    mUpdateMsgResource = R.string.update_buslines;
                } else {
                    mUpdateMsgResource = R.string.update_schedule;
                }
                mUpdateMsgText.setText(getUpdateMsg());
                mUpdateCtrlView.setVisibility(View.VISIBLE);
            }
        } else {
            mUpdateMsgResource = 0;
            mUpdateMsgText.setText(getUpdateMsg());
        }
    }

    private void displayMessage(String message) {
        // Null or empty messages are ignored, so restoring a state without a message changes
        // nothing.
        if (!TextUtils.isEmpty(message) ) {
            mMessage = message;
            mUpdateCtrlView.setVisibility(View.VISIBLE);
            mMsgText.setVisibility(View.VISIBLE);
            mMsgText.setText(mMessage);
            mUpdateHideButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save message text status
        if (!TextUtils.isEmpty(mMessage)) {
            outState.putString(MESSAGE, mMessage);
        }
        if (mBusLines != null) {
            outState.putParcelableArrayList(BUS_LINES, mBusLines);
        }
        super.onSaveInstanceState(outState);
    }

    private void setLowBusesDisplay(boolean display) {
        mLowBusesDisplay = display;
        // The menu and the adapter may not exist yet, as during onCreate; the value is still
        // stored.
        if (mMenu != null) {
            mMenu.findItem(R.id.menu_action_low_buses).setChecked(mLowBusesDisplay);
        }
        if (mRecyclerViewAdapter != null) {
            mRecyclerViewAdapter.setLowBus(mLowBusesDisplay);
        }
        mEditor.putBoolean(LOW_BUSES_DISPLAY, mLowBusesDisplay);
        mEditor.commit();
    }

    private void setMultiLinesDisplay(boolean display) {
        mMultiLinesDisplay = display;
        // if only one line displayed change activity's label to the line number
        if (mMultiLinesDisplay) {
            getSupportActionBar().setTitle(R.string.app_name);
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        } else {
            // The title in single-line mode comes from the first card; with no cards, the title is
            // left unchanged.
            BusLines bl = mRecyclerViewAdapter.getBusLine(0);
            if (bl != null) {
                getSupportActionBar().setTitle(bl.getLine_Num()
                        + " " + bl.getName());
            }
            // Detaching the helper turns off dragging and swiping while one line is shown.
            mItemTouchHelper.attachToRecyclerView(null);
        }
        if (mMenu != null) {
            mMenu.findItem(R.id.menu_action_num_lines).setTitle(
                    getResources().getQuantityString(R.plurals.menu_num_lines,
                            mMultiLinesDisplay ? 2 : 1));
        }
        if (mRecyclerViewAdapter != null) {
            mRecyclerViewAdapter.setMultiLinesDisplay(mMultiLinesDisplay);
        }
        // The chosen mode is persisted, so onCreate restores it on the next start.
        mEditor.putBoolean(MULTI_LINES_DISPLAY, mMultiLinesDisplay);
        mEditor.commit();
    }

    /**
     * Downloads the schedule in the background, shows progress while it runs and reports success
     * or failure in the update area.
     */
    private class ScheduleUpdateTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            mUpdateCtrlView.setVisibility(View.VISIBLE);
            mUpdateButton.setVisibility(View.GONE);
            mUpdateProgressView.setVisibility(View.VISIBLE);
            mUpdateMsgResource = R.string.update_progress;
            // The progress text comes straight from the resource and is not formatted with a date.
            mUpdateMsgText.setText(mUpdateMsgResource);
        }

        @Override
        protected String doInBackground(Void... params) {
            if (!isOnline()) {
                return getString(R.string.no_internet);
            }
            String errorMessage = "";
            try {
                // Uses the address and parser type saved by the last update check, or the
                // WebServiceHelper defaults when no check has stored any.
                String updateUrl = mPreferenceVals.getString(SCHEDULE_UPDATE_URL,
                        WebServiceHelper.SCHEDULE_UPDATE_JGSP_URL);
                int parsingType = mPreferenceVals.getInt(SCHEDULE_UPDATE_PARSE_TYPE, WebServiceHelper.PARSING_JGSP);
                WebServiceHelper.httpUpdateSchedule(ShowScheduleActivityScrollToolbar.this,
                        updateUrl, parsingType,
                        BusStopsDataSource.getBusStopsDataSource(ShowScheduleActivityScrollToolbar.this));
                Bundle bundle = new Bundle();
                bundle.putString(PARAM_UPDATE_TYPE, "schedule");
                mFirebaseAnalytics.logEvent(EVENT_UPDATE, bundle);
            } catch (Exception e) {
                errorMessage = getString(R.string.update_app);
            }
            return errorMessage;
        }

        @Override
        protected void onPostExecute(final String errorMessage) {
            mUpdateProgressView.setVisibility(View.GONE);
            // if update is success then:
            //  - Store schedule update date
            //  - Show success msg
            // else: show Update failure msg
            if (errorMessage.equals("")) {
                // Success records today's date, the current version code and clears the pending
                // bus-line flag, then redraws all cards from the new data.
                mScheduleUpdated = mCal.getTime();
                mEditor.putString(SCHEDULE_UPDATED, mDateFormat.format(mScheduleUpdated));
                mEditor.putInt(LAST_VERSION, VERSION_CODE);
                // Remove msg that new buslines were downloaded
                mEditor.putBoolean(SP_NEW_BUSLINES_VERSION_SCHEDULE_UPDATE, false);
                mEditor.commit();
                mRecyclerViewAdapter.notifyDataSetChanged();
                mUpdateMsgResource = R.string.update_success;
                mUpdateMsgText.setText(mUpdateMsgResource);
            } else {
                mUpdateMsgResource = R.string.update_fail;
                mUpdateMsgText.setText(mUpdateMsgResource);
                // The error text follows the failure message after a dash.
                mUpdateMsgText.append(" - " + errorMessage);
            }
            mUpdateHideButton.setVisibility(View.VISIBLE);
            // Clearing the field allows the next update to start.
            mScheduleUpdateTask = null;
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Maps bus line IDs of versions before 21 to the current IDs
    private long migrateLineId(long oldID) {
        // Ids 43–45 move down by 19 and 31–42 by 20, so 43 becomes 24 and 31 becomes 11; 82, 83,
        // 85 and 86 get fixed ids, and any other id is returned unchanged.
        long newID = oldID;

        switch ((int) oldID) {
            case 43:
                newID = oldID - 19;
                break;
            case 44:
                newID = oldID - 19;
                break;
            case 45:
                newID = oldID - 19;
                break;
            case 31:
                newID = oldID - 20;
                break;
            case 32:
                newID = oldID - 20;
                break;
            case 33:
                newID = oldID - 20;
                break;
            case 34:
                newID = oldID - 20;
                break;
            case 35:
                newID = oldID - 20;
                break;
            case 36:
                newID = oldID - 20;
                break;
            case 37:
                newID = oldID - 20;
                break;
            case 38:
                newID = oldID - 20;
                break;
            case 39:
                newID = oldID - 20;
                break;
            case 40:
                newID = oldID - 20;
                break;
            case 41:
                newID = oldID - 20;
                break;
            case 42:
                newID = oldID - 20;
                break;
            case 82:
                newID = 23;
                break;
            case 83:
                newID = 27;
                break;
            case 85:
                newID = 28;
                break;
            case 86:
                newID = 29;
                break;
        }
        return newID;
    }
}
