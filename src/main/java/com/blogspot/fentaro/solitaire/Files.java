package com.blogspot.fentaro.solitaire;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class Files {
	/**
	 * The key is PASS plus the device id, so init must run before en or de, and data saved under one
	 * id will not decrypt under another.
	 */
	final private static String PASS = "YOUR_PASSWORD";
	private static String udid = "";

	public static void init(Context context) {
		Files.udid = createDeviceId(context);
	}

	public static String en(String clear) {
		return secure(clear);
	}

	public static String de(String save) {

		return decript(save);
	}

	/**
	 * шифруем данные
	 */
	private static String secure(String clear) {
		// On any encryption failure the caller gets "" rather than an exception.
		String tmp = "";
	    try {
			tmp = Crypto.encrypt(PASS+Files.udid, clear);
		} catch (Exception e) {
		}
	    return tmp;
	}

	/**
	 * расшифровываем данные
	 */
	private static String decript(String save) {
		// Null or empty input, and any decryption failure, both yield "".
		String clear = "";
		if(save!=null && save.length()>=1){
			try {
				clear = Crypto.decrypt(PASS+Files.udid, save);	
			} catch (Exception e) {
				Log.e("temp", "error decript "+Log.getStackTraceString(e));
			}
		}

		return clear;
	}
    
	/**
	 * получаем ЮДИД девайса
	 */
	private static String createDeviceId(Context c) {
			// Prefers ANDROID_ID and falls back to the Wi-Fi MAC address. The result can still be
			// "" if both lookups fail or throw.
			String id = "";
			try {
                id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (!TextUtils.isEmpty(id))
					return id;
			} catch (Exception e) {}
			try {
                id = ((WifiManager) c
                        .getSystemService(Context.WIFI_SERVICE))
                        .getConnectionInfo().getMacAddress();
			} catch (Exception e) {}
			return id;
	}

	
}
