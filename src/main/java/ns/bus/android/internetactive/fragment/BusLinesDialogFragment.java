/*
 * Shows a titled dialog that lists the bus lines passed in its arguments and reports the tapped
 * row to the host activity. onAttach binds the host as the listener, and onCreateView reads the
 * list. onViewCreated wires the adapter, the click handler and the optional banner ad, which
 * onDestroy releases.
 */
package ns.bus.android.internetactive.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

import ns.bus.android.internetactive.R;
import ns.bus.android.internetactive.activity.ShowScheduleActivityScrollToolbar;
import ns.bus.android.internetactive.adapter.MyCursorAdapter;
import ns.bus.android.internetactive.model.BusLines;

/**
 * Prikaz MATERIAL dijaloga za izbor linije.
 *
 */
public class BusLinesDialogFragment extends AppCompatDialogFragment {

    private List<BusLines> mBusLines;

    /** Argument ključ. */
    public static final String BUS_LINES_KEY = "bus_lines_key";

    private OnBusLineSelectedListener mListener;
    public interface OnBusLineSelectedListener {
        void onBusLineSelected(int position);
    }

    private AdView mBannerAdView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Requires arguments that hold a parcelable list under BUS_LINES_KEY, because
        // getArguments() is used without a null check.
        mBusLines = args.getParcelableArrayList(BUS_LINES_KEY);

        // getDialog() is only non-null when the fragment is shown as a dialog, so this class must
        // be used that way.
        getDialog().setTitle(R.string.add_line_spinner_prompt);
        return inflater.inflate(R.layout.buslines_dialog_fragment, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement the callback, and the rethrown exception names that
            // context so a broken contract is easy to trace.
            mListener = (OnBusLineSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnBusLineSelectedListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set up the ListView
        final ListView listView = view.findViewById(R.id.list);
        ListAdapter adapter = new MyCursorAdapter(getActivity(), mBusLines);
        listView.setAdapter(adapter);

        // set on item selected
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Reports before dismissing. The position is the row index into the list given to
                // the adapter, so tapping the third row sends 2.
                mListener.onBusLineSelected(position);
                dismiss();
            }
        });


        // The ad view is only stored in the field when an ad is loaded, so onDestroy has nothing
        // to release when ads are off.
        if (ShowScheduleActivityScrollToolbar.allowAds()) {
            // AdView
            mBannerAdView = view.findViewById(R.id.adview);
            AdRequest adRequest = new AdRequest.Builder().build();
            mBannerAdView.loadAd(adRequest);

        } else {
            view.findViewById(R.id.adview).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null when ads were disabled, so only a loaded banner is destroyed.
        if (mBannerAdView != null) mBannerAdView.destroy();
    }
}
