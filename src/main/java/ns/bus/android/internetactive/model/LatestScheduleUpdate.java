package ns.bus.android.internetactive.model;

import java.util.Date;

/**
 * Informacije o zadnjem novom rasporedu.
 */
public class LatestScheduleUpdate {

    // Latest Available Time table
    public Date mLatestAvailableScheduleDate = null;
    /**
     * Null values and zeros mean no update information has been set.
     */
    public String mLatestScheduleUpdateURL = null;
    public int mParsingType = 0;
    public int mLatestMessageID = 0;
    // End Latest Available TT
}
