/*
 * Shows one card per bus line with that day's departures for both directions, and keeps the card
 * list in step with adds, removes and swaps. Binding resets per-card state and calls showSchedule,
 * which fetches schedule rows and builds the text through formatHourInfo. formatHourInfo sets two
 * adapter-wide flags that onBindViewHolder then reads to add colour keys to the legend, so the
 * flags must be cleared before each showSchedule call. A card click switches the holder between 4
 * and 24 rows and asks the registered RefreshCardInterface to redraw that card. Setting the
 * display mode, day, language or reduced-bus option rebinds every card.
 */
package ns.bus.android.internetactive.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import ns.bus.android.internetactive.BusStopsDataSource;
import ns.bus.android.internetactive.R;
import ns.bus.android.internetactive.activity.MapsActivity;
import ns.bus.android.internetactive.model.BusLines;
import ns.bus.android.internetactive.model.BusSchedule;

import org.json.JSONArray;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.CardViewHolder> {

    /**
     * Backing list in display order; addBusLine, remove and swap change it in place, and
     * getBusLinesJson reports ids in this order.
     */
    private ArrayList<BusLines> mBusLines;
    /**
     * Static because CardViewHolder is a static nested class and can only reach static members, so
     * each new adapter replaces the callback for all cards.
     */
    private static RefreshCardInterface mRefreshCardInterface;

    /**
     * A Calendar constant such as Calendar.SATURDAY; it picks the Saturday, Sunday or weekday
     * columns in showSchedule.
     */
    private int mCurrentDayOfWeek;
    private boolean mShowLowBusInfo;
    private boolean mMultiLinesDisplay = true;

    /**
     * Set by formatHourInfo when a red or green departure is drawn, and read by onBindViewHolder
     * to append the matching legend text.
     */
    private boolean mLowBusLegendRed = false;
    private boolean mLowBusLegendGreen = false;
    private final static int RED_COLOR = Color.rgb(0xEE, 0x66, 0x66);
    private final static int GREEN_COLOR = Color.rgb(0x98, 0xFB, 0x98);
    /**
     * Its time is taken when the adapter is created; both the starting day and the highlighted
     * hour come from it.
     */
    private final Calendar mCal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Belgrade"));

    public MyRecyclerViewAdapter(ArrayList<BusLines> busLines, RefreshCardInterface refreshCardInterface, boolean showLowBusInfo) {
        mBusLines = busLines;
        mRefreshCardInterface = refreshCardInterface;
        mShowLowBusInfo = showLowBusInfo;
        mCurrentDayOfWeek = mCal.get(Calendar.DAY_OF_WEEK);
    }

    @Override
    public void onBindViewHolder(@NonNull final CardViewHolder holder, final int position) {
        BusLines busLines = mBusLines.get(position);
        holder.mNameDirA.setText("");
        holder.mNameDirB.setText("");

        holder.mBusLine = busLines;
        // Each bind starts collapsed at 4 rows; only a click on the card sets 24.
        holder.mNumLines = 4;
        // The flags are shared by all cards, so they are cleared here so one card's coloured
        // departures do not add legend keys to another.
        mLowBusLegendRed = false;
        mLowBusLegendGreen = false;
        holder.mNameDirA.setText(busLines.getNameDirA(holder.mNameDirA.getContext()));
        holder.mNameDirB.setText(busLines.getNameDirB(holder.mNameDirB.getContext()));
        // Must run before the legend check, because it is what sets the two low-bus flags.
        showSchedule(holder);

        // The legend is hidden only when the line has no legend text and no coloured departure was
        // drawn.
        if (TextUtils.isEmpty(busLines.getLegend(holder.mLegend.getContext())) && !mLowBusLegendRed && !mLowBusLegendGreen) {
            holder.mLegend.setVisibility(View.GONE);
        }
        // show legend, followed by reduced bus information
        else {
            // setText replaces earlier content, so the appends below add the colour keys after the
            // line's own legend.
            holder.mLegend.setText(busLines.getLegend(holder.mLegend.getContext()));

            if (mLowBusLegendRed) {
                String text = holder.mLegend.getContext().getString(R.string.legend_low_bus_red);
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
                spannable.setSpan(new ForegroundColorSpan(RED_COLOR), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mLegend.append(" ");
                holder.mLegend.append(spannable);
            }

            if (mLowBusLegendGreen) {
                String text = holder.mLegend.getContext().getString(R.string.legend_low_bus_green);
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
                spannable.setSpan(new ForegroundColorSpan(GREEN_COLOR), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mLegend.append(" ");
                holder.mLegend.append(spannable);
            }

            holder.mLegend.setVisibility(View.VISIBLE);
        }
    }

    public void showSchedule(CardViewHolder holder) {
        // Departures in this hour and the next are highlighted by formatHourInfo.
        int sel_hour = mCal.get(Calendar.HOUR_OF_DAY);
        holder.mScheduleAText.setText("");
        holder.mScheduleBText.setText("");
        long busLineId = holder.mBusLine.getId();
        // Ids above CARD_ID read their schedule from the line that getExampleLineId returns.
        long scheduleLineId = busLineId > BusLines.CARD_ID ? BusLines.getExampleLineId(busLineId) : busLineId;
        BusStopsDataSource dataSource = BusStopsDataSource.getBusStopsDataSource(holder.mScheduleAText.getContext());
        boolean aEmpty = true;
        boolean bEmpty = true;

        // In multi-line mode this passes the current hour and the card's row count (4 or 24);
        // otherwise it passes 4 and 24.
        List<BusSchedule> schedule = dataSource.getSchedule(scheduleLineId, mMultiLinesDisplay ? sel_hour :
                4, mMultiLinesDisplay ? holder.mNumLines :
                24);

        for (BusSchedule bs : schedule) {
            String a, b;
            // Any day other than Saturday or Sunday uses the weekday columns.
            if (mCurrentDayOfWeek == Calendar.SATURDAY) {
                a = bs.getA_sat_min();
                b = bs.getB_sat_min();
            } else if (mCurrentDayOfWeek == Calendar.SUNDAY) {
                a = bs.getA_sun_min();
                b = bs.getB_sun_min();
            } else {
                a = bs.getA_week_min();
                b = bs.getB_week_min();
            }

            // Hours with no departures in a direction are skipped, and a newline is added only
            // between rows, so the text has no leading blank line.
            if (!a.equals("")) {
                if (!aEmpty) {
                    holder.mScheduleAText.append("\n");
                }

                holder.mScheduleAText.append(formatHourInfo(String.format("%02d : ", bs.getHour()), a,
                        bs.getHour() == sel_hour, bs.getHour() == (sel_hour + 1) % 24));
                aEmpty = false;
            }

            if (!b.equals("")) {
                if (!bEmpty) {
                    holder.mScheduleBText.append("\n");
                }

                holder.mScheduleBText.append(formatHourInfo(String.format("%02d : ", bs.getHour()), b,
                        bs.getHour() == sel_hour, bs.getHour() == (sel_hour + 1) % 24));
                bEmpty = false;
            }
        }

        // A direction with no departures shows the no_departure text instead of an empty view.
        if (aEmpty) {
            holder.mScheduleAText.setText(R.string.no_departure);
        }
        if (bEmpty) {
            holder.mScheduleBText.setText(R.string.no_departure);
        }
        if (aEmpty && bEmpty) {
            holder.mLegend.setVisibility(View.GONE);
        }

        // extra example bus lines
        if (busLineId > BusLines.CARD_ID) {
            // Example lines show no direction A schedule, and ids 102 and 103 keep their direction
            // B schedule.
            holder.mScheduleAText.setText("");

            if (busLineId != 102 && busLineId != 103) {
                holder.mScheduleBText.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        // multi-lines display
        if (mMultiLinesDisplay) {
            // Every line gets its own card.
            return mBusLines.size();
        }
        // single line display
        else {
            // Only the first line is shown, and an empty list shows no card.
            return mBusLines.size() > 0 ? 1 : 0;
        }
    }

    public boolean isEmpty() {
        return (this.getItemCount() == 0);
    }

    public int addBusLine(BusLines busLines) {
        // A position of -1 always falls into the append branch in multi-line mode.
        return addBusLine(-1, busLines);
    }

    /**
     * Out-of-range or negative positions append at the end; in single-line mode the line goes to
     * index 0, the one shown. The return value is the line's index found by equals(), or -1.
     */
    public int addBusLine(final int position, final BusLines busLines) {
        // single line display
        if (!mMultiLinesDisplay) {
            // replace if already in list
            mBusLines.remove(busLines);
        }

        // add bus line if not in list already
        if (!mBusLines.contains(busLines)) {
            // Example: with [A, B] in multi-line mode, adding C at position 5 appends it at index
            // 2 and notifies insertion at 2.
            if (mMultiLinesDisplay && (position < 0 || position >= this.getItemCount())) {
                mBusLines.add(busLines);
                notifyItemInserted(this.getItemCount() - 1);
            }
            else {
                // In single-line mode the line was removed above, so it is always put at index 0,
                // the only one shown.
                mBusLines.add(mMultiLinesDisplay ? position : 0, busLines);
                if (mMultiLinesDisplay) {
                    notifyItemInserted(position);
                }
                else {
                    // Index 0 changes which line the single card shows, so the whole set is
                    // rebound.
                    notifyDataSetChanged();
                }
            }
        }

        // return index of added bus line
        for (int i = 0; i < mBusLines.size(); ++i) {
            // Found by equals(), so a duplicate that was not added still returns the index of the
            // copy already in the list.
            if (mBusLines.get(i).equals(busLines)) {
                return i;
            }
        }
        return -1;
    }

    public void remove(int position) {
        // Checked against getItemCount, so in single-line mode only position 0 can be removed.
        if (position >= 0 && position < this.getItemCount()) {
            mBusLines.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void swap(int firstPosition, int secondPosition) {
        // Out-of-range positions leave the list unchanged.
        if (firstPosition >= 0 && firstPosition < this.getItemCount() && secondPosition >= 0 && secondPosition < this.getItemCount()) {
            Collections.swap(mBusLines, firstPosition, secondPosition);
        }
    }

    public BusLines getBusLine(int position) {
        // Returns null instead of throwing for positions outside the list.
        return position >= 0 && position < mBusLines.size() ? mBusLines.get(position) : null;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The parent is given so the card's layout params apply, and attachToRoot is false because
        // RecyclerView adds the view itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.schedule_card, viewGroup, false);
        return new CardViewHolder(v);
    }

    /**
     * Holds one card's views, the line it shows and its current row count; the listener below
     * changes that count.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        private BusLines mBusLine;
        /**
         * Either 4 or 24; onBindViewHolder sets 4 and a click on the card toggles it.
         */
        private int mNumLines;

        private final TextView mNameDirA, mNameDirB, mScheduleAText, mScheduleBText, mLegend;
        private final ImageView mExpand;

        public int getNumLines() {
            return mNumLines;
        }

        CardViewHolder(final View itemView) {
            super(itemView);

            // One listener serves the card and both direction names; onClick uses the view id to
            // tell them apart.
            CardOnClickListener cardOnClickListener = new CardOnClickListener();

            itemView.setOnClickListener(cardOnClickListener);
            mNameDirA = itemView.findViewById(R.id.txt_nameDirectionA);
            mNameDirA.setOnClickListener(cardOnClickListener);
            mNameDirB = itemView.findViewById(R.id.txt_nameDirectionB);
            mNameDirB.setOnClickListener(cardOnClickListener);
            mScheduleAText = itemView.findViewById(R.id.txt_scheduleA);
            mScheduleBText = itemView.findViewById(R.id.txt_scheduleB);
            mExpand = itemView.findViewById(R.id.expand);
            mLegend = itemView.findViewById(R.id.txt_legend);
        }

        private class CardOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(final View v) {
                if (v.getId() == R.id.txt_nameDirectionA || v.getId() == R.id.txt_nameDirectionB) {
                    String dirLine = (v.getId() == R.id.txt_nameDirectionA) ? "A" : "B";
                    long selLineId = mBusLine.getId();
                    // Example lines open the map of the line that getExampleLineId returns, as
                    // showSchedule does for their schedule.
                    selLineId = selLineId > BusLines.CARD_ID ? BusLines.getExampleLineId(selLineId) : selLineId;
                    Context context = v.getContext();
                    Intent intent = new Intent(context, MapsActivity.class);
                    intent.putExtra(MapsActivity.MAP_LINE, selLineId);
                    intent.putExtra(MapsActivity.LINE_DIR, selLineId + dirLine);
                    context.startActivity(intent);
                }
                else {
                    // Toggles between the two sizes: 28 - 4 = 24 and 28 - 24 = 4.
                    mNumLines = 28 - mNumLines;
                    if (mNumLines == 4) {
                        mExpand.setImageResource(R.drawable.expand);
                    }
                    else {
                        mExpand.setImageResource(R.drawable.collapse);
                    }
                    // The count changes but the text is not redrawn here; the callback is expected
                    // to redraw it, and nothing happens if no callback is set.
                    if (mRefreshCardInterface != null) {
                        mRefreshCardInterface.refreshSchedule(CardViewHolder.this);
                    }
                }
            }
        }
    }

    /**
     * Rebinding makes the names and legend be read again from each view's Context.
     */
    public void setLanguage() {
        notifyDataSetChanged();
    }

    public void setCurrentDayOfWeek(final int currentDayOfWeek) {
        mCurrentDayOfWeek = currentDayOfWeek;
        notifyDataSetChanged();
    }

    public void setMultiLinesDisplay(final boolean multiLinesDisplay) {
        mMultiLinesDisplay = multiLinesDisplay;
        notifyDataSetChanged();
    }

    public void setLowBus(final boolean showLowBusInfo) {
        mShowLowBusInfo = showLowBusInfo;
        notifyDataSetChanged();
    }

    /**
     * Gets BusLines' identities list in JSON format
     * @return list of identities in JSON format
     */
    public JSONArray getBusLinesJson() {
        // Holds only the line ids, in display order.
        JSONArray busLinesJson = new JSONArray();

        // return JSON format
        for (BusLines busLines : mBusLines) {
            busLinesJson.put(busLines.getId());
        }
        return busLinesJson;
    }

    /**
     * Builds one schedule row from the hour label and the space-separated minutes, colouring
     * reduced-bus entries and highlighting the current and next hour.
     */
    private CharSequence formatHourInfo(final String hourText, final String busSchedule, final boolean isCurrentHour, final boolean isNextHour) {
        CharSequence formattedText = hourText;

        // split by spaces
        for (String text : busSchedule.split(" ")) {
            // Repeated spaces in the schedule give empty tokens, which are skipped.
            if (TextUtils.isEmpty(text)) {
                continue;
            }

            // remove C or Z
            char firstCharUpper = text.charAt(0);
            // The C or Z prefix is stripped even when reduced-bus info is off; only the colouring
            // depends on that option.
            if (firstCharUpper == 'C' || firstCharUpper == 'Z') {
                text = text.substring(1);
            }

            // highlight reduced bus information
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
            // Example: "C05 12 Z40" becomes "05 12 40 " with 05 in red and 40 in green, and both
            // legend flags are set.
            if (firstCharUpper == 'C' && mShowLowBusInfo) {
                mLowBusLegendRed = true;
                spannable.setSpan(new ForegroundColorSpan(RED_COLOR), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (firstCharUpper == 'Z' && mShowLowBusInfo) {
                mLowBusLegendGreen = true;
                spannable.setSpan(new ForegroundColorSpan(GREEN_COLOR), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Each entry is followed by a space, so the row ends with a trailing space.
            formattedText = TextUtils.concat(formattedText, spannable, " ");
        }

        if (isCurrentHour || isNextHour) {
            CharacterStyle formatSpan;
            // When reduced-bus colours are in use, the hour is underlined so it does not clash
            // with the red and green.
            if (mShowLowBusInfo) {
                formatSpan = new UnderlineSpan();
            }
            else {
                int isCurrent = isCurrentHour ? 0 : 1;
                // The current hour gets rgb(FF, 8A, 77); the next hour adds 0x25 and 0x2A, giving
                // the lighter rgb(FF, AF, A1).
                formatSpan = new ForegroundColorSpan(Color.rgb(0xFF, 0x8A + 0x25 * isCurrent, 0x77 + 0x2A * isCurrent));
            }

            Spannable spannable = Spannable.Factory.getInstance().newSpannable(formattedText);
            // The span covers the whole row, hour label included, laid over any red or green spans
            // already in it.
            spannable.setSpan(formatSpan, 0, formattedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            formattedText = spannable;
        }
        return formattedText;
    }
}
