/*
 * Holds one history sample copied from a BatteryStats.HistoryItem; BY_TIME orders records by
 * ascending time.
 */
package com.drarivik.battery;

import java.util.Comparator;

public final class HistoryRecord {
        byte level;
        byte plugType;
        byte status;
        byte cmd;
        int states;
        long time;
        
        public static Comparator<HistoryRecord>   BY_TIME = new Comparator<HistoryRecord>()  
       	{  
       	    @Override
       	    public final int compare(HistoryRecord historyRecordFirst, HistoryRecord historyRecordSecond)  
       	    {  
       	        // Comparing instead of subtracting avoids the overflow a long difference cast to
       	        // int could cause.
       	        if(historyRecordFirst.time > historyRecordSecond.time)  
       	            return 1;  
       	        else if(historyRecordFirst.time < historyRecordSecond.time)
       	            return -1;  
       	        else
       	            return 0;  
       	    }  
       	};
    }
