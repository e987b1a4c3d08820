/*
 * Builds the screen for picking a test cycle in code: a version strip at the bottom of a
 * RelativeLayout, with a ViewFlipper above it that holds two alternative login panels. fillContent
 * is the entry point. It calls the private factories, and each factory creates one view, gives it
 * a resource id looked up by name, and returns it for its caller to place. The first panel shows a
 * hint and an empty users list. The second is a scrolling form with a numeric cycle field, a
 * masked password field and two buttons. No adapter, version text or click listener is set here;
 * the ids set here are how those views can be found.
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

import com.garbero.android.device.DeviceUtils;
import com.garbero.android.ui.resources.ResourceManager;

public class TestCyclesLayout extends ActivityLayout {
	/**
	 * These are child positions inside the flipper. The two panels are added in this order, so
	 * each constant equals its panel's index and can be passed to the flipper to choose which
	 * panel is shown.
	 */
	public static final int QUICK_LOGIN = 0;
	public static final int MANUAL_LOGIN = 1;
	public TestCyclesLayout(Context context, ResourceManager rm) {
		super(context, rm);
	}

	@Override
	public String getTitle() {
		return string("test_cycles_title");
	}

	@Override
	public void fillContent(LinearLayout content) {
		RelativeLayout root = new RelativeLayout(context);
		// The sizes -1 and -2 used throughout equal the platform's MATCH_PARENT and WRAP_CONTENT
		// values, so here the root fills the content area.
		content.addView(root, lp(-1, -1));
		
		// The version strip is added before the flipper and carries the "app_version" id. The
		// ABOVE rule below refers to that id, so the flipper takes the space above the strip.
		root.addView(createAppVersionTextView(), margins(rlpParent(-1, dip(30), false, false, false, true), dip(10)));
		RelativeLayout.LayoutParams lp = rlpCenter(-1, -1, true, false);
		lp.addRule(RelativeLayout.ABOVE, id("app_version"));
		root.addView(createLoginLayoutsFlipper(), lp);
	}

	private TextView createAppVersionTextView() {
		TextView tv = new TextView(context);
		// Only the style and the id are set here; the text is left empty.
		tv.setId(id("app_version"));
		tv.setTextSize(16);
		tv.setTextColor(Color.BLACK);
		tv.setBackgroundColor(Color.rgb(243, 243, 243));
		tv.setTypeface(Typeface.SANS_SERIF);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}
	
	private ViewFlipper createLoginLayoutsFlipper() {
		ViewFlipper flipper = new ViewFlipper(context);
		flipper.setId(id("layouts_flipper"));
		flipper.addView(createLayoutForQuickLogin(), QUICK_LOGIN);
		flipper.addView(createLayoutForManualLogin(), MANUAL_LOGIN);
		
		return flipper;
	}
	
	private LinearLayout createLayoutForLogin(String id) {
		LinearLayout l = new LinearLayout(context);
		l.setId(id(id));
		l.setOrientation(LinearLayout.VERTICAL);
		// Params are set on the panel itself because the flipper and the ScrollView add it without
		// params of their own.
		l.setLayoutParams(lp(-1, -1));
		
		return l;
	}
	
	private ViewGroup createLayoutForQuickLogin() {
		LinearLayout l = createLayoutForLogin("quick_login_layout");
		TextView tv = new TextView(context);
		tv.setText(string("test_cycles_hint"));
		tv.setTextColor(color("text_secondary"));
		l.addView(tv, margins(lp(-1, -2), 0, 0, 0, dip(10)));
		// No adapter is set here; the "users_list" id is how the list can be found.
		l.addView(createUsersListView(), lp(-1, -2));
		
		return l;
	}
	
	private ListView createUsersListView() {
		ListView lv = new ListView(context);
		lv.setId(id("users_list"));
		// Sets an opaque white cache hint, which the list uses when drawing itself while
		// scrolling.
		lv.setCacheColorHint(Color.rgb(0xff, 0xff, 0xff));
		return lv;
	}
	
	private ViewGroup createLayoutForManualLogin() {
		// The manual form is wrapped in a ScrollView so the fields and buttons can still be
		// scrolled into view when they don't fit. The ScrollView, not the inner panel, is what
		// goes into the flipper.
		ScrollView mainScroll = new ScrollView(context);
		mainScroll.setLayoutParams(lp(-1, -1));

		LinearLayout l = createLayoutForLogin("manual_login_layout");
		mainScroll.addView(l);
		
		TextView tv = new TextView(context);
		tv.setText(string("test_cycles_manual"));
		tv.setTextColor(color("text_secondary"));
		l.addView(tv, margins(lp(-1, -2), 0, 0, 0, dip(10)));
		l.addView(createLoginEditText(), lp(-1, -2));
		l.addView(createPasswordEditText(), lp(-1, -2, 0, dip(2), 0, 0));
		l.addView(createLoginButtons(), lp(-1, -2));
		
		return mainScroll;
	}
	
	private EditText createLoginEditText() {
		EditText et = new EditText(context);
		et.setId(id("email_edit"));
		et.setHint("Test cycle");
		et.setHintTextColor(color("emphasize_color"));
		et.setTextSize(18);
		et.setTypeface(Typeface.SANS_SERIF);
		// This field, with id "email_edit", accepts only numeric input for the test cycle.
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		return et;
	}
	
	private EditText createPasswordEditText() {
		EditText et = new EditText(context);
		et.setId(id("password_edit"));
		et.setHint("Password");
		et.setHintTextColor(color("emphasize_color"));
		et.setTextSize(18);
		et.setTypeface(Typeface.SANS_SERIF);
		int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		// TYPE_TEXT_FLAG_NO_SUGGESTIONS exists from API level 5, so the flag is only added where
		// the device reports that level.
		if (DeviceUtils.supportsApiVersion(5)) {
			inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		
		et.setInputType(inputType);
		// Masking comes from the transformation method, and the input type above is marked as a
		// password.
		et.setTransformationMethod(new PasswordTransformationMethod());
		
		return et;
	}
	
	private LinearLayout createLoginButtons() {
		LinearLayout l = new LinearLayout(context);
		l.setId(id("login_buttons"));
		l.setPadding(dip(2), dip(2), dip(2), dip(2));
		l.setOrientation(LinearLayout.VERTICAL);
		
		// Both buttons share one styling. They differ only in id, label and top margin, 15 versus
		// 2.
		l.addView(createNormalLoginButton(), margins(lp(-1, -2), 0, dip(15), 0, dip(10)));
		l.addView(createAnonymousLoginButton(), margins(lp(-1, -2), 0, dip(2), 0, dip(10)));
		
		return l;
	}
	
	private Button createNormalLoginButton() {
		Button btn = new Button(context);
		btn.setId(id("btn_login"));
		btn.setText(string("login_login_button"));
		btn.setBackgroundDrawable(drawable("green_button"));
		btn.setTextColor(Color.WHITE);
		btn.setTextSize(18);
		btn.setTypeface(Typeface.DEFAULT_BOLD);
		btn.setGravity(Gravity.CENTER);
		
		return btn;
	}
	
	private Button createAnonymousLoginButton() {
		Button btn = new Button(context);
		btn.setId(id("btn_anon_login"));
		btn.setText(string("login_anon_login_button"));
		btn.setBackgroundDrawable(drawable("green_button"));
		btn.setTextColor(Color.WHITE);
		btn.setTextSize(18);
		btn.setTypeface(Typeface.DEFAULT_BOLD);
		btn.setGravity(Gravity.CENTER);
		
		return btn;
	}
}
