/*
 * Builds the login screen content inside the ActivityLayout frame. fillContent puts a version bar
 * at the bottom of a relative frame and a ViewFlipper above it. The flipper has two children: a
 * quick-login page at index QUICK_LOGIN, with a hint and a user list, and a manual-login page at
 * index MANUAL_LOGIN. The manual page is a scroll view holding email and password fields plus two
 * buttons. Views get ids from names through id(), so code that looks them up must use the same
 * names. The version bar is also kept in the appVersion field.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garbero.android.device.DeviceUtils;
import com.garbero.android.ui.resources.ResourceManager;

/**
 * Layout for the login screen
 */
public class LoginLayout extends ActivityLayout {
	/** Quick login view flipper identifier */
	public static final int QUICK_LOGIN = 0;

	/** Manual login view flipper identifier */
	public static final int MANUAL_LOGIN = 1;

	/** The application version bar */
	protected TextView appVersion;

	/**
	 * Create a new instance of layout builder
	 * 
	 * @param context
	 *            context
	 * @param resourceManager
	 *            resource manager
	 */
	public LoginLayout(Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
	}

	@Override
	public String getTitle() {
		return string("login_title");
	}

	@Override
	public void fillContent(LinearLayout content) {
		RelativeLayout frame = new RelativeLayout(context);
		// The relative frame fills the content area so that the version bar can be aligned to its
		// bottom.
		content.addView(frame, lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// The version bar is 30dp tall and aligned to the frame's bottom, with a 10dp margin on
		// every side.
		frame.addView(
				createAppVersionTextView(),
				margins(rlpParent(LayoutParams.FILL_PARENT, dip(30), false, false, false, true), (dip(10))));
		// rlpCenter with horz true and vert false adds CENTER_HORIZONTAL only.
		RelativeLayout.LayoutParams rlparams = rlpCenter(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true,
				false);
		// The ABOVE rule keeps the flipper's bottom edge over the version bar. id("app_version")
		// must match the id set in createAppVersionTextView.
		rlparams.addRule(RelativeLayout.ABOVE, id("app_version"));
		frame.addView(createLoginLayoutsFlipper(), rlparams);
	}

	/**
	 * The view is stored in appVersion as well as returned, and no text is set on it here.
	 */
	private TextView createAppVersionTextView() {
		appVersion = new TextView(context);
		appVersion.setId(id("app_version"));
		appVersion.setTextSize(16);
		appVersion.setTextColor(Color.BLACK);
		appVersion.setBackgroundColor(Color.rgb(0xf3, 0xf3, 0xf3));
		appVersion.setTypeface(Typeface.SANS_SERIF);
		appVersion.setGravity(Gravity.CENTER);
		return appVersion;
	}

	/**
	 * Creates layout for:
	 * <ul>
	 * <li>quick login</li>
	 * <li>manual login</li>
	 * </ul>
	 * 
	 * @return created layout
	 */
	private ViewFlipper createLoginLayoutsFlipper() {
		ViewFlipper vf = new ViewFlipper(context);
		vf.setId(id("layouts_flipper"));
		// ViewGroup.addView with an index needs that index to be no larger than the current child
		// count. The quick page must therefore be added first, so that index 1 is valid for the
		// manual page.
		vf.addView(createLayoutForQuickLogin(), QUICK_LOGIN);
		vf.addView(createLayoutForManualLogin(), MANUAL_LOGIN);
		return vf;
	}

	/**
	 * Used by both login pages: a vertical layout that fills its parent, with its id derived from
	 * layoutId.
	 */
	private LinearLayout createLayoutForLogin(String layoutId) {
		LinearLayout layout = new LinearLayout(context);
		layout.setId(id(layoutId));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		return layout;
	}

	private ViewGroup createLayoutForQuickLogin() {
		LinearLayout content = createLayoutForLogin("quick_login_layout");
		TextView hint = new TextView(context);
		hint.setText(string("login_quickLoginHint"));
		hint.setTextColor(color("text_secondary"));
		content.addView(hint, margins(lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
				0, 0, 0, dip(10)));
		content.addView(createUsersListView(), lp(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return content;
	}

	private ListView createUsersListView() {
		ListView users = new ListView(context);
		users.setId(id("users_list"));
		// The list's cache color hint is set to white.
		users.setCacheColorHint(Color.rgb(255, 255, 255));
		return users;
	}

	private ViewGroup createLayoutForManualLogin() {
		// The flipper child at MANUAL_LOGIN is this ScrollView. The "manual_login_layout" id
		// belongs to the inner layout, not to the page itself.
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		LinearLayout content = createLayoutForLogin("manual_login_layout");
		scrollView.addView(content);
		content.addView(createLoginEditText(),
				lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		content.addView(createPasswordEditText(),
				lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dip(2), 0, 0));
		content.addView(createLoginButtons(),
				lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return scrollView;
	}

	private EditText createLoginEditText() {
		EditText login = new EditText(context);
		login.setId(id("email_edit"));
		// The hint is a literal string, unlike the other texts here, which come from string().
		login.setHint("Login");
		login.setHintTextColor(color("emphasize_color"));
		login.setTextSize(18);
		login.setTypeface(Typeface.SANS_SERIF);
		// The email-address variation sets the kind of keyboard offered for this field.
		login.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		return login;
	}

	private EditText createPasswordEditText() {
		EditText password = new EditText(context);
		password.setId(id("password_edit"));
		password.setHint("Password");
		password.setHintTextColor(color("emphasize_color"));
		password.setTextSize(18);
		password.setTypeface(Typeface.SANS_SERIF);
		// The characters are hidden by the transformation method below, and the input type is
		// marked as a password.
		int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		// The no-suggestions flag is added only when DeviceUtils.supportsApiVersion(5) returns
		// true. Otherwise the input type stays plain text with the password variation.
		if (DeviceUtils.supportsApiVersion(5)) {
			inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		password.setInputType(inputType);
		password.setTransformationMethod(new PasswordTransformationMethod());
		return password;
	}

	private LinearLayout createLoginButtons() {
		LinearLayout buttons = new LinearLayout(context);
		buttons.setId(id("login_buttons"));
		buttons.setPadding(dip(2), dip(2), dip(2), dip(2));
		buttons.setOrientation(LinearLayout.VERTICAL);
		// The normal button gets 15dp above and 10dp below. The anonymous button follows with 2dp
		// above and 10dp below, so the gap between them is 12dp.
		buttons.addView(createNormalLoginButton(),
				margins(lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dip(15), 0,
						dip(10)));
		buttons.addView(createAnonymousLoginButton(),
				margins(lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dip(2), 0,
						dip(10)));
		return buttons;
	}

	/**
	 * The two login buttons are styled the same way and differ only in their id and text.
	 */
	private Button createNormalLoginButton() {
		Button normalLogin = new Button(context);
		normalLogin.setId(id("btn_login"));
		normalLogin.setText(string("login_login_button"));
		normalLogin.setBackgroundDrawable(drawable("green_button"));
		normalLogin.setTextColor(Color.WHITE);
		normalLogin.setTextSize(18);
		normalLogin.setTypeface(Typeface.DEFAULT_BOLD);
		normalLogin.setGravity(Gravity.CENTER);
		return normalLogin;
	}

	private Button createAnonymousLoginButton() {
		Button anonLogin = new Button(context);
		anonLogin.setId(id("btn_anon_login"));
		anonLogin.setText(string("login_anon_login_button"));
		anonLogin.setBackgroundDrawable(drawable("green_button"));
		anonLogin.setTextColor(Color.WHITE);
		anonLogin.setTextSize(18);
		anonLogin.setTypeface(Typeface.DEFAULT_BOLD);
		anonLogin.setGravity(Gravity.CENTER);
		return anonLogin;
	}
}
