package com.quavalio.powerapp.anygear.gps;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Saves the nearby shop under "nearby_shop" in the SharedPreferences named "shops". */
public class ShopStore {
	private SharedPreferences prefs;

	public ShopStore(Context context) {
		prefs = context.getSharedPreferences("shops", Context.MODE_PRIVATE);
	}

	/** Replaces the saved nearby shop with nShop, every field under its own name (null as JSON null) */
	public void saveNearbyShop(GpsManagerImpl.NearbyShop nShop) {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put("shopName", nShop.shopName);
		fields.put("latitude", nShop.latitude);
		fields.put("longitude", nShop.longitude);
		fields.put("distance", nShop.distance);
		fields.put("startTime", nShop.startTime);
		fields.put("endTime", nShop.endTime);
		fields.put("useState", nShop.useState);
		fields.put("deleteState", nShop.deleteState);
		fields.put("extra1", nShop.extra1);
		fields.put("extra2", nShop.extra2);
		fields.put("extra3", nShop.extra3);
		fields.put("extra4", nShop.extra4);
		prefs.edit().putString("nearby_shop", new JSONObject(fields).toString()).apply();
	}
}
