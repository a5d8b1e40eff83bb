/*
 * Callback a card's click uses to ask for its schedule redrawn.
 */
package ns.bus.android.internetactive.adapter;

public interface RefreshCardInterface {
    void refreshSchedule(MyRecyclerViewAdapter.CardViewHolder holder);
}
