package com.garbero.android.logic;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.util.Device;
import com.garbero.android.util.Files;
import com.garbero.android.util.Log;
import com.garbero.android.util.Network;
import com.garbero.android.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents single session of working with the application.
 */
public final class Session implements Runnable {

	public static final String TAG = Session.class.getSimpleName();

	/**
	 * Prefix used for locally generated session keys.
	 */
	public static final String SESSION_LOCAL_PREFIX = "$local$";

	private final Client client; // parent client

	private boolean anonymous = false; // true if the session runs in
										// anonymous mode

	private String sessionKey = null;
	private Bootstrap bootstrap = null;
	private Configuration configuration = null;
	private Storage storage = null; // storage for the session (only available
									// when initialized)

	private Thread thread = null; // individual worker thread
	private final BlockingQueue<File> packets = new LinkedBlockingQueue<File>(); // packets
																					// queued
																					// to
																					// send

	private static final long PACKET_POLL_TIMEOUT = 60; // timeout for waiting
														// for the new packet
														// (seconds)
	private long lastMessageTime = System.currentTimeMillis(); // time of last
																// non-CONDITION
																// message on
																// session

	private boolean offlineMode = true;

	private long lastPostTime = System.currentTimeMillis();

	private volatile boolean ending = false; // flag indicating that the session should
									// end on next timeout

	/**
	 * Returns the client to which this session is attached.
	 */
	public Client getClient() {
		return client;
	}

	/**
	 * Returns session key assigned to this session.
	 */
	public synchronized String getSessionKey() {
		return sessionKey;
	}

	/**
	 * Returns true if the session was already initialized (i.e. has session
	 * key assigned).
	 */
	public boolean isInitialized() {
		return sessionKey != null;
	}

	/**
	 * Returns true if the session runs in anonymous mode.
	 */
	public boolean isAnonymous() {
		if (!isInitialized()) {
			throw new IllegalStateException("Session not initialized yet");
		}
		return anonymous;
	}

	/**
	 * Returns true if the session is active.
	 */
	public boolean isActive() {
		return this == getClient().getActiveSession();
	}

	/**
	 * Returns the bootstrap object attached to the session.
	 */
	public Bootstrap getBootstrap() {
		return bootstrap;
	}

	/**
	 * Returns true if the current session can run.
	 */
	public boolean canRun() {
		if (bootstrap != null) {
			return (bootstrap.getPermissions() & Bootstrap.FLAG_RUN) != 0;
		}
		return isOffline();
	}

	/**
	 * Returns true if the current session can log.
	 */
	public boolean canLog() {
		if (bootstrap != null) {
			return (bootstrap.getPermissions() & Bootstrap.FLAG_LOG) != 0;
		}
		return isOffline() || sessionKey != null;
	}

	/**
	 * Returns configuration object of the session.
	 */
	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Returns true if the current session is in OFFLINE mode.
	 */
	public synchronized boolean isOffline() {
		return offlineMode;
	}

	/**
	 * Time in milliseconds since last activity on the session. Session is
	 * considered inactive when there are no messages other than CONDITION to be
	 * sent over there.
	 */
	public synchronized long getTimeSinceLastMessage() {
		return System.currentTimeMillis() - lastMessageTime;
	}

	/**
	 * Schedules ending of the session; the worker thread ends it once its
	 * current wait on the packet queue finishes.
	 */
	public void scheduleEnd() {
		ending = true;
	}

	/**
	 * Creates new session and binds it to the given client. Thread created in
	 * conjunction with this session is started.
	 */
	public Session(Client client) {
		this.client = client;

		thread = new Thread(this);
		thread.setPriority(5);
		thread.start();
	}

	/**
	 * Creates new session bound to the given client, with given key.
	 */
	public Session(Client client, String sessionKey) {
		this(client);

		if (sessionKey == null) {
			throw new IllegalArgumentException("Invalid session key.");
		}
		this.sessionKey = sessionKey;
		this.storage = new Storage(client, sessionKey);

		Thread switchOnlineThread = new Thread() {
			@Override
			public void run() {
				switchToOnlineMode();
			}
		};
		switchOnlineThread.start();
	}

