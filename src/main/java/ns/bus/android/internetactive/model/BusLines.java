/*
 * Holds one transit line record and turns it into HTML-styled labels for each travel direction,
 * and it can be passed between components as a Parcelable. Lines that are not SUBURBAN split the
 * name on hyphens to highlight the first or last segment. SUBURBAN lines show the whole name after
 * a direction string. Records with an id above CARD_ID skip the normal formatting and use fixed
 * string resources or nothing. Equality depends on the id alone.
 */
package ns.bus.android.internetactive.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import ns.bus.android.internetactive.R;

/**
 * Linije u gradskom javnom prijevozu.
 */
public class BusLines implements Parcelable {

    private long id;
    private int urbanSuburban = 0;
    private String line_num = "";
    private String name = "";
    private String legend = "";
    private int idJgspA = 0;
    private int idJgspB = 0;

    public static final int URBAN = 1;
    public static final int SUBURBAN = 2;

    /**
     * Ids above this value mark special records. getNameDirA, getNameDirB and getLegend replace
     * their output with resource text or an empty result.
     */
    public static final long CARD_ID = 100;

    public long getId() {
        return id;
    }

    public void setId(long _id) {
        id = _id;
    }


    public int getUrbanSuburban() {
        return urbanSuburban;
    }

    public void setUrbanSuburban(int urbanSuburban) {
        this.urbanSuburban = urbanSuburban;
    }


    public String getLine_Num() {
        return line_num;
    }

    public void setLine_Num(String line_num) {
        this.line_num = line_num;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Formatira ispis za ispis na NavigationDrawer.
     * @return <b>numer linije</b> A: smjer A
     */
    public CharSequence getNameDirA(Context context) {
        String sumname2render = "";

        if (this.urbanSuburban != SUBURBAN) {
            String[] nameParts = name.split("-");

            sumname2render = "<b>" + this.line_num + "</b> "
                    + "<font color=\"#d3e65f\"><u>" + nameParts[0] + "</u></font>"
                    + name.substring(nameParts[0].length());

        } else {
            sumname2render = "<b>" + this.line_num + "</b> " + context.getString(R.string.dirA)
                    + " " + "<font color=\"#d3e65f\"><u>" + name + "</u></font>";
        }

        // Runs after the normal formatting and overrides it. Id 102 and id 103 get their own
        // resource strings, and every other id above 100 becomes empty.
        if (this.id > CARD_ID) {
            if (this.id == 102) {
                sumname2render = context.getString(R.string.tour2);
            } else if (this.id == 103) {
                sumname2render = context.getString(R.string.tour3);
            } else {
                sumname2render = "";
            }
        }

        return Html.fromHtml(sumname2render);
    }

    /**
     * Formatira ispis za ispis na NavigationDrawer.
     * @return <b>numer linije</b> B: smjer B
     */
    public CharSequence getNameDirB(Context context) {

        String sumname2render = "";

        if (this.urbanSuburban != SUBURBAN) {
            // Segments are written in reverse order with the last one highlighted. "Centar-Liman"
            // gives underlined Liman then -Centar, and "A-B-C" gives underlined C then -B-A.
            String[] nameParts = name.split("-");
            if (nameParts.length > 0) {
                sumname2render = "<b>" + this.line_num + "</b> "
                        + "<font color=\"#d3e65f\"><u>" + nameParts[nameParts.length - 1] + "</u></font>";
            }
            for (int i = (nameParts.length - 2); i >= 0; i--) {
                sumname2render += ("-" + nameParts[i]);
            }

        } else {
            sumname2render = "<b>" + this.line_num + "</b> " + context.getString(R.string.dirB)
                    + " " + "<font color=\"#d3e65f\"><u>" + name + "</u></font>";
        }

        if (this.id > CARD_ID) {
            if (this.id == 102 || this.id == 103) {
                // For 102 and 103 the normal label is kept but prefixed by an italic heading line.
                // Other special ids give an empty label.
                sumname2render = "<i>PRIMER LINIJA</i>" + "<br>" + sumname2render;
            } else {
                sumname2render = "";
            }
        }

        return Html.fromHtml(sumname2render);
    }


    /** Legenda. */
    public CharSequence getLegend(Context context) {
        String result = "";
        if (this.id > CARD_ID) {
            if (this.id == 101) {
                result = context.getString(R.string.tour1);
            } else if (this.id == 104) {
                result = context.getString(R.string.tour4);
            } else {
                result = "";
            }
        } else {
            // Ordinary records return the stored legend as plain text without HTML parsing, unlike
            // the special ids.
            return this.legend;
        }
        return Html.fromHtml(result);
    }
    public void setLegend(String legend) {
        this.legend = legend;
    }


    /** IDJgspA. */
    public int getIdJgspA() {
        return idJgspA;
    }
    public void setIdJgspA(int idjgspa) {
        this.idJgspA = idjgspa;
    }


    /** IDJgspB. */
    public int getIdJgspB() {
        return idJgspB;
    }
    public void setIdJgspB(int idjgspb) {
        this.idJgspB = idjgspb;
    }

    @Override
    public String toString() {
        return this.line_num + " : " + this.name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        /* check if our class and obj's class are out of te same type */
        if (!BusLines.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        final BusLines other = (BusLines) obj;
        // Two records are equal when their ids match, even if the name or other fields differ.
        // Subclass instances can also compare equal.
        return this.getId() == other.getId();
    }


    /**
     * Return example bus line id.
     * @param buslineNumId - Current bus-line id.
     * @return Example bus line id.
     */
    public static long getExampleLineId(final long buslineNumId) {
        // Only 103 maps to 69. Every other id, special or not, maps to 17.
        if (buslineNumId == 103) return 69;
        return 17; // default
    }

    // PARCELABLE

    public static final Parcelable.Creator<BusLines> CREATOR = new Parcelable.Creator<BusLines>() {
        @Override
        public BusLines createFromParcel(Parcel p) {
            return new BusLines(p);
        }

        @Override
        public BusLines[] newArray(int size) {
            return new BusLines[size];
        }
    };

    public BusLines() {

    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, so adding a field means
     * changing both methods together.
     */
    protected BusLines(Parcel p) {
        id = p.readLong();
        urbanSuburban = p.readInt();
        line_num = p.readString();
        name = p.readString();
        legend = p.readString();
        idJgspA = p.readInt();
        idJgspB = p.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(urbanSuburban);
        dest.writeString(line_num);
        dest.writeString(name);
        dest.writeString(legend);
        dest.writeInt(idJgspA);
        dest.writeInt(idJgspB);
    }
}
