/*
 * Keeps one lazily built XMPP connection, shared by the whole process, to the server_url host on
 * port 5222. Both methods lock the class, so building and teardown cannot interleave.
 */
package com.drarelix.weshare.util;

import android.net.Uri;

import com.drarelix.weshare.NotificationService;
import com.drarelix.weshare.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

public class XMPPUtil {
	private static XMPPConnection connection;

	public static synchronized XMPPConnection getConnection() {
		if (connection == null) {
			// Requires NotificationService.ns to be set before the first call.
			String host = Uri.parse(NotificationService.ns.getString(R.string.server_url)).getHost();
			ConnectionConfiguration config = new ConnectionConfiguration(host, 5222);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			// Created but not connected; callers connect and log in themselves.
			connection = new XMPPConnection(config);
		}
		return connection;
	}

	public static synchronized void closeConnection() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
