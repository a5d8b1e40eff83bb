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

/**
 * Spinner adapter over a list of bus lines; item ids come from each line's own id.
 */
public class MyCursorAdapter extends BaseAdapter implements SpinnerAdapter {
    static String LOG_TAG = "MyCursorAdapter";

    private List<BusLines> list_bsl;
    private Activity activity;

    public MyCursorAdapter(Activity activity, List<BusLines> list_bsl) {
        this.activity = activity;
        this.list_bsl = list_bsl;
    }

    @Override
    public int getCount() {
        return list_bsl.size();
    }

    public Object getItem(int position) {
        // The list is read live, so later changes to it show on the next redraw.
        return list_bsl.get(position);
    }

    public long getItemId(int position) {
        return list_bsl.get(position).getId();
    }

    /**
     * convertView is reused when given, so both fields are always rewritten. BaseAdapter's default
     * drop-down view also calls this method.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflator = activity.getLayoutInflater();
            convertView = inflator.inflate(R.layout.spin_layout, null);
        }
        // Display line number and name in the Spinner
        TextView tvline_num = convertView.findViewById(R.id.field1);
        TextView tvline_name = convertView.findViewById(R.id.field2);
        tvline_num.setText(list_bsl.get(position).getLine_Num());
        tvline_name.setText(list_bsl.get(position).getName());
        return convertView;
    }
}
