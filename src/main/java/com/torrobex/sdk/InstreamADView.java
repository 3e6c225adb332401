/*
 * A RelativeLayout that renders one in-stream ad through an InstreamAdSession, which holds the ad,
 * its properties and a renderer. initProperties fills the session and replaces any earlier
 * renderer with a new one chosen by the ad's creative type, then attaches it to the session's
 * container and renders. start, stop and the background setters act on that renderer and do
 * nothing until one exists. The key, page position and last-used time let callers match a view to
 * a page. destroy stops the renderer and drops the container and contexts.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.elderix.sdk.util.ReflectUtil;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.content.AdContentUtil;
import com.elderix.sdk.ui.view.stream.StreamAdFactory;
import com.elderix.sdk.InstreamAdSession;

public class InstreamADView extends RelativeLayout {

	private InstreamAdSession session = null;

	public InstreamADView(Context context) {
		super(context);

		session = new InstreamAdSession(context, this);
	}

	public void stop() {
		if (session == null || session.renderer == null) {
			return;
		}
		// Only the renderer's active flag changes; playback itself is stopped in initProperties
		// and destroy.
		session.renderer.active = false;
	}

	public void start() {
		if (session == null || session.renderer == null) {
			return;
		}
		session.renderer.active = true;
	}

	public void onShow() {
	}
	
	public void onHide() {
	}

	/**
	 * ad must be an Ad. If destroy has already cleared the session's context, the method returns
	 * before changing anything.
	 */
	public void initProperties(int index, String placementId, String key, Object ad, StreamHelper.TransientProperties info, int count, boolean autoPlay) {
		
		if (session == null) {
			return;
		}
		
		Ad streamAd = (Ad) ad;
		if (session.context == null) {
			return;
		}
		
		session.index = index;
		session.placementId = placementId;
		session.key = key;
		session.ad = streamAd;
		session.props = info;
		// Refreshed here and by touch, and read through getLeastUsedTime.
		session.lastUsedTime = System.currentTimeMillis();
		// The renderer is chosen by creative type. One set earlier is stopped and destroyed first.
		if (session.renderer != null) {
			session.renderer.stopPlayback();
			session.renderer.destroy();
		}
		session.renderer = StreamAdFactory.get(session.ad.getCreativeType()).create(session.context, AdFormat.STREAM, session.ad, session.eventListener);
		session.renderer.setIndex(session.index);
		session.renderer.setPlacementId(session.placementId);
		session.renderer.setToken(session.props.getToken());
		session.renderer.setEngaged(info.isEngaged());
		// older TransientProperties versions may lack isVideoAutoRepeat
		if (ReflectUtil.hasMethod(session.appContext, session.props.getClass(), ReflectUtil.NO_PARAMS, "isVideoAutoRepeat")) {
			session.renderer.setVideoAutoRepeat(session.props.isVideoAutoRepeat());
		}
		// count and autoPlay are passed straight to the renderer.
		session.renderer.attach(session.container, count, autoPlay);
		session.renderer.render();
	}

	public boolean hasVideoContent() {
		if (session == null || session.ad == null) {
			return false;
		}

		return AdContentUtil.hasVideo(session.ad.getCreativeType() 
				);
	}

	public int getADID() {
		if (session == null || session.ad == null) {
			return 0;
		}
		return session.ad.getAdId();
	}

	public StreamHelper.TransientProperties getProps() {
		return (session != null) ? session.props : null;
	}

	public long getLeastUsedTime() {
		return (session != null) ? session.lastUsedTime : 0;
	}

	public void touch() {
		if (session == null) {
			return;
		}
		session.lastUsedTime = System.currentTimeMillis();
	}

	public String getKey() {
		return (session != null) ? session.key : null;
	}

	/**
	 * key must not be null, and the properties must have been set by initProperties.
	 */
	public boolean isMatchPageKey(String key, int pageIdx) {
		return (session != null) && key.equals(session.key) && pageIdx == session.props.getPosition();
	}

	/**
	 * The range is inclusive. With start 2 and end 4, position 4 counts as visible if the key
	 * matches.
	 */
	public boolean isVisible(String key, int start, int end) {
		if (session == null) {
			return false;
		}
		
		int idx = session.props.getPosition();
		return key.equals(session.key) && idx >= start && idx <= end;
	}

	public void reset() {
	}

	public void setBackgroundColor(int color) {
		if (session == null || session.renderer == null) {
			return;
		}
		session.renderer.setBackgroundColor(color);
	}

	/**
	 * Ignored. Backgrounds reach the renderer through setBackgroundColor, setBackgroundDrawable
	 * and setBackgroundResource.
	 */
	@Override
	public void setBackground(Drawable background) {
	}

	public void setBackgroundDrawable(Drawable background) {
		
		if (session == null || session.renderer == null) {
			return;
		}
		
		session.renderer.setBackgroundDrawable(background);
	}

	public void setBackgroundResource(int resid) {
		if (session == null || session.renderer == null) {
			return;
		}
		
		session.renderer.setBackgroundResource(resid);
	}

	/**
	 * Clearing the context makes later initProperties calls return early.
	 */
	public void destroy() {
		if (session == null) {
			return;
		}
		
		if (session.renderer != null) {
			session.renderer.stopPlayback();
			session.renderer.destroy();
		}
		if (session.context != null) {
			try {
				if (session.container != null) {
					session.container.removeAllViews();
					session.container = null;
				}
			} catch (Exception e) {
			}
			session.context = null;
		}
		session.appContext = null;
	}

	/**
	 * False until initProperties has created a renderer.
	 */
	public boolean isAvailableAttachToWindow() {
		return session != null && session.renderer != null && session.renderer.isAvailableAttachToWindow();
	}
}