	/**
	 * Puts the given message on the session.
	 */
	public synchronized boolean putMessage(String group, double timestamp,
			Tree data, Map<String, File> attachments) {
		if (!canLog()) {
			return false;
		}
		if (sessionKey == null) {
			throw new IllegalStateException("Session not yet initialized.");
		}
		if (storage == null) {
			throw new IllegalStateException("Storage not available.");
		}

		if (data == null) {
			throw new IllegalArgumentException("Message data cannot be null.");
		}

		File packet = null;

		if (getConfiguration() != null) {
			data = getConfiguration().filterMessage(group, data);
		}
		if (data != null) {
			String id = null;
			if (group.equals("ISSUE") && attachments != null
					&& !attachments.isEmpty()) {
				id = Strings.randomString();
				data.setValue("issue_id", id);
			}
			Tree msg = new Tree();

			msg.setValue("group", group);
			msg.setValue("timestamp", timestamp);
			msg.attachTree("data", data);

			String jsonMsg = msg.toJSON();
			if (id == null) {
				packet = storage.storeMessage(jsonMsg);
			} else {
				packet = storage.storeMessage(id, jsonMsg, attachments);
			}
			Log.v(TAG, "Stored message: " + jsonMsg);
		}
		long currTime = System.currentTimeMillis();
		if (packet == null
				&& (group.equals("ISSUE") || currTime - lastPostTime >= 60 * 1000)) {
			Log.v(TAG,
					"Issue or more than " + Long.toString(PACKET_POLL_TIMEOUT)
							+ " secs since last upload");
			packet = storage.nextPacket();
			lastPostTime = currTime;
		}

		if (packet != null && !isOffline() && canLog()) {
			try {
				// put() waits until the queue has available space
				packets.put(packet);
			} catch (final InterruptedException e) {
			}
		}
		if (!group.equals("CONDITION")) {
			lastMessageTime = System.currentTimeMillis();
		}
		return true;
	}

	/**
	 * Performs login request on garbero servers. This method should be called
	 * synchronously when the new active session needs to be started.
	 */
	public synchronized LoginResult login(String email, String password,
			double timestamp, String appKey, Version appVersion) {
		Tree initialCondition = Device.getFullCondition(client.getContext());
		JSONObject resp = performLoginRequest(timestamp, email, password,
				appKey, appVersion, initialCondition);
		LoginResult loginRes = processLoginResponse(resp);

		if (loginRes.isOK()) {
			Log.v(TAG, "Login result: " + loginRes.toString());
			Log.v(TAG, "Session key: " + getSessionKey());
			storage = new Storage(client, getSessionKey(), timestamp, email,
					password, appKey, appVersion, initialCondition);

			if (isActive() && loginRes == LoginResult.OFFLINE) {
				Log.d(TAG,
						"Offline session, using default logging configuration");
				configuration = Configuration.getDefault(client.getContext());
			}
		}
		if (isActive() && loginRes.isValidCredentials()) {
			client.cacheValue("email", email);
			client.cacheValue("password", password);
			anonymous = email.equals("anonymous@service.example");
		}
		if (isActive()) {
			client.finalizeLogin();
			Garbero.dispatchLoginFinish(loginRes.isOK());
		}
		return loginRes;
	}

	private JSONObject performLoginRequest(double timestamp, String email,
			String password, String appKey, Version appVersion,
			Tree initialCondition) {
		return performLoginRequest(timestamp, email, password, appKey,
				appVersion, initialCondition.toJSON());
	}

	/**
	 * Calls Garbero service for login. "#INITIAL_CONDITION#" placeholder is
	 * expected for initial condition and will be replaced by the given string.
	 * 
	 * @return null in case of communication error with the server
	 */
	private JSONObject performLoginRequest(double timestamp, String email,
			String password, String apiKey, Version appVersion,
			String initialCondition) {
		Log.v(TAG, "Logging to garbero with email " + email + ", API key="
				+ apiKey);
		Tree req = new Tree();
		req.attachTree("library_version", client.getClientVersion()
				.toTree());
		req.setValue("email", email);
		req.setValue("password", Strings.md5Hex(password));
		req.setValue("application_key", apiKey);
		req.attachTree("application_version", appVersion.toTree());
		req.setValue("initial_condition", "#INITIAL_CONDITION#");
		req.setValue("timestamp", timestamp);

		String jsonReq = req.toJSON().replace("\"#INITIAL_CONDITION#\"",
				initialCondition);
		JSONObject resp;
		try {
			resp = Network.sendRequest("device/login", jsonReq);
		} catch (IOException e) {
			resp = null;
		}
		return resp;
	}

