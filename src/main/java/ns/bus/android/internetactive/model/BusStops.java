package ns.bus.android.internetactive.model;

/**
 * A bus stop: its coordinates are whole numbers of micro-degrees.
 */
public class BusStops {

    private long id;
    private int longitude;
    private int latitude;
    /**
     * Distance in metres from a chosen point, set by whoever sorts the stops by it.
     */
    public float distance;

    public BusStops(int longitude, int latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public long getId() {
        return id;
    }

    public void setId(long _id) {
        id = _id;
    }

    public int getLongitude() {
        return longitude;
    }

    public int getLatitude() {
        return latitude;
    }

    /**
     * Two stops are the same stop when their coordinates match; the id is ignored, since a stop
     * read from the web has none yet.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BusStops)) {
            return false;
        }
        final BusStops other = (BusStops) obj;
        return this.longitude == other.longitude && this.latitude == other.latitude;
    }
}
