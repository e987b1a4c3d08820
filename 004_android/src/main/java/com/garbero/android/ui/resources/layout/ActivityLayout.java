/*
 * Builds the shared screen frame in code and hands its content area to subclasses. getContentView
 * creates the frame, stores it in root, sets the header title from getTitle, then passes the
 * vertical content layout to fillContent. The frame has a header bar with a logo, a back button
 * and a next button. Below the header is a rounded panel holding the title text and the content
 * layout, and an empty frame is pinned to the bottom of the root. Views are found again by the ids
 * that id() returns for their names, so those names must match on both sides.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;

/**
 * A base for most of the layouts
 */
public abstract class ActivityLayout extends BaseLayout {
	/** The title text of the frame */
	protected TextView headerText;

	public ActivityLayout(Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
	}

	@Override
	public View getContentView() {
		ViewGroup root = createLayoutFrame();
		// root is stored before fillContent runs, so get() already returns the frame while a
		// subclass is still filling its content.
		this.root = root;
		// The view with this id is created in createLayoutFrame, so id() must return the same
		// value for "header_text" each time it is called.
		headerText = (TextView) root.findViewById(id("header_text"));
		headerText.setText(getTitle());
		LinearLayout content = (LinearLayout) root.findViewById(id("content_layout"));
		fillContent(content);
		return root;
	}

	/**
	 * Build the user interface which is the same for all screens (header +
	 * content)
	 * 
	 * @return root view
	 */
	private ViewGroup createLayoutFrame() {
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		root.setBackgroundColor(color("background_color"));
		root.setId(id("root"));

		RelativeLayout header = new RelativeLayout(context);
		header.setId(id("header"));
		header.setGravity(Gravity.CENTER);
		header.setBackgroundDrawable(drawable("header"));
		header.setPadding(0, dip(2), 0, 0);
		// The header fills the width, is aligned to the parent's top and is 45dp tall. With a
		// density of 1.5, dip(45) is (int)(67.5 + 0.5) = 68 px.
		ViewGroup.MarginLayoutParams lparams = rlpParent(ViewGroup.LayoutParams.FILL_PARENT, dip(45), false, true,
				false, false);
		lparams = margins(lparams, 0, 0, 0, 0);
		root.addView(header, lparams);

		ImageView logo = new ImageView(context);
		logo.setImageDrawable(drawable("logo"));
		logo.setScaleType(ScaleType.CENTER_INSIDE);
		header.addView(logo, rlpCenter(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true, true));

		ImageButton btnNext = new ImageButton(context);
		btnNext.setId(id("btn_next"));
		btnNext.setImageDrawable(drawable("actionbar_send"));
		btnNext.setContentDescription(string("ui_next"));
		btnNext.setBackgroundDrawable(drawable("green_button"));
		btnNext.setPadding(dip(3), 0, dip(3), 0);
		// rlp adds CENTER_VERTICAL whenever centerHorz is false. The next button is therefore
		// right-aligned and vertically centered, with a 7dp right margin and 2dp above and below.
		lparams = rlp(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, false, false, true, false, true, false);
		lparams = margins(lparams, 0, dip(2), dip(7), dip(2));
		header.addView(btnNext, lparams);

		Button btnBack = new Button(context);
		btnBack.setId(id("btn_back"));
		btnBack.setText(string("ui_back"));
		btnBack.setTextColor(Color.WHITE);
		btnBack.setTypeface(Typeface.SANS_SERIF);
		btnBack.setBackgroundDrawable(drawable("green_button"));
		btnBack.setPadding(dip(3), 0, dip(3), 0);
		// This mirrors the next button on the left side: it is aligned to the parent's left,
		// vertically centered, and has a 7dp left margin.
		lparams = rlp(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, true, false, false, false, true, false);
		lparams = margins(lparams, dip(7), dip(2), 0, dip(2));
		header.addView(btnBack, lparams);

		RelativeLayout main = new RelativeLayout(context);
		main.setBackgroundDrawable(drawable("rounded_rect"));
		RelativeLayout.LayoutParams rlparams = rlpParent(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false, false, false, false);
		// The BELOW rule uses header.getId(), which was set from id("header") above. Without it
		// the panel would overlap the header at the top of the root.
		rlparams.addRule(RelativeLayout.BELOW, header.getId());
		lparams = margins(rlparams, (dip(10)), (dip(15)), (dip(10)), (dip(15)));
		root.addView(main, lparams);

		TextView htxt = new TextView(context);
		htxt.setId(id("header_text"));
		htxt.setTextSize(24);
		htxt.setTextColor(color("emphasize_color"));
		htxt.setTypeface(Typeface.SANS_SERIF);
		htxt.setBackgroundDrawable(drawable("rounded_rect"));
		htxt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		htxt.setPadding(dip(12), dip(8), 0, dip(8));
		rlparams = rlpParent(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false, false,
				false, false);
		// The bottom margin of 15 is not passed through dip(), so it is 15 raw pixels at every
		// density.
		lparams = margins(rlparams, 0, 0, 0, 15);
		main.addView(htxt, lparams);

		LinearLayout content = new LinearLayout(context);
		content.setId(id("content_layout"));
		content.setOrientation(LinearLayout.VERTICAL);
		rlparams = rlpParent(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, false, false,
				false, false);
		// The content layout sits under the title text inside the panel and gets 15dp side and
		// bottom margins.
		rlparams.addRule(RelativeLayout.BELOW, htxt.getId());
		lparams = margins(rlparams, dip(15), 0, dip(15), dip(15));
		main.addView(content, lparams);

		// The problem screen puts its screenshot strip here, at the bottom of the screen.
		FrameLayout screenshots = new FrameLayout(context);
		screenshots.setId(id("screenshots_layout"));
		// The frame is aligned to the bottom of the root only. It has no rule relating it to the
		// panel, so the two can overlap when the panel is tall.
		root.addView(screenshots, margins(rlpParent(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false, false, false, true), dip(10), 0, dip(10), dip(15)));

		return root;
	}

	/**
	 * Called once by getContentView before fillContent, and the result is shown as the header
	 * title.
	 */
	abstract public String getTitle();

	/**
	 * Receives the vertical LinearLayout with id "content_layout", after root has been set.
	 */
	abstract public void fillContent(LinearLayout content);
}