	public enum LoginResult {
		OK, // login OK, device can run and log
		CANT_LOG, // login OK, but logging is not permitted
		CANT_RUN, // login OK, but running is not permitted
		WRONG_CREDENTIALS, // incorrect email-password pair
		WRONG_APPLICATION, // invalid application key - no application
							// associated with the key
		TOO_MANY_DEVICES, // could not register new device for the application
		APPLICATION_INACTIVE, // application not set up for any billing plan
		OFFLINE;

		/**
		 * Returns true if the result is other than any error - i.e. is OK or
		 * OFFLINE.
		 */
		public boolean isOK() {
			return this == OK || this == OFFLINE;
		}

		public boolean isValidCredentials() {
			return this == OK || this == CANT_LOG || this == CANT_RUN;
		}

		public boolean isRestricted() {
			return this == CANT_LOG || this == CANT_RUN;
		}
	}

	private LoginResult processLoginResponse(JSONObject resp) {
		Log.v(TAG, "Processing login response");
		if (resp == null) {
			Log.d(TAG, "No response from server found");
			switchToOfflineMode();
			return LoginResult.OFFLINE;
		}
		// now process the response
		String status;
		try {
			status = resp.getString("status");
		} catch (final JSONException e) {
			Log.v(TAG, "Server returned internal error.");
			status = "INTERNAL_ERROR";
		}
		// if no status can be read then live in offline mode
		if (status.equals("INTERNAL_ERROR")) {
			switchToOfflineMode();
			return LoginResult.OFFLINE;
		} else if (status.equals("BAD_REQUEST")) {
			Log.e(TAG, "Server returned BAD_REQUEST as login response status.");
			switchToOfflineMode();
			return LoginResult.OFFLINE;
		} else if (status.equals("BAD_CREDENTIALS")) {
			return LoginResult.WRONG_CREDENTIALS;
		} else if (status.equals("BAD_APPLICATION")) {
			Log.e(TAG, "BAD_APPLICATION status received - invalid application.");
			return LoginResult.WRONG_APPLICATION;
		} else if (status.equals("TOO_MANY_DEVICES")) {
			Log.e(TAG,
					"TOO_MANY_DEVICES status received - could not register new device with the application");
			return LoginResult.TOO_MANY_DEVICES;
		} else if (status.equals("APPLICATION_INACTIVE")) {
			Log.e(TAG,
					"APPLICATION_INACTIVE status received - application does not have billing plan set up");
			return LoginResult.APPLICATION_INACTIVE;

		} else if (status.equals("BAD_CONDITION")) {
			Log.e(TAG, "Server returned BAD_CONDITION as login response status.");
			switchToOfflineMode();
			return LoginResult.OFFLINE;
		} else if (status.equals("BAD_TIMESTAMP")) {
			Log.e(TAG, "Server returned BAD_TIMESTAMP as login response status.");
			switchToOfflineMode();
			return LoginResult.OFFLINE;
		}

		// any other status - parsing can go on
		try {
			LoginResult loginRes;
			int perms;
			Version currVersion = null;
			String updateLink = null;
			String changelog = "";
			Bootstrap bs;
			Configuration conf = null;

			// first get bootstrap object
			final JSONObject jsonBootstrap = resp
					.getJSONObject("bootstrap");

			final String jsonPerms = jsonBootstrap.getString("permissions");
			if (jsonPerms.equals("FULL")) {
				perms = Bootstrap.FULL;
				loginRes = LoginResult.OK;
			} else if (jsonPerms.equals("DONT_LOG")) {
				perms = Bootstrap.DONT_LOG;
				loginRes = LoginResult.CANT_LOG;
			} else {
				perms = Bootstrap.NONE;
				loginRes = LoginResult.CANT_RUN;
			}
			Log.v(TAG, "Permissions: "
					+ Boolean.toString((perms & Bootstrap.FLAG_LOG) != 0)
					+ ", "
					+ Boolean.toString((perms & Bootstrap.FLAG_RUN) != 0));

			// if there is update record, parse it
			if (jsonBootstrap.has("update")) {
				Log.v(TAG, "Update record found in bootstrap");
				final JSONObject jsonUpdate = jsonBootstrap
						.getJSONObject("update");
				final JSONObject jsonVersion = jsonUpdate
						.getJSONObject("current_version");
				currVersion = new Version(
						jsonVersion.getInt("number"),
						jsonVersion.optString("name"));
				updateLink = jsonUpdate.optString("link",
						null);
				changelog = jsonUpdate.optString(
						"changelog", null);
				Log.v(TAG, "Update version=" + currVersion.getName() + " from "
						+ updateLink);
				bs = new Bootstrap(perms, currVersion, updateLink, changelog);
			} else {
				bs = new Bootstrap(perms);
			}

			// parse session key
			final String key = resp.optString("session_key", null);

			// if there is a configuration section, parse it
			final JSONObject jsonConf = jsonBootstrap
					.optJSONObject("configuration");
			if (jsonConf != null) {
				boolean logEmulator;
				String logLevel;
				Tree condFilter;

				logEmulator = jsonConf.getBoolean("log_emulator");
				logLevel = jsonConf.getString("logging_level");
				condFilter = Tree.fromJSONObject(jsonConf
						.getJSONObject("condition_filter"));
				Log.v(TAG, "Conf: emulator=" + Boolean.toString(logEmulator)
						+ ", level=" + logLevel);
				Log.v(TAG, "Conf: condition_filter=" + condFilter);
				conf = new Configuration(logEmulator, logLevel, condFilter);
			}
			bootstrap = bs;
			configuration = conf;
			sessionKey = key;
			synchronized (this) {
				offlineMode = false;
			}
			return loginRes;

		} catch (final JSONException e) { // in case of missing fields - live in
											// offline mode
			Log.d(TAG, "Invalid server response during login.");
			switchToOfflineMode();
			return LoginResult.OFFLINE;
		}
	}

