/*
 * Pulls the system battery statistics over a binder call, unpacks them into a BatteryStatsImpl and
 * turns them into per-10% discharge time estimates. readBatteryStats produces the parsed object,
 * and readHistoryItems walks its linked history nodes into a time-sorted list of HistoryRecord.
 * computeLevelStats turns unplugged drops of exactly two levels into averaged LevelStat entries in
 * minutes, and getLevelDurations folds those into buckets keyed 90, 80 and so on down to 10.
 * Everything runs only on API 9 to 18; outside that range, or when reading fails,
 * getLevelDurations returns an empty SparseArray.
 */
package com.drarivik.battery;

import android.content.Context;
import android.os.BatteryStats;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.SparseArray;

import com.android.internal.os.BatteryStatsImpl;
import com.drarivik.kbatterydoctor.util.DebugLog;
import com.drarivik.kbatterydoctor.util.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class BatteryHistoryReader {
    
    /**
     * Read once when the class loads; every debug log and file write below checks it, so later
     * changes to the setting are not seen.
     */
    private static final boolean debugEnabled = DebugLog.isEnabled();
    
    private static BatteryHistoryReader instance = null;
    
    private Context context = null;
    
    private BatteryHistoryReader(Context context)
    {
	    super();
        this.context = context;
    }
    
    /**
     * Lazily creates the single instance; the context from the first call is the one kept, and
     * later arguments are ignored.
     */
    public static BatteryHistoryReader getInstance(Context context)
    {
        if (instance == null) {
            instance = new BatteryHistoryReader(context);
        }
        return instance;
    }
    
    /**
     * 读取batterystats对象
     */
    private static BatteryStatsImpl readBatteryStats() {
        // Returns the parsed statistics or null; the finally block recycles this parcel whether
        // parsing succeeded or not.
        Parcel parcel = Parcel.obtain();
        BatteryStatsImpl batteryStats = null;

        try {
            IBinder binder = ServiceManager.getService("batteryinfo");
            // The bytes fetched through the service binder are loaded into the parcel so the
            // CREATOR can rebuild the object from them.
            byte[] value = com.android.internal.a.a.a_2.a(binder).a();
            parcel.unmarshall(value, 0, value.length);
            // unmarshall leaves the read position at the end of the data; without rewinding to 0,
            // createFromParcel would start reading past the bytes.
            parcel.setDataPosition(0);
            batteryStats = BatteryStatsImpl.CREATOR.createFromParcel(parcel);
            
            // Only on API 10: for each entry in the z map of the element keyed 1010 in e, its a, b
            // and d values and each q counter are handed out to every other element whose l timer
            // reports positive time, in proportion to that time, and added to that element's
            // "*wifi*" entry.
            if (android.os.Build.VERSION.SDK_INT == 10) {
                BatteryStatsImpl.h phoneUid = batteryStats.e.get(1010);
                if (phoneUid != null) {
                    // elapsedRealtime is in milliseconds; multiplying by 1000 gives microseconds
                    // before it is passed to a().
                    long realtime = SystemClock.elapsedRealtime() * 1000;
                    long phoneTime = batteryStats.B + batteryStats.a(realtime);
                    for (Iterator<?> iterator = phoneUid.z.values().iterator(); iterator.hasNext();) {
                    	BatteryStatsImpl.h.b wifiTimer = (BatteryStatsImpl.h.b) iterator.next();
                    	// remainingTime restarts for each source entry and shrinks as elements
                    	// take their share, so each share is taken of what is left, not of the
                    	// first total.
                    	long remainingTime = batteryStats.Z.b(phoneTime);
                        //遍历整个的UID
                        for (int j = 0; j < batteryStats.e.size(); j++) {
                            
                        	BatteryStatsImpl.h uid = batteryStats.e.valueAt(j);
                            // The source element is skipped so it never takes a share from itself.
                            if (uid.b == 1010) {
                                continue;
                            }
                            
                            long uidTime = 0;
                            if (uid.l == null) {
                                uidTime = 0;
                            } else {
                                uidTime = uid.l.b(phoneTime);
                            }
                            // Elements with no l timer or no positive time get nothing and leave
                            // remainingTime unchanged.
                            if (uidTime <= 0) {
                                continue;
                            }
                            BatteryStatsImpl.h.b wifiTimer2 = uid.z.get("*wifi*");
                            if (wifiTimer2 == null) {
                                // A missing "*wifi*" target is created as an inner b of this
                                // element and stored, so later sources add to the same object.
                                wifiTimer2 = uid.new b();
                                uid.z.put("*wifi*", wifiTimer2);
                            }

                            // Worked example: remainingTime 100, first element time 40, source a
                            // 50 gives 50*40/100 = 20, leaving 30 and remainingTime 60; a second
                            // element with time 60 gets 30*60/60 = 30, leaving 0. A zero
                            // remainingTime throws ArithmeticException, caught below, so the whole
                            // read returns null.
                            long share = wifiTimer.a * uidTime / remainingTime;
                            wifiTimer2.a += share;
                            wifiTimer.a -= share;

                            share = wifiTimer.b * uidTime / remainingTime;
                            wifiTimer2.b += share;
                            wifiTimer.b -= share;

                            share = wifiTimer.d * uidTime / remainingTime;
                            wifiTimer2.d += share;
                            wifiTimer.d -= share;

                            // Empty source slots are skipped, a missing target slot is created
                            // with batteryStats.o, and the share is narrowed to int once for both
                            // addAndGet calls, so the amounts added and removed match.
                            for (int k = 0; k < wifiTimer.q.length; ++k) {
                                if (wifiTimer.q[k] == null) {
                                    continue;
                                }
                                share = wifiTimer.q[k].a.get() * uidTime / remainingTime;
                                if (wifiTimer2.q[k] == null) {
                                    wifiTimer2.q[k] = new BatteryStatsImpl.d(batteryStats.o);
                                }
                                wifiTimer2.q[k].a.addAndGet((int) share);
                                wifiTimer.q[k].a.addAndGet((int) (-share));
                            }

                            remainingTime -= uidTime;
                        }
                    }
                }
            }

        } catch (Exception e) {
        	// Any failure, from the service lookup through parsing, discards the partly built
        	// object and yields null.
        	e.printStackTrace();
            return null;
        } finally {
            parcel.recycle();
        }
        
        return batteryStats;
    }
    
    /**
     * 读取电池历史记录
     */
    private static List<HistoryRecord> readHistoryItems()
    {
    	// History is read only on API 9 to 18; outside that window callers get null, which
    	// computeLevelStats treats as no data.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || /*API 9*/
   		Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT /*API 19*/){
			return null;
		}
        BatteryStatsImpl batteryStats = BatteryHistoryReader.readBatteryStats();
        if (batteryStats != null)
        {
        	// The loop reads nodes through au and advances it along next, so au is first pointed
        	// at t; with t null there is nothing to walk and null is returned.
        	if (batteryStats.t != null) {
        		batteryStats.au = batteryStats.t;
            } else {
                return null;
            }
            List<HistoryRecord> list = new ArrayList<HistoryRecord>();  
            // One HistoryItem is reused for every node; each HistoryRecord copies the values out
            // before the next node overwrites them.
            BatteryStats.HistoryItem item = new BatteryStats.HistoryItem();
            boolean hasItem = false;
            HistoryRecord hr;
            do
            {
            	if (batteryStats.au == null)
            	    hasItem = false;
            	else
            	{
            	    item.time = batteryStats.au.time;
            	    item.cmd = batteryStats.au.cmd;
            	    item.batteryLevel = batteryStats.au.batteryLevel;
            	    item.batteryStatus = batteryStats.au.batteryStatus;
            	    item.batteryHealth = batteryStats.au.batteryHealth;
            	    item.batteryPlugType = batteryStats.au.batteryPlugType;
            	    item.batteryTemperature = batteryStats.au.batteryTemperature;
            	    item.batteryVoltage = batteryStats.au.batteryVoltage;
            	    item.states = batteryStats.au.states;
            	    // Advancing here, before any continue below, keeps a skipped node from being
            	    // read again.
            	    batteryStats.au = batteryStats.au.next;
            	    hasItem = true;
            	}
            	// Past the last node there is nothing new: item still holds the last record.
            	if (!hasItem) {
            	    break;
            	}
            	
            	if(debugEnabled) {
        			String sLog = "batteryHealth:" + item.batteryHealth + 
						",batteryLevel:" + item.batteryLevel + 
						",batteryPlugType:" + item.batteryPlugType + 
						",batteryStatus:" + item.batteryStatus + 
						",batteryTemperature:" +  item.batteryTemperature+ 
						",batteryVoltage:" + item.batteryVoltage +
						",cmd:" + item.cmd +
						",states:" + item.states +
						",time:" + item.time + 
						"\r\n";
        			DebugLog.log("BatteryStatsHelper", sLog);
					FileLogger.writeLog(FileLogger.getLogDir(), "batteryhistory.txt", sLog);
            	}
            		
            	// Levels outside 0 to 100 are dropped; in a do-while, continue jumps to the
            	// while(hasItem) test, which is true here, so the walk goes on.
            	if(item.batteryLevel < 0 || item.batteryLevel > 100){
            		continue;
            	}
            	
            	hr = new HistoryRecord();
            	hr.level = item.batteryLevel;
            	hr.plugType = item.batteryPlugType;
            	hr.status = item.batteryStatus;
            	hr.cmd = item.cmd;
            	hr.states = item.states;
            	hr.time = item.time;
            	list.add(hr);
            }
            while(hasItem);
            
            // Sorted ascending by time so records are processed in the order they happened.
            Collections.sort(list, HistoryRecord.BY_TIME);
            return list;
        }
        
        return null;
    }
    
    /**
     * 从历史记录中统计每下降2%电量的平均耗时
     */
    private static SparseArray<LevelStat> computeLevelStats(List<HistoryRecord> list) {
    	
    	// Builds stats keyed by even start level j, each averaging the minutes taken to fall from
    	// j to j - 2 while unplugged. A null or empty list gives an empty array; a non-empty list
    	// is sorted in place.
    	SparseArray<LevelStat> levelStats = new SparseArray<LevelStat>();
    	if(list != null && !list.isEmpty()) {
            Collections.sort(list, HistoryRecord.BY_TIME);
            
            HistoryRecord firstItem = null;
            // j is assigned only at the end of an iteration that set firstItem, so whenever
            // firstItem is non-null j equals firstItem.level; the starting -1 is never compared.
            byte i = -1;
            byte j = -1;
            
            for (int n = 0; n < list.size(); n++) {
                HistoryRecord item = list.get(n);
                i = item.level;
                
                // A run may only start on an even level, so every key is even and the bucket loop
                // can step by 2.
                if(firstItem == null && i % 2 != 0) {
                	continue;
                }
                
                if(firstItem == null) {
	            	 //充电状态最开始一条具有充电状态,直接作废，从下一条数据开始为起始记录
                    if(SdkFlagChecker.isPluggedFlagSet(item.states)) {
                    	continue;
                    } else {
                    	firstItem = item;
                    }
                } else {
                	// A plugged record ends the current run; the next unplugged even record starts
                	// a new one.
                	if(SdkFlagChecker.isPluggedFlagSet(item.states)) {
                    	firstItem = null;
                    	if(debugEnabled) {
		        			FileLogger.writeLog(FileLogger.getLogDir(), "batteryhistory.txt", 
		        					"有充电状态，first item作废:" + j + ",重取" + "\r\n");
	            		}
                    	continue;
                	}
                	if(SdkFlagChecker.isPluggedFlagSet(item.states)) {
                		continue;
                	} else {
                		//电量递减规则不符
                    	if(item.level > j) { //注意：是上一条记录的电量递减
                    		// A level above the start level breaks the downward run, so it is
                    		// dropped and a new start is sought.
                    		firstItem = null;
                    		if(debugEnabled) {
  		        			FileLogger.writeLog(FileLogger.getLogDir(), "batteryhistory.txt", 
  		        					"不符合电量递减规则，first item作废:" + j + ",重取" + "\r\n");
  	                		}
                    		continue;
                    	} else {
                    		//电量变化是否为2个百分点，只取2个百分点数据
                    		if(item.level != (j - 2)) {
                    			// Only a drop of exactly two levels is measured: records at j, at
                    			// j - 1 or below j - 2 are skipped while firstItem stays put.
                    			continue;
                    		} else {
                    			// History times are in milliseconds, so dividing by 60000 gives
                    			// minutes; e.g. 100% at time 0 and 98% at 720000 yields 12.0 under
                    			// key 100.
                    			float thisDuration = (float)(item.time - firstItem.time) / 60000;
                    			if(debugEnabled) {
	  	        				FileLogger.writeLog(FileLogger.getLogDir(), "batteryhistory.txt", 
	  	        						"level:" + j + "," + 
	  	        						"first.time:" + firstItem.time + "," + 
	  	        						"first.batteryLevel:" + firstItem.level + "," + 
	  	        						"second.time:" + item.time + "," +
	  	        						"second.batteryLevel:" + item.level + "," +
	  	        						"thisDuration:" + thisDuration +
	  	        						"\r\n");
		                		}
                    			LevelStat historyLevel = levelStats.get(j);
                    	    		
                    			if(historyLevel != null) {
                    				// Samples merge only while count is below 5, so at most five
                    				// feed a level; each merge moves halfway to the new value
                    				// rather than taking a true mean: 10 then 20 gives 15, then 30
                    				// gives 22.5.
                    				if(historyLevel.duration > 0 && historyLevel.count < 5 /*只计算5轮*/) {
                    					historyLevel.duration = (historyLevel.duration + thisDuration) / 2;
                    					historyLevel.count++;
                    					levelStats.put(j, historyLevel);
                    				}
                    			}  else {
                    				// First sample for this start level: count becomes 1 and the
                    				// duration is taken as is.
                    				historyLevel = new LevelStat();
                    				historyLevel.startLevel = j;
                    				historyLevel.duration = thisDuration;
                    				historyLevel.count++;
                    				levelStats.put(j, historyLevel);
                    			}
                    			if(debugEnabled){
                    			FileLogger.writeLog(FileLogger.getLogDir(), "batteryhistory.txt", 
	        						"historyLevel.startLevel:" + historyLevel.startLevel + "," +
	        						"historyLevel.duration:" + historyLevel.duration + "," + 
	        						"historyLevel.count:" + historyLevel.count +
            						"\r\n");
                    			}
                    			//保持起始为second item为初始
                    			firstItem = item;
                    			
                    		}
                    	}
                	}
              }
                   
              // Reached only when firstItem was just set to item, which keeps j equal to the start
              // level.
              j = i;
            }
    	}
    	
    	return levelStats;
    }

	/**
	 * 获取SparseArray, SparseArray<Integer, Float>的形式表示
	 * 
	 * @return {@link android.util.SparseArray}
	 */
	public static SparseArray<Float> getLevelDurations() {

		// Keys are bucket lower bounds from 90 down to 10; each value estimates the minutes needed
		// to lose the ten levels above it. Buckets with no samples are left out.
		SparseArray<Float> overHalfLevelDurations = new SparseArray<Float>();

		try {

			List<HistoryRecord> historyItems = readHistoryItems();

			SparseArray<LevelStat> historyLevels = computeLevelStats(historyItems);

			if(debugEnabled) {
			for (int i = 0; i < historyLevels.size(); i++) {
				int key = historyLevels.keyAt(i);
				LevelStat historyLevel = historyLevels.get(key);

				FileLogger.writeLog(FileLogger.getLogDir(), "batteryhistory.txt",
						"level:" + key + "," +
						"historyLevel.startLevel:" + historyLevel.startLevel + "," +
						"historyLevel.count:" + historyLevel.count + "," + 
						"historyLevel.duration:" + historyLevel.duration + 
						"\r\n");
				}
			}
			//按10%电量分段统计平均耗时，键为分段的下限
			if(historyLevels.size() > 0) {

				int xmlKey = 90;
				float aTotal = 0;
				int allCount = 0;
				// Walks even levels down from 100; duration times count and the counts add up for
				// the current bucket until it closes.
				for (int i = 100; i >= 2; i = (i - 2)) {
					LevelStat historyLevel = historyLevels.get(i);
					if (historyLevel != null) {
						aTotal += (historyLevel.duration * historyLevel.count);
						allCount += historyLevel.count;
					}

					// A bucket closes when i reaches xmlKey + 2: xmlKey 90 closes at i 92 after
					// levels 100, 98, 96, 94 and 92; the last bucket, 10, closes at i 12 after
					// levels 20 to 12.
					if (i >= 12 && (xmlKey + 2) == i) {

						if (allCount > 0) {
							// Mean minutes per two-level drop times 5 gives minutes for ten
							// levels; e.g. level 100 (12 min, count 2) and 98 (15 min, count 1)
							// give 39 / 3 = 13, so 65.
							float xmlDuration = (aTotal / allCount) * 5;
							overHalfLevelDurations.put(xmlKey, Float.valueOf(xmlDuration));
							if(debugEnabled) {
							FileLogger.writeLog(FileLogger.getLogDir(), "batteryhistory.txt", 
								"xmlKey:" + xmlKey + ","
									+ " xmlDuration:" + xmlDuration +
									"\r\n");
							}
						}
						// The window moves down by ten and the sums restart, even when nothing was
						// stored for this bucket.
						xmlKey -= 10;
						aTotal = 0;
						allCount = 0;

					} else if (i <= 10) {

						// Levels 10 to 2 still add to the sums, but no bucket closes for them;
						// they are only logged.
						if (historyLevel != null && debugEnabled) {
							FileLogger.writeLog(FileLogger.getLogDir(), "batteryhistory.txt", "key:" + i + "," + " historyLevel.duration / 2:" + (historyLevel.duration / 2) + "\r\n");
						}
					}
				}
			}

		} catch (Exception e) {
		}

		return overHalfLevelDurations;
	}
}
