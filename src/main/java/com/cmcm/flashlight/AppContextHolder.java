/*
 * Keeps the Context passed to its constructor in a private field.
 */
package com.cmcm.flashlight;

import android.content.Context;

public final class AppContextHolder {
	private Context context;

	public AppContextHolder(Context context) {
		this.context = context;
	}

}
