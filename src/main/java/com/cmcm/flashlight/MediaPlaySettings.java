/*
 * Reads the media play switch from AppPreferences under "media_play_switch"; an absent value
 * counts as on.
 */
package com.cmcm.flashlight;

import com.drarivik.kbatterydoctor.util.AppPreferences;

/**
 * 音乐播放开关工具类
 */
public final class MediaPlaySettings {
	
	/**
	 * 获取音乐播放开关
	 * @return true 打开 false 关闭
	 */
	public static boolean isMediaPlaySwitchOn(){
		
		AppPreferences settings = AppPreferences.getInstance(MoSecurityApplication.getInstance());
		return settings.getBoolean("media_play_switch", true);
	}

}
