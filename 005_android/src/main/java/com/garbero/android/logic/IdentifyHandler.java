/*
 * Checks an application key, then starts a background thread that sends {application_key} to
 * "device/identify", turns the JSON reply into an IdentifyResponse, and posts it as a Message back
 * to this Handler. handleMessage then runs on the Handler's Looper thread and passes the response
 * to every listener whose weak reference is still live. Each call's key lives in a thread-local,
 * and the applicationKey field is only a fallback.
 */
package com.garbero.android.logic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.Tree;
import com.garbero.android.common.User;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is used in two ways: as a Runnable, it does the network work on the identify thread,
 * and as a Handler, it brings the result back to its Looper.
 */
public class IdentifyHandler extends Handler implements Runnable {

	private static final String TAG = IdentifyHandler.class.getSimpleName();

	private Context context;

	private Thread identifyThread = null;

	private String applicationKey;
	/**
	 * identify() sets this on each worker thread it starts. If run() executes on a thread that
	 * never set it, currentKey() returns applicationKey instead.
	 */
	private final ThreadLocal<String> requestKey = new ThreadLocal<String>();

	/**
	 * Registration does not keep a listener alive. Entries whose referent has been cleared are
	 * removed the next time a result is dispatched.
	 */
	private List<WeakReference<OnIdentifyFinishedListener>> identifyFinishedListeners = new ArrayList<WeakReference<OnIdentifyFinishedListener>>();

	public IdentifyHandler(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		this.context = context;
	}

	public void addOnIdentifyFinishedListener(OnIdentifyFinishedListener ifl) {
		identifyFinishedListeners.add(new WeakReference<OnIdentifyFinishedListener>(ifl));
	}

	public boolean removeOnIdentifyFinishedListener(OnIdentifyFinishedListener ifl) {
		return Common.removeFromReferencesList(identifyFinishedListeners, ifl);
	}

