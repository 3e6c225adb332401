/*
 * Keeps a weighted running average of duration per battery level in private SharedPreferences, as
 * a duration_<level> float and a count_<level> float. addSample clamps each sample to a range that
 * depends on AppInfo.isLargeScreen and on whether the level is below 10. It then drops the sample
 * if it is far from the stored average, or blends it in using a weight read from BatteryTimePrefs,
 * picking and saving a random weight the first time. The instance is a synchronized lazy singleton
 * holding the first context it was given.
 */
package com.drarivik.battery;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.kbatterydoctor.util.AppInfo;

import java.util.Random;

public final class DurationStore 
{
    private static DurationStore instance     = null;
    
    private Context context = null;
    private SharedPreferences prefs           = null;
    
    private String prefsName                  = "batteryLevle4Avalible2";
    
    private String durationKeyPrefix          = "duration_";
    private String countKeyPrefix             = "count_";
    private float pendingValue                = 0;
    
    private DurationStore(Context context) {
        super();
        this.context = context;
        
        prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);        
    }
    
    public synchronized static DurationStore getInstance(Context context) 
    {
        if (instance == null) {
            instance = new DurationStore(context);
        }
        return instance;
    }
    
    private String getDurationKey(int level)
    {
        return durationKeyPrefix + level;
    }
    
    private String getCountKey(int level)
    {
        return countKeyPrefix + level;
    }

    /**
     * 向历史结果样本集添加一条级别-耗时纪录，必要时进行平均计算
     */
    public final void addSample(int level, float duration)
    {
        // Negative levels or durations are ignored and nothing is written.
        if (level < 0 || duration < 0) {
            return;
        }

        //根据机型进行修正
        if (AppInfo.isLargeScreen(context)) 
        {
	        // Large screens cap levels below 10 at 20 and hold other levels between 20 and 360.
	        if (level < 10) {
		        if (duration > 20) {
			        duration = 20;
		        }
	        } else {
	        	if (duration < 20) {
	        		duration = 20;
	        	}
		        if (duration > 360) {
			        duration = 360;
		        }
	        }
        } else {
	        // Other screens cap low levels at 30 and hold the rest between 90 and 600; e.g. level
	        // 50 with 45 becomes 90.
	        if (level < 10) {
		        if (duration > 30) {
			        duration = 30;
		        }
	        } else {
	        	if (duration < 90) {
	        		duration = 90;
	        	}
		        if (duration > 600) {
			        duration = 600;
		        }
	        }
        }
        
		
		float oldAverageDuration = prefs.getFloat(getDurationKey(level), 0);  
		// Against a stored average of 90, samples above 180 or below 30 are discarded; a stored 0
		// means no average yet, so anything passes.
		if (oldAverageDuration != 0 && (duration > (oldAverageDuration * 2) || duration < (oldAverageDuration / 3))) {
			return;
		}
		
		BatteryTimePrefs btp = BatteryTimePrefs.getInstance(context);
		float weight = btp.prefs.getFloat("history_weight", -1);
		
		//权重尚未保存时，随机选取一个权重并保存
		if (weight <= 0) {

			// A saved weight of zero or less, including the -1 default when absent, leads to a
			// random pick from btp.weights. The pick is saved under history_weight and
			// history_duration_weight is removed, so later samples reuse it.
			weight = btp.baseWeight;

			int randomIndex = new Random().nextInt(btp.weights.length);
			if(randomIndex < btp.weights.length) {
				weight = btp.weights[randomIndex];
			}

			SharedPreferences.Editor weightEditor = btp.prefs.edit();
			weightEditor.putFloat("history_weight", weight);
			weightEditor.commit();
			weightEditor = btp.prefs.edit();
			weightEditor.remove("history_duration_weight");
			weightEditor.commit();
		}
		
		// The old average counts as weight samples. Old 100, weight 3 and new 120 give (300 + 120)
		// / 4 = 105. The first sample for a level is its own average.
		float newAverageDuration = oldAverageDuration == 0 ? duration
		        : (oldAverageDuration * weight + duration) / (weight + 1);
		SharedPreferences.Editor editor = prefs.edit();  
		editor.putFloat(getDurationKey(level), newAverageDuration);
		boolean success = editor.commit();   
		if(success) {
			// The count rises only after the average was committed, so it tracks stored samples;
			// it is kept as a float.
			float oldCount = prefs.getFloat(getCountKey(level), 0);
			float newCount = oldCount + 1;
			editor = prefs.edit();  
			editor.putFloat(getCountKey(level), newCount);  
			editor.commit();
		}
    }    
}