	public synchronized void switchToOfflineMode() {
		Log.v(TAG, "Switching to OFFLINE mode");
		offlineMode = true;
		if (sessionKey == null) {
			sessionKey = generateLocalSessionKey();
		}
	}

	private String generateLocalSessionKey() {
		StringBuilder sb = new StringBuilder();
		sb.append(SESSION_LOCAL_PREFIX);
		sb.append(Strings.randomString());
		return sb.toString();
	}

	public synchronized void switchToOnlineMode() {
		Log.v(TAG, "Switching to ONLINE mode");

		JSONObject resp;

		if (sessionKey != null && !sessionKey.startsWith(SESSION_LOCAL_PREFIX)) {
			// session key assigned by the server
			offlineMode = false;
		} else if (storage != null) {
			// try to log in with stored data
			resp = performLoginRequest(storage.getTimestamp(),
					storage.getEmail(), storage.getPassword(),
					storage.getAppKey(), storage.getAppVersion(),
					storage.getInitialCondition());

			LoginResult loginRes = processLoginResponse(resp);
			if (!isOffline() && canLog()) {
				storage.changeSessionKey(sessionKey);
			} else if (loginRes == LoginResult.WRONG_CREDENTIALS) {
				Log.v(TAG,
						"Could not log in with stored credentials; uploading as anonymous");
				resp = performLoginRequest(storage.getTimestamp(),
						"anonymous@service.example", "", storage.getAppKey(),
						storage.getAppVersion(), storage.getInitialCondition());
				processLoginResponse(resp);
				if (!isOffline() && canLog()) {
					storage.changeSessionKey(sessionKey);
				}
			}
		}

		// queue all stored packets for upload
		if (!isOffline() && canLog()) {
			for (final File file : storage.getPackets()) {
				packets.add(file);
			}
		}
	}

