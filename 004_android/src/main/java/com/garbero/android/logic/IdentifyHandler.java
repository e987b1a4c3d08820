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
 * Runs /device/identify on a worker thread and posts the result back through this Handler.
 * Listeners are therefore called on the thread whose Looper the handler is bound to, not on the
 * worker.
 */
public class IdentifyHandler extends Handler implements Runnable {

	private static final String TAG = IdentifyHandler.class.getSimpleName();

	private Context context;

	private Thread identifyThread = null;
	private String applicationKey;
	private final ThreadLocal<String> requestKey = new ThreadLocal<String>();

	/**
	 * Listeners are held weakly. Collected ones are dropped only during dispatch, not when adding.
	 * The list has no locking, so add, remove and dispatch all touch it unguarded.
	 */
	private List<WeakReference<OnIdentifyFinishedListener>> identifyFinishedListeners = new ArrayList<WeakReference<OnIdentifyFinishedListener>>();

	/** Interface used for notification about the identify result */
	public interface OnIdentifyFinishedListener {
		/** Called on the handler's thread to notify about the result of /device/identify request */
		public void onIdentifyFinished(IdentifyResponse response);
	}

	public IdentifyHandler(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}

		this.context = context;
	}

	/**
	 * Add a {@link OnIdentifyFinishedListener}. It is held through a weak reference.
	 * 
	 * @param ifl
	 *            the {@link OnIdentifyFinishedListener} to be added
	 */
	public void addOnIdentifyFinishedListener(OnIdentifyFinishedListener ifl) {
		identifyFinishedListeners.add(new WeakReference<OnIdentifyFinishedListener>(ifl));
	}

	/**
	 * Remove a {@link OnIdentifyFinishedListener}, specified as argument.
	 * 
	 * @param ifl
	 *            the {@link OnIdentifyFinishedListener} (or its heir) to remove
	 * @return true if listener was successfully removed (it should be present), false otherwise
	 */
	public boolean removeOnIdentifyFinishedListener(OnIdentifyFinishedListener ifl) {
		return Common.removeFromReferencesList(identifyFinishedListeners, ifl);
	}

	/**
	 * Start performing the identification procedure on a separate thread
	 */
	public void identify(String applicationKey) {
		// Rejected here, before any thread is started.
		if (applicationKey == null || applicationKey.length() == 0) {
			throw new IllegalArgumentException("Application key must not be null or empty");
		}

		// Each call starts a new thread that carries its own copy of the key, so a later call does
		// not change the key an earlier thread sends.
		this.applicationKey = applicationKey;
		final String key = applicationKey;

		identifyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				requestKey.set(key);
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

		IdentifyResponse response;
		// A missing response (including an I/O error) becomes OFFLINE with an empty user list.
		// Malformed JSON instead yields a null response, which listeners also receive.
		if (jsonResponse == null) {
			LibLog.w(TAG, "Did not receive response for identify request");
			response = new IdentifyResponse(IdentifyResult.OFFLINE, null, null, null);
		} else {
			response = processResponse(jsonResponse);
		}

		// processResponse may return null, so the log guards against it.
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

	/** Synchronously send /identify request to the server and return acquired JSONObject */
	private JSONObject sendRequest(Tree request) {
		try {
			return Network.sendRequest("device/identify", request);
		} catch (IOException e) {
			LibLog.e(TAG, "I/O error while sending identify request");
			return null;
		}
	}

	private IdentifyResponse processResponse(JSONObject response) {
		IdentifyResult result;
		Bootstrap bootstrap;
		Configuration configuration;
		List<User> users;

		try {
			// A missing "status" throws, and the whole response becomes null. Bootstrap,
			// configuration and users are optional and stay null when absent.
			String status = response.getString("status");
			JSONObject jsonBootstrap = response.optJSONObject("bootstrap");
			JSONObject jsonConf = jsonBootstrap != null ? jsonBootstrap.optJSONObject("configuration") : null;
			JSONArray jsonUsers = response.optJSONArray("users");

			result = parseResponseStatus(status);
			bootstrap = jsonBootstrap != null ? Bootstrap.fromJSONObject(jsonBootstrap) : null;
			configuration = jsonConf != null ? Configuration.fromJSONObject(jsonConf) : null;
			users = parseUsersList(jsonUsers);
		} catch (JSONException e) {
			LibLog.e(TAG, "Malformed JSON response received from the server: " + response.toString());
			return null;
		}

		return new IdentifyResponse(result, bootstrap, configuration, users);
	}

	/**
	 * Only OK and BAD_APPLICATION map to distinct results. Every other status, including unknown
	 * ones, becomes OFFLINE.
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

	/** Parses the received list of users; returns null if the list is missing or malformed */
	private List<User> parseUsersList(JSONArray usersList) {
		// A missing array gives null, which IdentifyResponse replaces with an empty list. A single
		// malformed element discards the whole list, not just that entry.
		if (usersList == null) {
			return null;
		}
		List<User> users = new ArrayList<User>();
		if (usersList.length() == 0) {
			return users;
		}
		try {
			for (int i = 0; i < usersList.length(); ++i) {
				JSONObject jsonUser = usersList.getJSONObject(i);
				users.add(User.fromJSONObject(jsonUser));
			}
		} catch (JSONException e) {
			LibLog.e(TAG, "Malformed users list in response for 'identify' request");
			return null;
		}
		return users;
	}

	/**
	 * Called on the worker thread. sendMessage queues the message so handleMessage runs on the
	 * handler's own thread.
	 */
	private void notifyMainThread(IdentifyResponse response) {
		Bundle b = new Bundle();
		b.putParcelable("response", response);
		Message msg = Message.obtain();
		msg.setData(b);
		super.sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		// May be null when the server response could not be parsed.
		final IdentifyResponse response = msg.getData().getParcelable("response");
		dispatchIdentifyFinished(response);
	}

	private void dispatchIdentifyFinished(IdentifyResponse response) {
		// The loop walks a copy so listeners may unregister during dispatch; cleared references are removed from the list itself.
		Iterator<WeakReference<OnIdentifyFinishedListener>> it = new ArrayList<WeakReference<OnIdentifyFinishedListener>>(identifyFinishedListeners).iterator();
		while (it.hasNext()) {
			WeakReference<OnIdentifyFinishedListener> ref = it.next();
			OnIdentifyFinishedListener ifl = ref.get();
			if (ifl != null) {
				ifl.onIdentifyFinished(response);
			} else {
				identifyFinishedListeners.remove(ref);
			}
		}
	}

}
