/*
 * Enumerates where a location comes from: GPS, NETWORK or NOTLOADING.
 */
package com.quavalio.powerapp.anygear.gps;

public enum LocationSource {
	GPS, NETWORK, NOTLOADING
}
