/*
 * Robolectric tests for GpsLocationListener, driven through the shared preferences file "shops".
 * Each test stores shop records and settings, sends the receiver its broadcast, simulates a GPS
 * fix, and reads back what was saved under "nearby_shop". The broadcast has to come first, because
 * a simulated fix reaches only listeners whose location updates were already requested. The tests
 * cover the update requests, the filtering by use and delete state, the radius check and the
 * choice of the nearest shop.
 */
package com.quavalio.powerapp.anygear.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GpsLocationListenerTest {
	/**
	 * Every shop record sits due north of this point, so its latitude offset alone sets the
	 * distance: 0.0018 degrees is about 200 m.
	 */
	private static final double LAT = 37.5665, LNG = 126.9780;
	private Application app;
	private LocationManager lm;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		prefs = app.getSharedPreferences("shops", Context.MODE_PRIVATE);
	}

	/** Sends the receiver its explicit broadcast and waits until its thread has finished */
	private void broadcast() throws Exception {
		app.sendBroadcast(new Intent(app, GpsLocationListener.class));
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the first registered receiver, which assumes the listener is the only one. Its
		// original pending result completes when the receiver finishes, and get fails the test if
		// that takes longer than 5 seconds.
		BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().get(0).getBroadcastReceiver();
		shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(5, TimeUnit.SECONDS);
	}

	/** Stores shops and settings, delivers the broadcast and a gps fix, and returns the saved nearby shop */
	private JSONObject fix(String shops, String settings) throws Exception {
		// Clearing drops any earlier nearby_shop, so a null return means this fix saved nothing. A
		// null settings string leaves that key absent, and commit writes synchronously before the
		// receiver reads.
		prefs.edit().clear().putString("shops", shops).putString("settings", settings).commit();
		broadcast();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LAT);
		location.setLongitude(LNG);
		// Delivers the fix to the listeners requested during the broadcast, and idling the main
		// looper runs their callbacks before the saved value is read.
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		String saved = prefs.getString("nearby_shop", null);
		return saved == null ? null : new JSONObject(saved);
	}

	/** A shop record north of the fix by dLat degrees */
	private static String shop(String name, double dLat, String useState, String delState) {
		// Coordinates and states are written as JSON strings, and the opening hours are fixed at
		// 09:00 to 18:00.
		return "{\"lat\":\"" + (LAT + dLat) + "\",\"lng\":\"" + LNG + "\",\"offline_shopname\":\"" + name
				+ "\",\"offline_start_time\":\"09:00\",\"offline_end_time\":\"18:00\",\"use_state\":\"" + useState
				+ "\",\"del_state\":\"" + delState + "\"}";
	}

	/**
	 * The radius is the string "300", which occurs only once here, so replacing it gives a variant
	 * with a radius of 150.
	 */
	private static final String SETTINGS = "{\"radius\":\"300\",\"extra1\":\"a\",\"extra2\":\"b\",\"extra3\":\"c\",\"extra4\":\"d\"}";

	@Test
	public void broadcastRequestsGpsAndNetworkUpdates() throws Exception {
		broadcast();
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
	}

	/** As on a device, asking a provider that the device lacks for updates throws */
	@Implements(LocationManager.class)
	public static class ShadowDeviceLocationManager extends ShadowLocationManager {
		@Implementation
		@Override
		protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener, Looper looper) {
			// Makes a missing provider fail the request, so the test below can check that the
			// receiver copes when GPS is absent.
			if (!hasProvider(provider)) throw new IllegalArgumentException("provider \"" + provider + "\" does not exist");
			super.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
		}
	}

	@Test
	@Config(shadows = ShadowDeviceLocationManager.class)
	public void broadcastWithoutGpsProviderFinishesAndRequestsNetworkUpdates() throws Exception {
		// With GPS removed, the broadcast must still complete within the wait and still register
		// the network request.
		shadowOf(lm).removeProvider(LocationManager.GPS_PROVIDER);
		broadcast();
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
	}

	@Test
	public void firstFixSavesNearestActiveShopWithinRadius() throws Exception {
		// "deleted" (about 44 m) and "unused" (about 100 m) are nearer but are filtered out by
		// del_state Y and use_state N. "farther" (about 245 m) and "active" (about 200 m) both
		// fall within 300, and the nearer one, "active", wins.
		JSONObject saved = fix("[" + shop("deleted", 0.0004, "Y", "Y") + "," + shop("unused", 0.0009, "N", "N") + ","
				+ shop("farther", 0.0022, "Y", "N") + "," + shop("active", 0.0018, "Y", "N") + "]", SETTINGS);
		assertEquals("active", saved.getString("shopName"));
		assertEquals(LAT + 0.0018, saved.getDouble("latitude"), 1e-9);
		assertEquals("09:00", saved.getString("startTime"));
		assertEquals("Y", saved.getString("useState"));
		assertEquals("N", saved.getString("deleteState"));
		float[] reference = new float[1];
		Location.distanceBetween(LAT, LNG, LAT + 0.0018, LNG, reference);
		// The saved distance must agree with Android's own distance to within half a metre.
		assertEquals(reference[0], saved.getDouble("distance"), 0.5);
		assertEquals("a", saved.getString("extra1"));
		assertEquals("d", saved.getString("extra4"));
		// After this fix, the update requests for both providers have been removed.
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void shopIsSavedOnlyWithCoordinatesWithinRadiusAndSettings() throws Exception {
		String active = shop("active", 0.0018, "Y", "N");
		// "active" lies about 200 m away, beyond a radius of 150, and with no settings stored
		// nothing is saved either.
		assertNull(fix("[" + active + "]", SETTINGS.replace("300", "150")));
		assertNull(fix("[" + active + "]", null));
		String noLat = "{\"lat\":null,\"lng\":\"" + LNG + "\",\"use_state\":\"Y\",\"del_state\":\"N\"}";
		assertNull(fix("[" + noLat + "]", SETTINGS));
		// A record with a null lat is skipped, and the scan continues to the valid shop after it.
		assertEquals("active", fix("[" + noLat + "," + active + "]", SETTINGS).getString("shopName"));
	}
}
