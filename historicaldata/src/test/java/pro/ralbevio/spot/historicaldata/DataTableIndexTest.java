/*
 * Checks DataTableIndex, which maps each hour from a start time to a table number. Hours must be
 * added one after another, and each table number must stay the same or rise by one.
 * getTableIndexes lists the tables whose hours overlap a half-open range and floors the range's
 * start to its hour.
 */
package pro.ralbevio.spot.historicaldata;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class DataTableIndexTest {
    static final long H = DataTableIndex.INTERVAL;
    /**
     * A start that is a whole number of intervals from zero, so T0 itself falls on an hour
     * boundary.
     */
    static final long T0 = 480000 * H;

    @Test
    void hoursAreAddedContiguouslyAndTablesInSequence() {
        DataTableIndex index = new DataTableIndex();
        index.add(T0 + 5, 0); // floored to its hour
        index.add(T0 + H, 0);
        index.add(T0 + 2 * H, 1);
        assertEquals(T0, index.getStartTime());
        assertEquals(T0 + 3 * H, index.getEndTime());
        assertEquals(1, index.getLastIndex());
        // Both rejected adds leave the index unchanged, as the end-time check after them shows.
        assertThrows(IllegalArgumentException.class, () -> index.add(T0 + 4 * H, 1)); // an hour missing
        assertThrows(IllegalArgumentException.class, () -> index.add(T0 + 3 * H, 3)); // a table skipped
        assertEquals(T0 + 3 * H, index.getEndTime());
    }

    @Test
    void tablesOverlappingARange() {
        DataTableIndex index = new DataTableIndex();
        assertEquals(List.of(), index.getTableIndexes(T0, T0 + H));
        assertEquals(0, index.getLastIndex());
        // table 0 holds hours 0 and 1, table 1 hours 2 and 3, table 2 hour 4
        long[] tables = {0, 0, 1, 1, 2};
        for (int i = 0; i < tables.length; i++) {
            index.add(T0 + i * H, tables[i]);
        }
        assertEquals(2, index.getLastIndex());
        // A range that ends exactly at T0 touches no indexed hour, and the next one starts at the
        // end time, T0 + 5H, which is past every stored hour.
        assertEquals(List.of(), index.getTableIndexes(T0 - 10 * H, T0));
        assertEquals(List.of(), index.getTableIndexes(T0 + 5 * H, T0 + 6 * H));
        assertEquals(List.of(0L, 1L, 2L), index.getTableIndexes(T0 - H, T0 + 10 * H));
        assertEquals(List.of(0L, 1L), index.getTableIndexes(T0 + H + 5, T0 + 3 * H));
        assertEquals(List.of(1L), index.getTableIndexes(T0 + 2 * H, T0 + 4 * H)); // the end is exclusive
        assertEquals(List.of(1L, 2L), index.getTableIndexes(T0 + 3 * H + 1, T0 + 4 * H + 1));
        // A range whose start equals its end is an error rather than an empty list.
        assertThrows(IllegalArgumentException.class, () -> index.getTableIndexes(T0 + H, T0 + H));
        assertEquals(List.of(0L), index.getTableIndexes(T0 + 30, T0 + 31)); // the start is floored to its hour
    }
}
