/*
 * Caches the Wi-Fi and telephony system services when the app process starts, and exposes static
 * getters for the device's MAC address, IMEI and line-1 phone number. The getters work only after
 * onCreate has run, because both service fields start out null.
 */
package com.drarelix.weshare;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MyApplication extends Application{
	private static WifiManager wifi;
	private static TelephonyManager mTelephonyManager;
	@Override
	public void onCreate() {
		super.onCreate();
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

	}

	public static String getMacAddr(){
		WifiInfo info = wifi.getConnectionInfo();
		Log.i("mac address", info.getMacAddress());

		return info.getMacAddress();
	}
	public static String getImei(){
		return mTelephonyManager.getDeviceId();
	}
	public static String getMyPhone(){
		return mTelephonyManager.getLine1Number();
	}
}
