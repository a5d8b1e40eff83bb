/*
 * Plain data holder that groups a line id, an hour and six minute strings named by direction (a or
 * b) and by day kind (week, sat or sun). It has no logic of its own, and callers fill it through
 * the setters.
 */
package ns.bus.android.internetactive.model;

/**
 * Modelira jedan sat plana za jednu liniju.
 */
public class BusSchedule {
    private long line_id;
    private int hour;
    /**
     * The string fields stay null until they are set, unlike line_id and hour, which default to 0.
     */
    private String a_week_min;
    private String a_sat_min;
    private String a_sun_min;
    private String b_week_min;
    private String b_sat_min;
    private String b_sun_min;


    public long getLine_id() {
        return line_id;
    }

    public void setLine_id(long line_id) {
        this.line_id = line_id;
    }


    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }


    public String getA_week_min() {
        return a_week_min;
    }

    public void setA_week_min(String a_week_min) {
        this.a_week_min = a_week_min;
    }


    public String getA_sat_min() {
        return a_sat_min;
    }

    public void setA_sat_min(String a_sat_min) {
        this.a_sat_min = a_sat_min;
    }


    public String getA_sun_min() {
        return a_sun_min;
    }

    public void setA_sun_min(String a_sun_min) {
        this.a_sun_min = a_sun_min;
    }


    public String getB_week_min() {
        return b_week_min;
    }

    public void setB_week_min(String b_week_min) {
        this.b_week_min = b_week_min;
    }


    public String getB_sat_min() {
        return b_sat_min;
    }

    public void setB_sat_min(String b_sat_min) {
        this.b_sat_min = b_sat_min;
    }


    public String getB_sun_min() {
        return b_sun_min;
    }

    public void setB_sun_min(String b_sun_min) {
        this.b_sun_min = b_sun_min;
    }
}
