package com.dorbefen.locationmanager.data;

/**
 * A query over the stored log by time; create() selects all of it.
 */
public class SQLQuery {
    private final long start = 0;
    private final long end = Long.MAX_VALUE;

    public static SQLQuery create() {
        return new SQLQuery();
    }

    /**
     * Both ends are inclusive; with these fixed bounds, every time of 0 or more matches.
     */
    public boolean matches(long time) {
        return time >= start && time <= end;
    }
}
