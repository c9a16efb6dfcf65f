/*
 * Starts location tracking when a broadcast arrives. goAsync keeps the broadcast pending while a
 * worker thread builds a fresh GpsManagerImpl, initializes it with the receiving context and
 * starts it, and then finishes the broadcast.
 */
package com.quavalio.powerapp.anygear.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GpsLocationListener extends BroadcastReceiver  {
	private Context context;
	private GpsManager gpsManager;

	@Override
	public void onReceive(final Context context, Intent intent) {
        final PendingResult result = goAsync();
        Thread thread = new Thread(){
            @Override
            public void run() {
            	GpsLocationListener.this.context = context;
            	gpsManager = new GpsManagerImpl();
            	gpsManager.initialize(GpsLocationListener.this.context);
            	gpsManager.start();
                result.finish();
            }
        };
        thread.start();
	}
				
}
