package com.quavalio.powerapp.anygear.gps;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the stored shops and settings from the SharedPreferences named "shops". */
public class ShopRepository {
	private SharedPreferences prefs;

	public ShopRepository(Context context) {
		prefs = context.getSharedPreferences("shops", Context.MODE_PRIVATE);
	}

	/** The shops stored under "shops" as a JSON array, or null when none are stored */
	public ArrayList<JSONObject> getShops() throws JSONException {
		String json = prefs.getString("shops", null);
		if (json == null) return null;
		JSONArray array = new JSONArray(json);
		ArrayList<JSONObject> shops = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
			shops.add(array.getJSONObject(i));
		return shops;
	}

	/** The settings stored under "settings" as a JSON object, or null when none are stored */
	public ShopSettings getSettings() throws JSONException {
		String json = prefs.getString("settings", null);
		if (json == null) return null;
		JSONObject jo = new JSONObject(json);
		ShopSettings ss = new ShopSettings();
		ss.radius = jo.isNull("radius") ? null : jo.getString("radius");
		ss.extra1 = jo.isNull("extra1") ? null : jo.getString("extra1");
		ss.extra2 = jo.isNull("extra2") ? null : jo.getString("extra2");
		ss.extra3 = jo.isNull("extra3") ? null : jo.getString("extra3");
		ss.extra4 = jo.isNull("extra4") ? null : jo.getString("extra4");
		return ss;
	}

	public static class ShopSettings {
		String radius;
		String extra1;
		String extra2;
		String extra3;
		String extra4;
	}
}
