/*
 * Keeps an XMPP connection alive in the background and turns incoming chat message bodies into
 * status-bar notifications. onCreate builds a packet listener, starts a dedicated handler thread,
 * and registers a receiver for minute ticks and connectivity changes. Each tick, connectivity
 * change or start command posts an empty message to that handler. The handler fetches the
 * connection from XMPPUtil and attaches the listener; if the connection is down and no attempt is
 * running, it starts a thread that connects, registers once, logs in, drains offline messages and
 * announces presence. Every message body, live or offline, goes through sendNotification, which
 * reads "content" and "type" from its JSON.
 */
package com.drarelix.weshare;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.drarelix.weshare.util.XMPPUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
	/**
	 * Static handle to the running instance, set in onCreate and not cleared here.
	 */
	public static NotificationService ns = null;
	private BroadcastReceiver receiver;
	private XMPPConnection conn;
	/**
	 * Static so the receiver and onStartCommand can post to it; it exists once handleMessage() has
	 * run in onCreate.
	 */
	private static Handler handler;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private String username;
	private boolean hasRegisted;
	/**
	 * False while a connect() thread is running and reset when it ends, so at most one attempt is
	 * started at a time.
	 */
	private static boolean threadDone = true;
	private PacketListener mPacketListener;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ns = this;
		sp = getSharedPreferences("info",MODE_PRIVATE);
		editor = sp.edit();
		// Account name depends on the IMEI, so each device logs in as its own user; this relies on
		// MyApplication.onCreate having already cached the telephony service.
		username = "weshare"+MyApplication.getImei();
		// Each packet that passes BroadCastPacketFilter has its body shown as a notification.
		mPacketListener = new PacketListener() {
			public void processPacket(Packet packet) {
				Message ms = (Message) packet;
				sendNotification(ms.getBody());
			}
		};
		// The handler must exist before keepAlive registers the receiver, since
		// CONNECTIVITY_ACTION is sticky and can be delivered right after registration.
		handleMessage();
		keepAlive();


	}

	private void keepAlive(){
		IntentFilter intentFilter = new IntentFilter();
		// TIME_TICK fires every minute, so a dropped connection is retried within about a minute;
		// connectivity changes trigger an immediate check.
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		registerReceiver(receiver, intentFilter);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		XMPPUtil.closeConnection();
		unregisterReceiver(receiver);
		// Quitting the looper ends the HandlerThread started in handleMessage().
		handler.getLooper().quit();
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId){
		try {
			// Each start request also makes the handler check the connection.
			handler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	public void handleMessage(){
		HandlerThread handlerThread = new HandlerThread("keep connection");
		handlerThread.setPriority(Thread.MAX_PRIORITY);
		handlerThread.start();

		handler = new Handler(handlerThread.getLooper()){
			@Override
			public void handleMessage(android.os.Message msg){
				super.handleMessage(msg);
				conn = XMPPUtil.getConnection();
				conn.addPacketListener(mPacketListener,new BroadCastPacketFilter());
				// connect() runs on its own thread so blocking network calls do not hold up later
				// tick messages on the handler thread.
				if (!conn.isConnected()&& threadDone){
					threadDone = false;
					new Thread(){
						@Override
						public void run(){
							connect();
							threadDone = true;
						}
					}.start();
				}
			}
		};
	}

	public void connect(){
		conn = XMPPUtil.getConnection();
		// Stored in the "info" preferences and set only after the first successful login.
		hasRegisted = sp.getBoolean("hasRegisted", false);

		try {
			// A failed connect is only logged; the isConnected check below then skips the rest,
			// and the next tick retries.
			conn.connect();
		} catch (XMPPException e) {
			e.printStackTrace();
		}


		if (conn.isConnected()){
			if (!hasRegisted){
				// The registration packet is sent without waiting for a reply, and login follows
				// regardless.
				regist();
			}

			// A null user means the connection is not yet authenticated, so login is skipped when
			// it already is.
			if (conn.getUser() == null){
				try {
					conn.login(username, "123");
					// The flag is saved only after login succeeds, so registration is resent on
					// later attempts until a login works.
					editor.putBoolean("hasRegisted", true);
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
					// Disconnecting makes the next handler message see a dead connection and start
					// a fresh attempt.
					conn.disconnect();
					return;
				}
			}
			// Offline messages are fetched before available presence is sent, since the server may
			// otherwise push them as ordinary messages once the client is available.
			getOfflineMessage();
			presenceAvailable();
		}
	}

	public void regist(){
		Registration registration = new Registration();
		registration.setType(IQ.Type.SET);
		registration.setTo(conn.getServiceName());
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("username", username);
		attributes.put("password", "123");
		registration.setAttributes(attributes);
		conn.sendPacket(registration);
	}
	public void getOfflineMessage(){
		OfflineMessageManager offlineManager = new OfflineMessageManager(conn);
		try {
			Iterator<Message> it = offlineManager.getMessages();
			while(it.hasNext()){
				Message message = it.next();
				if (message.getBody() != null){
					sendNotification(message.getBody());
				}
			}
			// Deletes every stored offline message, including body-less ones skipped above; if
			// anything throws earlier, nothing is deleted and they stay on the server.
			offlineManager.deleteMessages();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the text is not JSON or lacks "content", and sendNotification then shows
	 * nothing; {"content":"Hi","type":"news"} gives "Hi".
	 */
	private String parseJson(String notificationStr) {
		String content = null;
		try {
			JSONObject json = new JSONObject(notificationStr);
			content = json.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Returns null on bad JSON or a missing "type" key, which sendNotification turns into "main".
	 */
	private String parseJsonForType(String notificationStr) {
		String type = null;
		try {
			JSONObject json = new JSONObject(notificationStr);
			type = json.getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return type;
	}

	@SuppressLint("NewApi")
	public void sendNotification(String notificationStr){
		Log.i("notificationStr",notificationStr);
		System.out.println(notificationStr);
		String content = parseJson(notificationStr);
		String typeStr = parseJsonForType(notificationStr);
		if (content != null){
			System.out.println("notificationStr" + content);
			Intent intent = new Intent(this,MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			if(typeStr == null || typeStr.equals("")) {
				typeStr = "main";
			}
			intent.putExtra("type", typeStr);
			// The request code is the type's hash, so notifications of one type share a
			// PendingIntent whose "type" extra FLAG_UPDATE_CURRENT replaces, while different types
			// keep separate intents.
			PendingIntent pdIntent = PendingIntent.getActivity(this, typeStr.hashCode(),intent,PendingIntent.FLAG_UPDATE_CURRENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Notification.Builder build = new Notification.Builder(this);
				build.setContentIntent(pdIntent)
				.setSmallIcon(R.drawable.icon)
				.setTicker(content)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(content);
				Notification nc = build.getNotification();
				nc.defaults = Notification.DEFAULT_SOUND;
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The ID is the current time cut to an int, so each notification normally gets its
				// own ID and none replace earlier ones.
				nm.notify((int)System.currentTimeMillis(), nc);

			} else {
				Notification n = new Notification();
				n.icon = R.drawable.icon;
				n.tickerText = content;
				n.when = System.currentTimeMillis();
				n.setLatestEventInfo(this, getString(R.string.app_name), content, pdIntent);
				n.number = 1;
				n.flags |= Notification.FLAG_AUTO_CANCEL;
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify((int)System.currentTimeMillis(), n);
			}
		}
	}
	public void presenceAvailable(){
		Presence presence = new Presence(Presence.Type.available);
		try {
			conn.sendPacket(presence);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Accepts any packet whose serialized XML holds both an opening and a closing body tag, so
	 * presence and IQ packets without a body are dropped.
	 */
	public class BroadCastPacketFilter implements PacketFilter{
		@Override
		public boolean accept(Packet packet) {
			String xml = packet.toXML();
			if (xml.contains("<body>") && xml.contains("</body>")){
				return true;
			}else {
				return false;
			}
		}
	}
}
