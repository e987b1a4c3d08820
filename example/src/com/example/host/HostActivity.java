package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garbero.android.Garbero;
import com.garbero.android.Log;

/**
 * The example host app's entry activity (action com.garbero.android.LAUNCH): it points the library
 * at its server, starts a session, logs through the library and offers a problem report.
 */
public class HostActivity extends Activity {
	private static final String TAG = "HostActivity";

	/** The application key the server knows this app by */
	public static final String API_KEY = "example-app-key";

	/** The system property that names the server's URL; unset, the library's own is used */
	public static final String SERVER_PROPERTY = "example.server";

	/** Held here, as the library keeps its listeners weakly */
	private final Garbero.OnLoginFinishedListener loginListener = new Garbero.OnLoginFinishedListener() {
		public void onLoginFinished(boolean success) {
			Log.i(TAG, "Login finished: " + (success ? "OK" : "failed"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button report = new Button(this);
		report.setText("Report a problem");
		report.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Garbero.problem();
			}
		});
		setContentView(report);

		Garbero.setServerURL(System.getProperty(SERVER_PROPERTY));
		Garbero.startNewSession(this, API_KEY);
		Garbero.addOnLoginFinishedListener(loginListener);
		Log.i(TAG, "Host started");
	}
}
