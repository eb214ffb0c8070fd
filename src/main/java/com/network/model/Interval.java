/*
 * Mutable serializable pair of long start and end values, carried as a message payload by
 * MainHandler.
 */
package com.network.model;

import java.io.Serializable;

public class Interval implements Serializable {
    public long start, end;

    public Interval(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
