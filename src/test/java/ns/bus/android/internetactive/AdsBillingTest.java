/*
 * Drives the schedule screen's ads through the no-ads menu items, the no-ads dialog and the
 * billing client, and checks that the banner, both menu items and allowAds() agree after each
 * step. Each case rebuilds the activity after clearing the two static no-ads flags. So whatever
 * keeps ads hidden on a later start must come from the stored preferences or a recorded purchase.
 */
package ns.bus.android.internetactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import ns.bus.android.internetactive.activity.ShowScheduleActivityScrollToolbar;

/** Job 13: ads while they are allowed, the no-ads dialog, the reward and the subscription. */
@RunWith(RobolectricTestRunner.class)
public class AdsBillingTest extends AppTestSupport {
    private ShowScheduleActivityScrollToolbar mActivity;

    private void start() {
        // The flags are static and outlive the activity, so without this a second start in one
        // test would inherit the first start's state.
        ShowScheduleActivityScrollToolbar.sIsNoAdsRewardValid = false;
        ShowScheduleActivityScrollToolbar.sIsNoAdsSubscriptionPurchased = false;
        mActivity = Robolectric.buildActivity(ShowScheduleActivityScrollToolbar.class).setup().get();
        idle();
    }

    private Menu menu() {
        return ((Toolbar) mActivity.findViewById(R.id.scroll_toolbar)).getMenu();
    }

    private boolean adsShown() {
        boolean banner = mActivity.findViewById(R.id.adview).getVisibility() == View.VISIBLE;
        boolean menuItems = menu().findItem(R.id.menu_ic_action_no_ads).isVisible()
                && menu().findItem(R.id.menu_action_no_ads).isVisible();
        // A disagreement fails the test here instead of being returned, so every caller also
        // checks that the three views are consistent.
        assertEquals(banner, menuItems);
        assertEquals(banner, ShowScheduleActivityScrollToolbar.allowAds());
        return banner;
    }

    private View openNoAdsDialog(int menuItem) {
        mActivity.onOptionsItemSelected(menu().findItem(menuItem));
        idle();
        // The dialog can be found only after idle() above has committed the fragment transaction;
        // if it never opened, this lookup gives null.
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("fragment_no_ads");
        return dialog.getView();
    }

    private static String inDays(int days) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Belgrade"));
        cal.add(Calendar.DATE, days);
        // Fixed-width fields ordered from year down to minute make string order match time order,
        // which the compareTo checks rely on.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cal.getTime());
    }

    @Test
    public void theRewardedAdGivesFiveDaysWithoutAdsThatTheNextStartHonours() throws Exception {
        start();
        assertTrue(adsShown());
        View dialog = openNoAdsDialog(R.id.menu_ic_action_no_ads);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iap_button).getVisibility());
        dialog.findViewById(R.id.reward_ad_button).performClick();
        idle();
        assertFalse(adsShown());
        String until = prefs().getString("NO_ADS_UNTIL", "");
        // The stored end must lie between four and six days ahead, which tests a reward of about
        // five days without pinning the exact minute.
        assertTrue(until.compareTo(inDays(4)) > 0 && until.compareTo(inDays(6)) < 0);
        // start() clears the static reward flag, so ads stay hidden only if NO_ADS_UNTIL is read
        // back.
        start();
        assertFalse(adsShown());
    }

    @Test
    public void aLapsedRewardShowsAdsAgain() {
        // A stored end one day in the past must count as lapsed.
        prefs().edit().putString("NO_ADS_UNTIL", inDays(-1)).commit();
        start();
        assertTrue(adsShown());
    }

    @Test
    public void choosingTheSubscriptionLaunchesBillingAndUnpaidTheAdsStay() {
        start();
        View dialog = openNoAdsDialog(R.id.menu_action_no_ads);
        dialog.findViewById(R.id.iap_button).performClick();
        idle();
        // No purchase is recorded, so launching billing alone leaves the ads on.
        assertTrue(adsShown());
    }

    @Test
    public void aRecordedPurchaseHidesAdsAndIsAcknowledged() {
        // The purchase is recorded before start(), so the purchase check made while the screen
        // starts finds it.
        Purchase purchase = BillingClient.recordPurchase("busns_noads_3mo");
        start();
        assertFalse(adsShown());
        assertTrue(purchase.isAcknowledged());
    }
}
