/*
 * Turns one location fix into at most one saved nearby-shop record. initialize stores the context
 * and a ShopStore and must run before start. start fetches the LocationManager and registers a
 * single listener for both the GPS and network providers on the main looper. On its first fix the
 * listener unregisters itself and ranks the stored shops by ellipsoidal distance from that fix. It
 * then picks the nearest shop marked in use and saves it through ShopStore only if that shop lies
 * within the radius from the stored settings. The listener, lastLocation and locationSource all
 * live on this one instance.
 */
package com.quavalio.powerapp.anygear.gps;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsManagerImpl extends Service implements GpsManager {
	private Context context;
	private LocationManager locationManager;
	/**
	 * Set to NOTLOADING by initialize, then to GPS or NETWORK from the provider of each fix
	 * received.
	 */
	private LocationSource locationSource;

	/**
	 * Best fix seen so far, as judged by isBetterLocation; the shop search below uses the incoming
	 * fix, not this one.
	 */
	private Location lastLocation = null;
	private ShopStore shopStore;

	/**
	 * Receives fixes from both providers and runs on the main looper, because start passes
	 * Looper.getMainLooper().
	 */
	private LocationListener locationListener = new LocationListener() {

		public void onLocationChanged(final Location location) {

			/** Determine whether new location is better than current best
			* estimate */
			if (lastLocation == null || isBetterLocation(location, lastLocation))
				lastLocation = location;

			// Any fix not from the GPS provider is recorded as NETWORK.
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
				locationSource = LocationSource.GPS;
			else
				locationSource = LocationSource.NETWORK;

			// Removes this listener from both providers, so only the first fix delivered after
			// start drives a shop search.
			if (locationManager != null) stopUpdates();

			ShopRepository sr = new ShopRepository(context);
			ArrayList<NearbyShop> shopList = new ArrayList<NearbyShop>();
			try {

				ArrayList<JSONObject> array = sr.getShops();

				if (array != null) {
					for (int i = 0; i < array.size(); i++) {
		                JSONObject joTemp = array.get(i);

		                // Shops lacking either coordinate are skipped. Coordinates are stored as
		                // strings, and a non-numeric one throws NumberFormatException, which ends
		                // the whole scan in the catch below.
		                if (joTemp.isNull("lat") || joTemp.isNull("lng")) continue;

		                String strLat = joTemp.getString("lat");
		                String strLng = joTemp.getString("lng");
						double dLat = Double.parseDouble(strLat);
					    double dLng = Double.parseDouble(strLng);
					    // Example: a fix and a shop at identical coordinates give a distance of 0.
					    double distance = distanceMeters(location.getLatitude(), location.getLongitude(), dLat, dLng);
					    NearbyShop nShop = new NearbyShop();
					    nShop.distance = distance;
					    nShop.latitude = dLat;
					    nShop.longitude = dLng;
					    nShop.shopName = joTemp.isNull("offline_shopname") ? null : joTemp.getString("offline_shopname");
					    nShop.startTime = joTemp.isNull("offline_start_time") ? null : joTemp.getString("offline_start_time");
					    nShop.endTime = joTemp.isNull("offline_end_time") ? null : joTemp.getString("offline_end_time");
					    nShop.useState = joTemp.isNull("use_state") ? null : joTemp.getString("use_state");
					    nShop.deleteState = joTemp.isNull("del_state") ? null : joTemp.getString("del_state");
					    
					    // Only shops with a non-null del_state other than "Y" are kept, so a
					    // missing del_state drops the shop as well.
					    if (nShop.deleteState != null && !nShop.deleteState.equals("Y"))
					    	shopList.add(nShop);

		            }
				}
				
				if (shopList.size() > 0) {
					// Sorts by ascending distance, so index 0 is the closest kept shop.
					Collections.sort(shopList, new Comparator<NearbyShop>() {
					    
					    @Override
					    public int compare(NearbyShop n1, NearbyShop n2) {
					        return Double.compare(n1.distance, n2.distance);
					    }
					});
					
					// Takes the first entry with use_state "Y", which is the nearest in-use shop;
					// -1 means none qualifies. Farther in-use shops are never tested against the
					// radius.
					int nSelected = -1;
					for (int i=0; i < shopList.size(); i++) {
						NearbyShop ns = shopList.get(i);
						if (ns.useState != null && ns.useState.equals("Y")) {
							nSelected = i;
				            break;
						}
					}
					
					if (nSelected > -1) {
						NearbyShop nShop = shopList.get(nSelected);
						ShopRepository.ShopSettings ss = sr.getSettings();
						if (ss != null) {
							// The radius arrives from settings as a string and is compared
							// directly with the distance in meters. A non-integer value throws
							// NumberFormatException, and nothing is saved. Example: radius "500"
							// saves a shop 420 m away and ignores one 620 m away.
							int radius = Integer.parseInt(ss.radius);
							if (nShop.distance > -1 && nShop.distance <= radius) {
								nShop.extra1 = ss.extra1;
								nShop.extra2 = ss.extra2;
								nShop.extra3 = ss.extra3;
								nShop.extra4 = ss.extra4;
								notifyNearbyShop(nShop);
							}
						}
					}

				}
			} catch (JSONException e) {
				// Each failure is only printed, and nothing is saved for this fix. Updates were
				// already removed above, so no later fix repeats the search.
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();				
			}

		}

		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	/**
	 * Must run before start, because start reads context and notifyNearbyShop uses shopStore.
	 */
	@Override
	public void initialize(Context context) {
		this.context = context;
		this.shopStore = new ShopStore(context);
		this.locationSource = LocationSource.NOTLOADING;
	}
	
	/** Ellipsoidal (Vincenty style) distance in meters between two points */
	public double distanceMeters(double srcLatitude , double srcLongitude , double destLatitude , double destLongitude){

	    // A single pass of the Vincenty formulas with no iteration. Both latitudes become reduced
	    // latitudes through the fixed tangent ratio, and the raw longitude difference in radians
	    // stands in for lambda.
	    double lonDelta = Math.PI * destLongitude / 180.0 - srcLongitude * Math.PI / 180.0;
	    double reducedSrcLat = Math.atan(Math.tan(srcLatitude * Math.PI / 180.0) * 0.9966471893);
	    double sinSrc = Math.sin(reducedSrcLat);
	    double cosSrc = Math.cos(reducedSrcLat);
	    double reducedDestLat = Math.atan(0.9966471893 * Math.tan(destLatitude * Math.PI / 180.0));
	    double sinDest = Math.sin(reducedDestLat);
	    double cosDest = Math.cos(reducedDestLat);

	    // sinSqSigma is the squared sine of the angular separation sigma, and cosSigma is its
	    // cosine. tanSigma is their ratio, which atan turns back into sigma in the return.
	    double lonTerm = Math.sin(lonDelta) * cosDest * cosDest * Math.sin(lonDelta);
	    double cosSrcSinDest = cosSrc * sinDest;
	    double sinSrcCosDest = sinSrc * cosDest;
	    double sinSqSigma = lonTerm + (cosSrcSinDest - Math.cos(lonDelta) * sinSrcCosDest) * (cosSrcSinDest - sinSrcCosDest * Math.cos(lonDelta));
	    double cosProduct = cosSrc * cosDest;
	    double cosSigma = sinSrc * sinDest + Math.cos(lonDelta) * cosProduct;
	    double tanSigma = Math.sqrt(sinSqSigma) / cosSigma;

	    double cos2SigmaM = 0.0;
	    double sinAlpha;
	    // Coincident points give sinSqSigma 0, and setting sinAlpha to 0 avoids a division by
	    // zero. Traced: lonDelta is 0, cosSigma is 1, tanSigma is 0 and deltaSigma is 0, so the
	    // returned distance is 0.
	    if (sinSqSigma == 0.0) {
	    	sinAlpha = 0.0;
	    } else {
	    	sinAlpha = cosProduct * Math.sin(lonDelta) / Math.sqrt(sinSqSigma);
	    }
	    // Equals 1 minus sinAlpha squared, computed through asin. When sinAlpha is ±1 it is 0, and
	    // cos2SigmaM is left at 0 to avoid dividing by zero.
	    double cosSqAlpha = Math.cos(Math.asin(sinAlpha)) * Math.cos(Math.asin(sinAlpha));
	    if (cosSqAlpha != 0.0) {
	    	cos2SigmaM = cosSigma - sinSrc * 2.0 * sinDest / cosSqAlpha;
	    }

	    // uSq, bCoef and deltaSigma follow the Vincenty series. The return multiplies sigma minus
	    // deltaSigma by the series factor and the final constant to give meters.
	    double uSq = cosSqAlpha * 2.723316074331797E11 / 4.040829998333582E13;
	    double bCoef = uSq / 1024.0 * (uSq * ((74.0 - 47.0 * uSq) * uSq - 128.0) + 256.0);
	    double deltaSigma = Math.sqrt(sinSqSigma) * bCoef * (cos2SigmaM + bCoef / 4.0
	    		* ((2.0 * cos2SigmaM * cos2SigmaM - 1.0) * cosSigma - bCoef / 6.0 * cos2SigmaM * (sinSqSigma * 4.0 - 3.0) * (4.0 * cos2SigmaM * cos2SigmaM - 3.0)));

	    return (uSq / 16384.0 * (((320.0 - 175.0 * uSq) * uSq - 768.0) * uSq + 4096.0) + 1.0) * 6356752.31414091
	    		* (Math.atan(tanSigma) - deltaSigma);
	}
	   /** Determines whether one Location reading is better than the current
	* Location fix */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null)
		  // A new location is always better than no location
		  return true;

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Example: a fix 150000 ms newer returns true below regardless of accuracy, and one 150000
		// ms older returns false.
		boolean isSignificantlyNewer = timeDelta > 120000;
		boolean isSignificantlyOlder = timeDelta < -120000;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than two minutes older, it must be worse
		} else if (isSignificantlyOlder) {
			return false;
		}


		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
		    .getAccuracy());
		// The cast truncates the float accuracy difference toward zero. For example, a new
		// accuracy of 10.7 m against a current 10.2 m gives 0, so neither flag is set and a newer
		// fix still wins.
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// Unless it is more than two minutes newer, a fix more than 200 m less accurate is rejected.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = stringsEqual(location.getProvider(),
		    currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			  return true;
		} else if (isNewer && !isLessAccurate) {
			  return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			  // Example: same provider, one minute newer, accuracy 30 m against 10 m. The delta is
			  // 20, so the fix is less accurate but not by over 200, and this branch returns true.
			  return true;
		}
		  return false;

	}

	/** Checks whether two providers are the same */
	private boolean stringsEqual(String string1, String string2) {
		// Null-tolerant equality: two null providers count as equal.
		if (string1 == null)
			return string2 == null;
		return string1.equals(string2);
	}

	/**
	 * Needs start to have run, because locationManager stays null until then.
	 */
	public void stopUpdates() {
		locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * Persists the chosen shop through the ShopStore created in initialize.
	 */
	public void notifyNearbyShop(NearbyShop nShop) {
		shopStore.saveNearbyShop(nShop);
	}

	/**
	 * A plain record built for each stored shop. distance is in meters from the fix, the string
	 * fields hold the raw JSON values or null, and the extra fields stay null unless this is the
	 * shop being saved.
	 */
	class NearbyShop {
		String shopName;
		double latitude;
		double longitude;
		double distance;
		String deleteState;
		String startTime;
		String endTime;
		String useState;
		String extra1;
		String extra2;
		String extra3;
		String extra4;
	}

	/**
	 * Returns null, so clients cannot bind; callers drive the class through initialize and start
	 * instead.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	@SuppressLint("NewApi")
	public void start() {
		// context comes from initialize, so calling start first throws a NullPointerException
		// here.
		locationManager = (LocationManager) context
			    .getSystemService(Context.LOCATION_SERVICE);
            try {
                // Both providers share one listener; minTime 5000 ms, minDistance 0. A provider that
                // the device lacks is logged and skipped. Without location permission the
                // SecurityException is logged and no fix ever arrives.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException se) {
                se.printStackTrace();
            }
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException se) {
                se.printStackTrace();
            }
	}

}