	/**
	 * Sends single packet over the network to garbero server. Returns true if
	 * the packet was successfully sent.
	 */
	private boolean sendPacket(File packet) {
		if (packet == null) {
			throw new IllegalArgumentException("Packet cannot be null.");
		}

		// a packet that no longer exists is skipped
		if (!packet.exists()) {
			Log.w(TAG, "Skipping upload of packet " + packet.getName()
					+ " - does not exist");
			return true;
		}

		String messages = Files.readFile(packet);
		if (messages.length() < 2) { // empty packet
			if (!packet.delete()) {
				Log.e(TAG, "Failed to delete empty packet " + packet.getName());
			}
			return true;
		}
		// drop the trailing separator and wrap the messages in a JSON array
		messages = messages.substring(0, messages.length() - 2);
		messages = '[' + messages + ']';

		Tree req = new Tree();
		req.setValue("session_key", sessionKey);
		req.setValue("messages", "#MESSAGES#");
		String request = req.toJSON().replace("\"#MESSAGES#\"", messages);

		JSONObject resp = null;

		try {
			resp = Network.sendRequest("device/messages", request);
		} catch (IOException e) {
			resp = null;
		}

		boolean res = processPacketResponse(packet, resp);
		if (!res) {
			switchToOfflineMode();
		}
		return res;
	}

	/**
	 * Handles the server response to an uploaded packet: deletes the packet on
	 * success and uploads any requested attachments. Returns false on failure.
	 */
	private boolean processPacketResponse(File packet, JSONObject resp) {
		if (resp != null) {
			String status;
			try {
				status = resp.getString("status");
			} catch (JSONException e) {
				status = "INTERNAL_ERROR";
			}
			if (status.equals("INTERNAL_ERROR")) {
				resp = null;
			} else if (!status.equals("OK")) {
				Log.e(TAG, "Unexpected status response from the server: "
						+ status);
				resp = null;
			}
		}
		if (resp != null) {
			String status;
			try {
				status = resp.getString("status");
			} catch (JSONException e) {
				status = "INTERNAL_ERROR";
			}
			if (status.equals("OK")) {
				if (!packet.delete()) {
					Log.e(TAG, "Failed to delete packet " + packet.getName());
				}
				JSONObject uploadUrls;
				try {
					uploadUrls = resp.getJSONObject("upload_urls");
					if (uploadUrls.length() > 0) { // we have something to send
						if (!sendAttachments(uploadUrls)) {
							return false;
						}
					}
				} catch (JSONException e) {
					return true;
				} // no upload urls specified
				return true;
			} // else unknown status
		} // else resp==null
		return false;
	}

	private boolean sendAttachments(JSONObject uploadUrls) {
		Iterator<?> it;
		try {
			it = uploadUrls.keys();

			while (it.hasNext()) {
				String id = it.next().toString();
				String url = uploadUrls.getString(id);
				Map<String, File> attachments;
				synchronized (this) {
					attachments = storage.getAttachments(id);
				}
				Log.d(TAG, "Uploading " + attachments.size() + " attachments(s)");
				if (attachments.isEmpty()) {
					continue;
				}
				if (!Network.uploadFiles(url, attachments)) {
					Log.e(TAG, "Error while uploading attachments");
					return false;
				} else { // delete attachments when sent OK
					for (File a : attachments.values()) {
						if (!a.delete()) {
							Log.w(TAG, "Failed to delete attachment "
									+ a.getName());
						}
					}
					Log.d(TAG, "Uploaded attachments.");
				}
			}
		} catch (JSONException e1) {
			return true;
		}
		return true;
	}

	/**
	 * Main working method of the session to be used by the thread. Takes
	 * packets from the queue and sends them to the server.
	 */
	public void run() {
		try {
			while (true) {
				File packet;

				if (ending) {
					packet = null;
				} else {
					packet = packets.poll(PACKET_POLL_TIMEOUT,
							TimeUnit.SECONDS);
				}
				if (packet != null) {
					Log.v(TAG, "Preparing to send " + packet.getName());
					if (sendPacket(packet)) {
						continue;
					}
				}
				// errors in sending, timeout or ending requested
				Log.d(TAG, "Upload thread loop ended for session "
						+ getSessionKey());
				if (!isActive()) {
					Log.v(TAG, "Removing finished non-active session "
							+ getSessionKey());
					client.getSessions().remove(this);
					if (isInitialized()) {
						client.getCleaner().clean(getSessionKey());
					}
					return;
				} else {
					if (ending) {
						Log.v(TAG, "Active session ending on request");
						client.finish();
						return;
					}
				}
			}
		} catch (InterruptedException e) {
			Log.w(TAG, "Worker thread for session " + getSessionKey()
					+ " interrupted");
		}
	}
}
