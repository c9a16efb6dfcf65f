/*
 * Declares a location component set up through initialize with a Context and run through start.
 */
package com.quavalio.powerapp.anygear.gps;

import android.content.Context;

public interface GpsManager {
	void initialize(Context context);

	void start();
}
