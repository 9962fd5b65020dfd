/*
 * Cordova plugin that dispatches JavaScript calls by action name to native code: DES-encrypting a
 * string, returning the MAC address, encrypted IMEI or phone number, posting through Http_url, and
 * forwarding back-key, update-check, contacts, SMS and share requests to the MainActivity instance
 * in MainActivity.mt. Results go back through the callback's success; exceptions in the guarded
 * branches are only logged and no error is sent.
 */
package com.drarelix.weshare.interactive;

import android.util.Log;

import com.drarelix.weshare.MainActivity;
import com.drarelix.weshare.MyApplication;
import com.drarelix.weshare.util.DES;
import com.drarelix.weshare.util.Http_url;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Bridge extends CordovaPlugin {
	//实现DES基本加密方法
 	private static String ENCODE_ACTION = "encode";
	//获取mac地址
 	private static String GET_MAC = "getMac";
 	//实现post请求
 	private static String POST = "post";
	//点击返回事件
 	private static String ON_BACK_KEY_DOWN = "onBackKeyDown";
	//检测更新
 	private static String CHECK_UPDATE = "checkUpdate";
	//获取手机imei串号
 	private static String GET_IMEI = "getImei";
 	//获取手机号码
 	private static String GET_MYPHONE = "getMyPhone";
 	//打开联系人
 	private static String OPENCONTACTS = "openContacts";
 	//发送短信
 	private static String SENDSMS = "sendsms";
 	//分享到各个
 	private static String SHARETOOTHER = "sharetoother";
	/**
	 * Shared by the encode action and the IMEI branch, so both encrypt with the same key.
	 */
	private static String key = "CHANGEME";

	/**
	 * Returns true for every recognized action, even when its helper threw, and false only for
	 * unknown names, which tells Cordova the action is unsupported.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// plugin action
		if (ENCODE_ACTION.equals(action)) {
			DES des = new DES(key);
			try {
				callbackContext.success(des.encrypt(args.get(0).toString()));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(this.getClass().toString(), "encode error");
			}
		} else if (GET_MAC.equals(action)) {
			try {
				callbackContext.success(MyApplication.getMacAddr());
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(this.getClass().toString(), "getMac error");
			}
		} else if (GET_MYPHONE.equals(action)) {
			try {
				callbackContext.success(MyApplication.getMyPhone());
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(this.getClass().toString(), "getMyphone error");
			}
		} else if (POST.equals(action)) {
			try {
				// The first two JavaScript arguments are passed as strings; a missing one makes
				// args.get throw JSONException, which is caught and logged here.
				callbackContext.success(Http_url.post(args.get(0).toString(),
						args.get(1).toString()));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(this.getClass().toString(), "post error");
			}
		} else if (ON_BACK_KEY_DOWN.equals(action)) {
			// This branch and the other MainActivity.mt forwards send no callback result and are
			// not wrapped, so their exceptions, or a JSONException from a missing argument, leave
			// execute.
			MainActivity.mt.onBackKeyDown();
		} else if (CHECK_UPDATE.equals(action)) {
			MainActivity.mt.checkUpdate(args.get(0).toString());
		} else if (GET_IMEI.equals(action)) {
			DES des = new DES(key);
			try {
				Log.i("IMEI:",MyApplication.getImei());
				// Unlike the MAC address and phone number, the IMEI is returned encrypted.
				callbackContext.success(des.encrypt(MyApplication.getImei()));
			} catch (Exception e) {
			
				e.printStackTrace();
				Log.e(this.getClass().toString(), "getImei error");
			}
		}else if (OPENCONTACTS.equals(action)) {
			MainActivity.mt.openContacts();
		}else if (SENDSMS.equals(action)) {
			MainActivity.mt.sendsms(args.get(0).toString());
		}else if (SHARETOOTHER.equals(action)) {
			MainActivity.mt.sharetoother(args.get(0).toString());
		} else {
			Log.e("---- ", "action not found");
			return false;
		}

		return true;
	}
}
