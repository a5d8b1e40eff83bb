/*
 * Shows a dialog with a transparent window background that offers removal of ads, either by an
 * in-app purchase or by a reward, and tells the host activity which choice was made. newInstance
 * records two flags, and onViewCreated reads them, animates the arrow image and wires the buttons.
 * Each button stores its code in returnValue and then dismisses. onDismiss passes that value to
 * the host, so closing the dialog any other way reports RETURN_NO_CHOICE. setRewardReady can
 * update the reward button later, once the view exists.
 */
package ns.bus.android.internetactive.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.SkuDetails;

import ns.bus.android.internetactive.R;

/**
 * Prikaz Dialoga za brisanje oglasa.
 */
public class NoAdsDialogFragment extends DialogFragment {

    /** Povratne vrijednosti dijaloga. */
    public static final int RETURN_NO_CHOICE = 0;
    /**
     * Codes sent to onFinishNoAdsDialog. Only the button handlers move the value away from
     * RETURN_NO_CHOICE.
     */
    public static final int RETURN_NOADS_IAP = 1;
    public static final int RETURN_REWARD = 2;

    private static final String HAS_NOADS_SKU = "hasNoAdsSku";
    private static final String IS_REWARD_READY = "isRewardReady";

    /**
     * Written by a button handler just before dismiss() and read once in onDismiss.
     */
    private int returnValue = RETURN_NO_CHOICE;

    private Button mRewardButton;

    /**
     * Interface to return data back to parent Activity after closing a dialog. */
    public interface NoAdsDialogListener {
        void onFinishNoAdsDialog(int returnValue);
    }

    public NoAdsDialogFragment() {
        // Prazan konstruktor je vezan za DialogFragment
    }

    /**
     * Only whether the SKU exists is stored, as a boolean, so the SkuDetails object itself is not
     * kept. A null SKU hides the purchase option.
     */
    public static NoAdsDialogFragment newInstance(@Nullable SkuDetails noAdsSku,
                                                  boolean isRewardReady) {
        NoAdsDialogFragment frag = new NoAdsDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean(HAS_NOADS_SKU, noAdsSku != null);
        args.putBoolean(IS_REWARD_READY, isRewardReady);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Requires the fragment to be shown as a dialog, because getDialog() and its window are used
     * directly to clear the background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.no_ads_dialog_fragment, container);
        // Transparent background
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // The host activity must implement NoAdsDialogListener, since it is cast to that type when
        // the dialog closes.
        final Activity activity = getActivity();
        ((NoAdsDialogListener) activity).onFinishNoAdsDialog(returnValue);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        final boolean hasNoAdsSku = args.getBoolean(HAS_NOADS_SKU, false);
        final boolean isRewardReady = args.getBoolean(IS_REWARD_READY, false);

        // Animacija strelice
        TranslateAnimation animation = new TranslateAnimation(0.0f, 500.0f, 0.0f, 0.0f);
        // The arrow moves 500 px to the right over 2000 ms, then back in reverse, and repeats
        // forever.
        animation.setDuration(2000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        View imageView = view.findViewById(R.id.imageView);
        imageView.startAnimation(animation);

        // Listen to dismissal buttons event.
        if(hasNoAdsSku) {
            Button iapButton = view.findViewById(R.id.iap_button);
            iapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnValue = RETURN_NOADS_IAP;
                    dismiss();
                }
            });
        } else {
            // Without a SKU, both the purchase text and the purchase button are hidden rather than
            // left inactive.
            view.findViewById(R.id.iap_text).setVisibility(View.GONE);
            view.findViewById(R.id.iap_button).setVisibility(View.GONE);
        }

        mRewardButton = view.findViewById(R.id.reward_ad_button);
        // Applies the initial reward state. Later calls to setRewardReady can change it.
        setRewardReady(isRewardReady);
    }

    /**
     * This may be called again after the view exists to update the button. It needs mRewardButton,
     * so it must not run before onViewCreated. Passing false also drops the listener set by an
     * earlier true call.
     */
    public void setRewardReady(boolean isRewardReady) {
        if(isRewardReady) {
            mRewardButton.setText(R.string.dialog_no_ads_reward_button);
            mRewardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before dismiss() because onDismiss reads it to report the choice.
                    returnValue = RETURN_REWARD;
                    dismiss();
                }
            });
        } else {
            mRewardButton.setText(R.string.dialog_no_ads_reward_unavailable);
            mRewardButton.setOnClickListener(null);
        }
    }
}
