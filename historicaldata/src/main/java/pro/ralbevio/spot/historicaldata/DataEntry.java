/*
 * Base for stored records: a time plus JSON text that toJSONString builds lazily and caches, or
 * that is read directly from the "data" column when the entry is loaded from a ResultSet.
 */
package pro.ralbevio.spot.historicaldata;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class DataEntry
{
    private long mTime;
    private String mData;

    public final long getTime() { return mTime; }

    protected final void setTime(long v) { mTime = v; }

    public final String getData() {
        if (mData == null) {
            mData = toJSONString();
        }
        return mData;
    }

    /**
     * Subclasses call this after changing fields so that the next getData rebuilds the cached
     * JSON.
     */
    protected final void clearData() {
        mData = null;
    }

    DataEntry(long time) {
        mTime = time;
    }

    DataEntry(ResultSet rs) throws SQLException {
        mData = rs.getString("data");
        mTime = rs.getLong("time");
    }

    abstract String toIndexValues();
    abstract String toJSONString();
}