	/**
	 * Each call starts a fresh thread that carries its own copy of the key, so a later call does
	 * not change the key an earlier thread sends.
	 */
	public void identify(final String appKey) {
		if (appKey == null || appKey.length() == 0) {
			throw new IllegalArgumentException("Application key must not be null or empty");
		}
		// Each call overwrites this field, so it holds the most recent key, not necessarily the
		// one a running thread is sending.
		applicationKey = appKey;
		identifyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Set before run() so that the log line and buildRequest() both read this call's
				// key.
				requestKey.set(appKey);
				IdentifyHandler.this.run();
			}
		});
		identifyThread.setName("GarberoIdentify");
		identifyThread.start();
	}

	@Override
	public void run() {
		LibLog.d(TAG, "Performing /identify request with key=" + currentKey());
		Tree request = buildRequest();
		JSONObject jsonResponse = sendRequest(request);
		IdentifyResponse response = null;
		// A null response only comes from the IOException path in sendRequest(). That case is
		// reported as OFFLINE with null bootstrap, configuration and users.
		if (jsonResponse == null) {
			LibLog.w(TAG, "Did not receive response for identify request");
			response = new IdentifyResponse(IdentifyResult.OFFLINE, null, null, null);
		} else {
			// processResponse() returns null for malformed JSON, and that null reaches the
			// listeners unchanged.
			response = processResponse(jsonResponse);
		}
		LibLog.i(TAG, "Identify request performed; response=" + (response != null ? response.toString() : "null"));
		notifyMainThread(response);
	}

	private Tree buildRequest() {
		Tree res = new Tree();
		res.setValue("application_key", currentKey());
		return res;
	}

	private String currentKey() {
		String key = requestKey.get();
		return key != null ? key : applicationKey;
	}

	private JSONObject sendRequest(Tree request) {
		try {
			return Network.sendRequest("device/identify", null, null, request);
		} catch (IOException e) {
			LibLog.e(TAG, "I/O error while sending identify request");
			return null;
		}
	}

	private IdentifyResponse processResponse(JSONObject response) {
		try {
			// getString throws JSONException if "status" is missing, which makes the whole
			// response null. "bootstrap" and "users" are optional and become null when absent.
			String status = response.getString("status");
			JSONObject jsonBootstrap = response.optJSONObject("bootstrap");
			// The configuration object is read from inside "bootstrap", not from the top level of
			// the reply.
			JSONObject jsonConf = jsonBootstrap != null ? jsonBootstrap.optJSONObject("configuration") : null;
			JSONArray jsonUsers = response.optJSONArray("users");
			IdentifyResult result = parseResponseStatus(status);
			Bootstrap bootstrap = jsonBootstrap != null ? Bootstrap.fromJSONObject(jsonBootstrap) : null;
			Configuration configuration = jsonConf != null ? Configuration.fromJSONObject(jsonConf) : null;
			List<User> users = parseUsersList(jsonUsers);
			return new IdentifyResponse(result, bootstrap, configuration, users);
		} catch (JSONException e) {
			LibLog.e(TAG, "Malformed JSON response received from the server: " + response.toString());
			return null;
		}
	}

	/**
	 * Only "OK" maps to OK and only "BAD_APPLICATION" maps to WRONG_APPLICATION. Every other
	 * status, listed or not, maps to OFFLINE; for example, "BAD_MODE" gives OFFLINE.
	 */
	private IdentifyResult parseResponseStatus(String status) {
		if (status.equals("OK")) {
			LibLog.i(TAG, "Identify request succeeded (OK)");
			return IdentifyResult.OK;
		} else if (status.equals("BAD_REQUEST")) {
			LibLog.e(TAG, "Server returned BAD_REQUEST as identify response status.");
			return IdentifyResult.OFFLINE;
		} else if (status.equals("BAD_APPLICATION")) {
			LibLog.e(TAG, "BAD_APPLICATION status received - invalid application.");
			return IdentifyResult.WRONG_APPLICATION;
		} else if (status.equals("BAD_MODE")) {
			LibLog.e(TAG, "BAD_MODE status received - invalid mode");
			return IdentifyResult.OFFLINE;
		} else if (status.equals("BAD_LIBRARY")) {
			LibLog.e(TAG, "Server returned BAD_LIBRARY as identify response status");
			return IdentifyResult.OFFLINE;
		} else if (status.equals("INTERNAL_ERROR")) {
			LibLog.e(TAG, "Server returned INTERNAL_ERROR as identify response status");
			return IdentifyResult.OFFLINE;
		} else {
			LibLog.e(TAG, "Unknown identify response status: " + status);
			return IdentifyResult.OFFLINE;
		}
	}

	/**
	 * A null array gives null and an empty array gives an empty list. A JSONException on any
	 * element discards the whole list and returns null, so the caller never gets a partial list.
	 */
	private List<User> parseUsersList(JSONArray usersList) {
		if (usersList == null) {
			return null;
		}
		List<User> users = new ArrayList<User>();
		if (usersList.length() == 0) {
			return users;
		}
		try {
			for (int i = 0; i < usersList.length(); i++) {
				JSONObject jsonUser = usersList.getJSONObject(i);
				users.add(User.fromJSONObject(jsonUser));
			}
		} catch (JSONException e) {
			LibLog.e(TAG, "Malformed users list in response for 'identify' request");
			return null;
		}
		return users;
	}

	private void notifyMainThread(IdentifyResponse response) {
		Bundle b = new Bundle();
		// This key must match the one read in handleMessage().
		b.putParcelable("response", response);
		Message msg = Message.obtain();
		msg.setData(b);
		// The message is queued on this Handler's Looper, so listeners are called there and not on
		// the identify thread.
		sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		IdentifyResponse response = msg.getData().getParcelable("response");
		dispatchIdentifyFinished(response);
	}

	/**
	 * Iterates over a copy so that dead references and listeners removing themselves can be
	 * dropped without a ConcurrentModificationException.
	 */
	private void dispatchIdentifyFinished(IdentifyResponse response) {
		Iterator<WeakReference<OnIdentifyFinishedListener>> it = new ArrayList<WeakReference<OnIdentifyFinishedListener>>(identifyFinishedListeners).iterator();
		while (it.hasNext()) {
			WeakReference<OnIdentifyFinishedListener> ref = it.next();
			OnIdentifyFinishedListener ifl = ref.get();
			if (ifl != null) {
				ifl.onIdentifyFinished(response);
			} else {
				// This removes the entry from the live list, not from the copy being iterated.
				identifyFinishedListeners.remove(ref);
			}
		}
	}

	public interface OnIdentifyFinishedListener {

		public void onIdentifyFinished(IdentifyResponse response);
	}
}
