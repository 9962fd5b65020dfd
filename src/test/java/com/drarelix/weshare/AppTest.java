/*
 * Robolectric tests drive MainActivity through the Bridge plugin of its Cordova web view. launch
 * builds the activity, exec runs one plugin action and captures any result, serve starts a local
 * HTTP server, and waitFor polls for work finished on other threads. The HTTP handler runs on the
 * server's thread and writes received, shownLayout and shownPercent, which the test thread reads
 * only after waiting. The update test binds port 8080, and the messaging test needs an XMPP server
 * on localhost:5222 that allows account creation.
 */
package com.drarelix.weshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.drarelix.weshare.util.XMPPUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Stopped in tearDown so a later test can bind the same port again.
	 */
	private HttpServer server;
	private MainActivity activity;
	/**
	 * Volatile because the HTTP handler thread writes these and the test thread reads them.
	 */
	private volatile String received, shownPercent;
	private volatile int shownLayout;
	/**
	 * Holds execute's return value for the last exec, which is false for an unknown action.
	 */
	private boolean handled;

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
	}

	private CordovaWebView launch(String type) {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// A null type still goes in as an extra, and getStringExtra then returns null, matching a
		// launch without a type.
		activity = Robolectric.buildActivity(MainActivity.class, intent.putExtra("type", type)).setup().get();
		return (CordovaWebView) activity.findViewById(100);
	}

	private String exec(String action, Object... args) throws Exception {
		// A one-element array lets the anonymous callback hand back a result. It stays null when
		// the action sends none during execute, as for an unknown action or a failed post.
		String[] answer = new String[1];
		CordovaWebView view = (CordovaWebView) activity.findViewById(100);
		handled = view.pluginManager.getPlugin("Bridge").execute(action, new JSONArray(Arrays.asList(args)),
				new CallbackContext("1", view) {
					@Override
					public void sendPluginResult(PluginResult result) {
						answer[0] = result.getStrMessage();
					}
				});
		return answer[0];
	}

	/** 500 at /fail; an .apk stops halfway until the progress notification shows. */
	private String serve(int port, byte[] body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Kept for the post test, which checks the exact form body that arrived.
			received = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			// Declares the full length even though the body is sent in two halves.
			exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, body.length / 2);
			out.flush();
			if (path.endsWith(".apk")) {
				waitFor(() -> !notifications().isEmpty());
				shownLayout = notifications().get(0).contentView.getLayoutId();
				// Inflating the RemoteViews reads the percent text as it would be displayed.
				TextView percent = notifications().get(0).contentView.apply(app, null).findViewById(R.id.notificationPercent);
				shownPercent = percent.getText().toString();
			}
			out.write(body, body.length / 2, body.length - body.length / 2);
			exchange.close();
		});
		server.start();
		// With port 0 the system picks a free port, and the returned base URL uses the real one.
		return "http://localhost:" + server.getAddress().getPort();
	}

	private static void waitFor(BooleanSupplier condition) {
		// Checks every 20 ms (20000000 ns) and fails the test after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); LockSupport.parkNanos(20000000)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private static String decrypt(String base64) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// Decrypts with the same DES/ECB/PKCS5 scheme as DES.encrypt, so these tests expect the
		// bridge to encrypt with this eight-byte key.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("CHANGEME".getBytes(), "DES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), "UTF-8");
	}

	@Test
	public void startLoadsPageAndService() throws Exception {
		String url = app.getString(R.string.server_url);
		CordovaWebView view = launch(null);
		assertSame(activity, MainActivity.mt);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// A second launch with type news must load the same URL plus ?type=news.
		assertEquals(url + "?type=news", shadowOf(launch("news")).getLastLoadedUrl());
	}

	@Test
	public void deviceActions() throws Exception {
		// Without this grant the device id would not be readable.
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("356938035643809");
		shadowOf(phone).setLine1Number("+8613800138000");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:11:22:aa:bb:cc");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		launch(null);
		// Chinese characters round-trip only if both sides use UTF-8.
		assertEquals("分享 weshare", decrypt(exec("encode", "分享 weshare")));
		// The IMEI comes back encrypted, while the MAC address and phone number come back as plain
		// text.
		assertEquals("356938035643809", decrypt(exec("getImei")));
		assertEquals("00:11:22:aa:bb:cc", exec("getMac"));
		assertEquals("+8613800138000", exec("getMyPhone"));
	}

	@Test
	public void postSendsParamsAndReturnsBody() throws Exception {
		String base = serve(0, "{\"ok\":1}".getBytes());
		launch(null);
		assertEquals("{\"ok\":1}", exec("post", base + "/api", "a=1&b=%E5%88%86"));
		assertEquals("a=1&b=%E5%88%86", received);
		// A 500 reply makes the post throw, so the bridge sends no result.
		assertNull(exec("post", base + "/fail", "a=2"));
	}

	@Test
	public void intentsAndBack() throws Exception {
		launch(null);
		exec("openContacts");
		Intent contacts = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsContract.Contacts.CONTENT_URI, contacts.getData());
		assertEquals(Intent.ACTION_VIEW, contacts.getAction());
		exec("sendsms", "come join");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto: come join", sms.getAction() + " " + sms.getDataString() + " " + sms.getStringExtra("sms_body"));
		exec("sharetoother", "look at this");
		// The chooser wraps the original send intent in EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " text/plain look at this", share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(exec("nothing"));
		// An unknown action must report itself as unhandled; the onBackKeyDown exec then flips
		// handled to true.
		assertFalse(handled);
		exec("onBackKeyDown");
		assertTrue(handled);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void updateDownloadsWithProgressAndInstalls() throws Exception {
		byte[] apk = new byte[100000];
		// The fixed seed makes the content repeatable. At 100000 bytes, about 25 reads of 4096
		// bytes are needed, giving several distinct percents.
		new java.util.Random(1).nextBytes(apk);
		serve(8080, apk);
		launch(null);
		exec("checkUpdate", "2.0");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(R.layout.notification_item, shownLayout);
		// The regex accepts 1% to 99%, so the notification must show a partial download.
		assertTrue(shownPercent, shownPercent.matches("[1-9][0-9]?%"));
		// The progress notification must already be cancelled by the time the installer starts.
		assertTrue(notifications().isEmpty());
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, installer.getFlags());
		// The saved file must match the served bytes exactly.
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(installer.getData().getPath())));
	}

	@Test
	public void updateSkipsSameVersionAndSurvivesServerDown() throws Exception {
		launch(null);
		// The version 1.0 equals the installed versionName, so this call must return without
		// downloading. The 2.0 call then fails because no server is running.
		exec("checkUpdate", "1.0");
		exec("checkUpdate", "2.0");
		waitFor(() -> !ShadowLog.getLogsForTag("checkUpdate").isEmpty());
		// Gives a late second log line time to appear, so the count of exactly one proves the 1.0
		// call started nothing.
		Thread.sleep(500);
		assertEquals(1, ShadowLog.getLogsForTag("checkUpdate").size());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(notifications().isEmpty());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private ServiceController<NotificationService> startService() {
		// Waits until the shared connection has logged in, so later messages reach the service.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		waitFor(() -> XMPPUtil.getConnection().isAuthenticated());
		return service;
	}

	private static XMPPConnection connect() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		return connection;
	}

	private static void send(XMPPConnection from, String to, String body) {
		// Addresses the message to that user at localhost as a chat message.
		Message message = new Message(to + "@localhost", Message.Type.chat);
		message.setBody(body);
		from.sendPacket(message);
	}

	@Test
	public void messagesBecomeNotifications() throws Exception {
		// A timestamp as the device id gives account names that differ on every run.
		String imei = String.valueOf(System.currentTimeMillis());
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		// the name is taken at the first try
		XMPPConnection owner = connect();
		// Occupies the service's account name with another password before the service tries it.
		new AccountManager(owner).createAccount("weshare" + imei, "taken");
		Robolectric.buildService(NotificationService.class).create().get().connect();
		owner.login("weshare" + imei, "taken");
		// After the service's first attempt, the name is freed, and startService then expects the
		// service to end up authenticated anyway.
		new AccountManager(owner).deleteAccount();
		ServiceController<NotificationService> service = startService();
		XMPPConnection sender = connect();
		new AccountManager(sender).createAccount("sender" + imei, "pw");
		sender.login("sender" + imei, "pw");

		// Only one notification is awaited, so the non-JSON message must produce none.
		send(sender, "weshare" + imei, "not json");
		send(sender, "weshare" + imei, "{\"content\":\"new share\",\"type\":\"news\"}");
		waitFor(() -> notifications().size() == 1);
		Notification live = notifications().get(0);
		assertEquals(R.drawable.icon, live.getSmallIcon().getResId());
		assertEquals(app.getString(R.string.app_name), live.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("new share", live.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(live.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("news", tap.getStringExtra("type"));

		service.destroy();
		// Sent while the service is gone, so the server must hold the message and deliver it on
		// the next login.
		send(sender, "weshare" + imei, "{\"content\":\"while away\"}");
		startService();
		waitFor(() -> notifications().size() == 2);
		// Takes whichever of the two notifications is not the first one.
		Notification stored = notifications().get(notifications().get(0) == live ? 1 : 0);
		assertEquals("while away", stored.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A message without a type must still open the app with type main.
		assertEquals("main", shadowOf(stored.contentIntent).getSavedIntent().getStringExtra("type"));
	}
}
