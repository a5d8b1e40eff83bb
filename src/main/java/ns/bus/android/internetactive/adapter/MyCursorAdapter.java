/*
 * Feeds a Spinner with bus lines, one row per list entry, showing each line's number and name. The
 * adapter reads the list it was given on each call, and getItemId returns the line's own id, not
 * its position. Rows are reused: a layout is inflated only when the Spinner passes no recycled
 * view.
 */
package ns.bus.android.internetactive.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import ns.bus.android.internetactive.R;
import ns.bus.android.internetactive.model.BusLines;

public class MyCursorAdapter extends BaseAdapter implements SpinnerAdapter {
    static String LOG_TAG = "MyCursorAdapter";

    private List<BusLines> busLines;
    private Activity activity;

    public MyCursorAdapter(Activity activity, List<BusLines> busLines) {
        this.activity = activity;
        this.busLines = busLines;
    }

    @Override
    public int getCount() {
        return busLines.size();
    }

    public Object getItem(int position) {
        return busLines.get(position);
    }

    public long getItemId(int position) {
        // Returns the line's id rather than the position, so the Spinner's selected id identifies
        // the bus line.
        return busLines.get(position).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated only when nothing is recycled, with no parent, so the root layout's params
            // come from the Spinner.
            convertView = inflater.inflate(R.layout.spin_layout, null);
        }
        // Display line number and name in the Spinner
        TextView tvline_num = convertView.findViewById(R.id.field1);
        TextView tvline_name = convertView.findViewById(R.id.field2);
        tvline_num.setText(busLines.get(position).getLine_Num());
        tvline_name.setText(busLines.get(position).getName());
        return convertView;
    }
}
