package com.drarivik.battery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HistoryRecordTest {
    @Test
    public void recordsOfTheSameTimeSortAsEqual() {
        HistoryRecord first = new HistoryRecord();
        HistoryRecord second = new HistoryRecord();
        first.time = 60000;
        second.time = 60000;
        assertEquals(0, HistoryRecord.BY_TIME.compare(first, second));
        assertEquals(0, HistoryRecord.BY_TIME.compare(second, first));
    }
}
