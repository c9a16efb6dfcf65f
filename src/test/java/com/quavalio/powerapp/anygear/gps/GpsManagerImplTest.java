/*
 * Checks GpsManagerImpl's distanceMeters against Android's Location.distanceBetween. Also checks
 * how isBetterLocation chooses between a candidate fix and the current one by age, accuracy and
 * provider.
 */
package com.quavalio.powerapp.anygear.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsManagerImplTest {
	private final GpsManagerImpl gpsManager = new GpsManagerImpl();

	@Test
	public void distanceMetersMatchesReference() {
		// Identical points must give zero, within 1e-9.
		assertEquals(0.0, gpsManager.distanceMeters(37.5665, 126.9780, 37.5665, 126.9780), 1e-9);
		float[] reference = new float[1];
		// The second pair of points is roughly 1 km apart, mostly east-west.
		Location.distanceBetween(37.5665, 126.9780, 37.5651, 126.9895, reference);
		// One pass without iterating the longitude on the auxiliary sphere: within 0.3% of the iterated result.
		assertEquals(reference[0], gpsManager.distanceMeters(37.5665, 126.9780, 37.5651, 126.9895), reference[0] * 0.003);
	}

	private static Location location(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void isBetterLocationWeighsTimeAccuracyAndProvider() {
		String gps = LocationManager.GPS_PROVIDER, network = LocationManager.NETWORK_PROVIDER;
		// The current fix is GPS at time 1000000 with accuracy 50, and each case below varies the
		// candidate against it.
		Location current = location(gps, 1000000, 50);
		// 120001 ms is just over two minutes. A candidate newer by that much wins even with
		// accuracy 900 from the network, and one older by that much loses even with accuracy 1.
		assertTrue(gpsManager.isBetterLocation(location(network, 1000000 + 120001, 900), current));
		assertFalse(gpsManager.isBetterLocation(location(gps, 1000000 - 120001, 1), current));
		// A candidate 1 s older but more accurate (10 against 50) still wins.
		assertTrue(gpsManager.isBetterLocation(location(network, 1000000 - 1000, 10), current));
		// A candidate 1 s newer and worse by 50 wins from the same provider but loses from the
		// network. Worse by 201, it loses even from GPS.
		assertTrue(gpsManager.isBetterLocation(location(gps, 1000000 + 1000, 100), current));
		assertFalse(gpsManager.isBetterLocation(location(network, 1000000 + 1000, 100), current));
		assertFalse(gpsManager.isBetterLocation(location(gps, 1000000 + 1000, 251), current));
	}
}
