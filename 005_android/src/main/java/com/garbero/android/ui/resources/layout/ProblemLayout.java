/*
 * Builds the problem report screen: a multi-line comment box, a note on what the report includes,
 * and a horizontally scrolling strip of screenshot slots that ends in a button for another
 * capture. fillContent creates the strip inside a frame with id screenshots_layout, found from the
 * root view. addScreenshots then fills the strip by looking it up again by id, so the strip must
 * exist first. Slots, images and the button carry indexed ids and tags from Screenshots.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.util.Screenshots;

public class ProblemLayout extends ActivityLayout {

	public ProblemLayout(Context context, ResourceManager resouceManager) {
		super(context, resouceManager);
	}

	@Override
	public String getTitle() {
		return string("problem_title");
	}

	@Override
	public void fillContent(LinearLayout content) {

		// Weight 1 with a wrap-content height lets this column take the space left in the content
		// layout.
		LinearLayout scrolledContent = new LinearLayout(context);
		scrolledContent.setId(id("scrolled_content"));
		scrolledContent.setOrientation(LinearLayout.VERTICAL);
		scrolledContent.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		scrolledContent.setBackgroundColor(Color.WHITE);
		content.addView(scrolledContent);
		content.setBackgroundColor(Color.WHITE);

		final EditText messageEdit = new EditText(context);
		messageEdit.setId(id("message_edit"));
		messageEdit.setTextSize(18);
		messageEdit.setTypeface(Typeface.SANS_SERIF);
		// Multi-line short-message text; sentence capitalization is ORed in below so these flags
		// are kept.
		messageEdit.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
		messageEdit.setMinLines(3);
		messageEdit.setHint(string("problem_hint"));

		messageEdit.setTextColor(Color.BLACK);
		messageEdit.setInputType(messageEdit.getInputType()
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		messageEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		StateListDrawable stateList = new StateListDrawable();
		stateList.addState(new int[] { android.R.attr.state_focused },
				drawable("textbox_focused.9"));
		stateList.addState(new int[] {}, drawable("textbox_normal.9"));
		messageEdit.setBackgroundDrawable(stateList);
		scrolledContent.addView(messageEdit,
				lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0,
						0, dip(3)));
		// Losing focus hides the soft keyboard for this window.
		messageEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) messageEdit
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		TextView includes = new TextView(context);
		includes.setId(id("problem_includes_screen"));
		// Only the lead-in comes from resources; the list of included items is appended as fixed
		// English text.
		includes.setText(string("problem_includes") + " screenshots, logs, comment.");
		includes.setTypeface(Typeface.SANS_SERIF);
		includes.setTextColor(Color.GRAY);

		scrolledContent
				.addView(includes, lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Strip height, leaving room around the 140dip slots for the 2dip padding.
		int infoLayoutHeight = dip(150);
		// HorizontalScrollView
		HorizontalScrollView horizontalScrollView = new HorizontalScrollView(
				context);
		horizontalScrollView.setHorizontalFadingEdgeEnabled(false);
		horizontalScrollView.setId(id("horizontal_scroll_view"));
		horizontalScrollView.setPadding(dip(2), dip(2), dip(2), dip(2));
		LinearLayout.LayoutParams screenshotsLP = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, infoLayoutHeight, 0);
		// Looked up from the root view, not from content, so a frame with this id must already be
		// in the same hierarchy for the cast and the add to work.
		FrameLayout screenshotsLayout = (FrameLayout) content.getRootView()
				.findViewById(id("screenshots_layout"));
		screenshotsLayout.addView(horizontalScrollView, screenshotsLP);
		// linearLayout in horizontalScrollView that contains photoLayouts
		LinearLayout horizontalScrollViewContent = new LinearLayout(context);
		horizontalScrollViewContent.setId(id("hsv_content"));
		horizontalScrollViewContent.setOrientation(LinearLayout.HORIZONTAL);
		horizontalScrollView.addView(horizontalScrollViewContent,
				new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
		// Five screenshot slots plus the trailing button.
		addScreenshots(5);
	}

	/**
	 * Runs count + 1 times. Each of the first count passes adds a framed slot followed by a
	 * gallery_next arrow, and the last pass adds the new-screenshot button. For count 5 the strip
	 * gains 11 children, with ids screenshot_img0 to screenshot_img4 and overlay_img0 to
	 * overlay_img4.
	 */
	void addScreenshots(int count) {
		for (int i = 0; i < count + 1; i++) {
			FrameLayout screenshotLayout = new FrameLayout(context);
			if (i < count) {
				// First-match order again: pressed, then focused, then the default.
				StateListDrawable stateList = new StateListDrawable();
				stateList.addState(new int[] { android.R.attr.state_pressed },
						drawable("gallery_img_pressed.9"));
				stateList.addState(new int[] { android.R.attr.state_focused },
						drawable("gallery_img_focused.9"));
				stateList.addState(new int[] {},
						drawable("gallery_img_normal.9"));
				screenshotLayout.setBackgroundDrawable(stateList);

				ImageView screen = new ImageView(context);
				screen.setId(id("screenshot_img" + i));
				screen.setTag(Screenshots.SCREENSHOT_TAG);
				screen.setScaleType(ScaleType.FIT_CENTER);
				FrameLayout.LayoutParams imgLP = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				screen.setPadding(dip(5), dip(5), dip(5), dip(5));
				screenshotLayout.addView(screen, imgLP);
				// Added after the screenshot image, so it draws on top, with the same padding and
				// FIT_CENTER scaling so both images are fitted the same way.
				ImageView overlay = new ImageView(context);
				overlay.setId(id("overlay_img" + i));
				overlay.setScaleType(ScaleType.FIT_CENTER);
				overlay.setPadding(dip(5), dip(5), dip(5), dip(5));
				FrameLayout.LayoutParams overlayLP = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				screenshotLayout.addView(overlay, overlayLP);
				// The overlay tag goes on the slot frame, not on the overlay image, while the
				// screenshot image carries its own tag.
				screenshotLayout.setTag(Screenshots.OVERLAY_TAG);
				// Each slot is 96x140dip. The arrow uses LinearLayout params because the strip is
				// a horizontal LinearLayout, with 10dip on each side.
				int infoLayoutHeight = dip(140);
				((ViewGroup) (get().findViewById(id("hsv_content")))).addView(
						screenshotLayout, new ViewGroup.LayoutParams(
								dip(96), infoLayoutHeight));
				ImageView galleryNext = new ImageView(context);
				galleryNext.setImageDrawable(drawable("gallery_next"));

				LinearLayout.LayoutParams galleryNextLP = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, infoLayoutHeight);
				galleryNextLP.setMargins(dip(10), 0, dip(10), 0);
				((ViewGroup) get().findViewById(id("hsv_content"))).addView(
						galleryNext, galleryNextLP);
			} else {
				StateListDrawable stateList = new StateListDrawable();
				stateList.addState(new int[] { android.R.attr.state_pressed },
						drawable("btn_pressed.9"));
				stateList.addState(new int[] { android.R.attr.state_focused },
						drawable("btn_focused.9"));
				stateList.addState(new int[] {}, drawable("btn_normal.9"));

				// The last pass adds an 80dip-wide button tagged NEXT_TAG, in a frame whose width
				// wraps it.
				ImageButton screen = new ImageButton(context);
				screen.setImageDrawable(drawable("report_new"));
				screen.setBackgroundDrawable(stateList);
				screen.setId(id("next_screenshot"));
				screen.setTag(Screenshots.NEXT_TAG);
				FrameLayout.LayoutParams newLP = new FrameLayout.LayoutParams(
						dip(80), ViewGroup.LayoutParams.MATCH_PARENT);
				screenshotLayout.addView(screen, newLP);
				int infoLayoutHeight = dip(140);
				((ViewGroup) (get().findViewById(id("hsv_content")))).addView(
						screenshotLayout, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								infoLayoutHeight));
			}
		}
	}
}
