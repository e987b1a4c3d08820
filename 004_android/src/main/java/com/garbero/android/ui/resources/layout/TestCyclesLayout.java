/*
 * Builds in code the view tree for a test-cycle sign-in screen. It places a grey version bar and,
 * above it, a ViewFlipper with two pages: a user list for quick sign-in, and a scrollable form
 * with a number field, a password field and two buttons. fillContent is the entry point, and each
 * create method returns one subtree that its caller attaches. Views get ids through id() by name
 * so other code can find them. The flipper's page positions equal QUICK_LOGIN and MANUAL_LOGIN.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garbero.android.R;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.ui.resources.ResourceManager;

public class TestCyclesLayout extends ActivityLayout {

	/**
	 * These are child positions within the flipper; quick login is index 0, so it is the page the
	 * ViewFlipper shows first.
	 */
	public static final int QUICK_LOGIN = 0;
	public static final int MANUAL_LOGIN = 1;

	public TestCyclesLayout(Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
	}

	@Override
	public int getTitleResId() {
		return R.string.test_cycles_title;
	}

	@Override
	public void fillContent(LinearLayout content) {
		RelativeLayout frame = new RelativeLayout(context);
		// The -1 and -2 size arguments used throughout equal the platform's MATCH_PARENT and
		// WRAP_CONTENT values.
		content.addView(frame, lp(-1, -1));
		frame.addView(createAppVersionTextView(), margins(rlpParent(-1, dip(30), false, false, false, true), dip(10)));
		RelativeLayout.LayoutParams rlparams = rlpCenter(-1, -1, true, false);
		// The flipper is held above the view whose id comes from the same "app_version" name, so
		// the version bar and the flipper do not overlap.
		rlparams.addRule(RelativeLayout.ABOVE, id("app_version"));
		frame.addView(createLoginLayoutsFlipper(), rlparams);
	}

	private TextView createAppVersionTextView() {
		TextView appVersion = new TextView(context);
		appVersion.setId(id("app_version"));
		appVersion.setTextSize(16);
		appVersion.setTextColor(Color.BLACK);
		appVersion.setBackgroundColor(Color.rgb(243, 243, 243));
		appVersion.setTypeface(Typeface.SANS_SERIF);
		appVersion.setGravity(Gravity.CENTER);
		return appVersion;
	}

	private ViewFlipper createLoginLayoutsFlipper() {
		ViewFlipper flipper = new ViewFlipper(context);
		flipper.setId(id("layouts_flipper"));
		// Order matters: ViewGroup.addView at index 1 throws IndexOutOfBoundsException unless a
		// child already sits at index 0.
		flipper.addView(createLayoutForQuickLogin(), QUICK_LOGIN);
		flipper.addView(createLayoutForManualLogin(), MANUAL_LOGIN);
		return flipper;
	}

	/**
	 * Both pages share this vertical container; only the id differs between them.
	 */
	private LinearLayout createLayoutForLogin(String layoutId) {
		LinearLayout content = new LinearLayout(context);
		content.setId(id(layoutId));
		content.setOrientation(LinearLayout.VERTICAL);
		content.setLayoutParams(lp(-1, -1));
		return content;
	}

	private ViewGroup createLayoutForQuickLogin() {
		LinearLayout content = createLayoutForLogin("quick_login_layout");
		TextView hint = new TextView(context);
		hint.setText(R.string.test_cycles_hint);
		hint.setTextColor(getColor(R.color.text_secondary));
		content.addView(hint, margins(lp(-1, -2), 0, 0, 0, dip(10)));
		content.addView(createUsersListView(), lp(-1, -2));
		return content;
	}

	private ListView createUsersListView() {
		ListView users = new ListView(context);
		users.setId(id("users_list"));
		// The cache color hint is the solid color the list assumes behind itself while scrolling,
		// here white.
		users.setCacheColorHint(Color.rgb(255, 255, 255));
		return users;
	}

	private ViewGroup createLayoutForManualLogin() {
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(lp(-1, -1));
		LinearLayout content = createLayoutForLogin("manual_login_layout");
		// A ScrollView accepts only one direct child, so every manual-login view goes into this
		// container rather than into the scroll view.
		scrollView.addView(content);
		TextView hint = new TextView(context);
		hint.setText(R.string.test_cycles_manual);
		hint.setTextColor(getColor(R.color.text_secondary));
		content.addView(hint, margins(lp(-1, -2), 0, 0, 0, dip(10)));
		content.addView(createLoginEditText(), lp(-1, -2));
		// The password field takes the same full width and wrapped height as the field above, with
		// extra dip(2) passed to lp.
		content.addView(createPasswordEditText(), lp(-1, -2, 0, dip(2), 0, 0));
		content.addView(createLoginButtons(), lp(-1, -2));
		return scrollView;
	}

	private EditText createLoginEditText() {
		EditText login = new EditText(context);
		login.setId(id("email_edit"));
		login.setHint("Test cycle");
		login.setHintTextColor(getColor(R.color.emphasize_color));
		login.setTextSize(18);
		login.setTypeface(Typeface.SANS_SERIF);
		// The test cycle field accepts digits only.
		login.setInputType(InputType.TYPE_CLASS_NUMBER);
		return login;
	}

	private EditText createPasswordEditText() {
		EditText password = new EditText(context);
		password.setId(id("password_edit"));
		password.setHint("Password");
		password.setHintTextColor(getColor(R.color.emphasize_color));
		password.setTextSize(18);
		password.setTypeface(Typeface.SANS_SERIF);
		// The text class combined with the password variation makes keyboards treat the entry as
		// secret.
		int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		// TYPE_TEXT_FLAG_NO_SUGGESTIONS was introduced in API level 5, so it is or-ed in only when
		// supportsApiVersion(5) returns true.
		if (DeviceUtils.supportsApiVersion(5)) {
			inputType = inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		password.setInputType(inputType);
		// Characters are masked by the transformation method, and the input type is marked as a
		// password.
		password.setTransformationMethod(new PasswordTransformationMethod());
		return password;
	}

	@SuppressWarnings("deprecation")
	private LinearLayout createLoginButtons() {
		LinearLayout buttons = new LinearLayout(context);
		buttons.setId(id("login_buttons"));
		buttons.setPadding(dip(2), dip(2), dip(2), dip(2));
		buttons.setOrientation(LinearLayout.VERTICAL);
		// Both buttons take full width and wrapped height, with different margins passed to
		// margins().
		buttons.addView(createNormalLoginButton(), margins(lp(-1, -2), 0, dip(15), 0, dip(10)));
		buttons.addView(createAnonymousLoginButton(), margins(lp(-1, -2), 0, dip(2), 0, dip(10)));
		return buttons;
	}

	/**
	 * The two buttons share size, color, typeface and background, and differ only in id and text.
	 */
	private Button createNormalLoginButton() {
		Button normalLogin = new Button(context);
		normalLogin.setId(id("btn_login"));
		normalLogin.setText(R.string.login_login_button);
		normalLogin.setBackgroundResource(R.drawable.green_button);
		normalLogin.setTextColor(Color.WHITE);
		normalLogin.setTextSize(18);
		normalLogin.setTypeface(Typeface.DEFAULT_BOLD);
		normalLogin.setGravity(Gravity.CENTER);
		return normalLogin;
	}

	private Button createAnonymousLoginButton() {
		Button anonLogin = new Button(context);
		anonLogin.setId(id("btn_anon_login"));
		anonLogin.setText(R.string.login_anon_login_button);
		anonLogin.setBackgroundResource(R.drawable.green_button);
		anonLogin.setTextColor(Color.WHITE);
		anonLogin.setTextSize(18);
		anonLogin.setTypeface(Typeface.DEFAULT_BOLD);
		anonLogin.setGravity(Gravity.CENTER);
		return anonLogin;
	}
}
