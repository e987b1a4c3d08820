/*
 * Fills the problem report screen's content area with a scrollable column. The column holds a
 * prompt, a multi-line message field, and an info row. In the info row, a screenshot image and an
 * overlay image share one slot, a caption sits on the screenshot's bottom edge, and a description
 * column to the right lists three items with a dot drawable before each. All views are built in a
 * single pass in fillContent, and lookups rely on the names passed to id().
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;

/**
 * Layout for the problem report screen
 */
public class ProblemLayout extends ActivityLayout {

	/**
	 * Create a new instance of layout builder
	 * 
	 * @param context
	 *            context
	 * @param resourceManager
	 *            resource manager
	 */
	public ProblemLayout(Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
	}

	@Override
	public String getTitle() {
		return string("problem_title");
	}

	@Override
	public void fillContent(LinearLayout content) {
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		content.addView(scrollView);
		// The parameter is reassigned to the inner column, so every view added below goes into the
		// scrolled layout, not into the outer content area.
		content = new LinearLayout(context);
		content.setId(id("scrolled_content"));
		content.setOrientation(LinearLayout.VERTICAL);
		content.setLayoutParams(lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		scrollView.addView(content);

		TextView prompt = new TextView(context);
		prompt.setText(string("problem_prompt"));
		prompt.setTextSize(16);
		prompt.setTypeface(Typeface.SANS_SERIF);
		prompt.setTextColor(Color.BLACK);
		content.addView(prompt, lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0,
				dip(4)));

		EditText messageEdit = new EditText(context);
		messageEdit.setId(id("message_edit"));
		messageEdit.setTextSize(18);
		messageEdit.setTypeface(Typeface.SANS_SERIF);
		// Multi-line input lets the message span several lines, and setMinLines(3) keeps the field
		// at least three lines tall when it is empty.
		messageEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
		messageEdit.setMinLines(3);
		messageEdit.setHint(string("problem_hint"));
		messageEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		content.addView(messageEdit,
				lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, dip(3)));

		RelativeLayout infoLayout = new RelativeLayout(context);
		content.addView(infoLayout, lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				dip(2), dip(2), dip(2), dip(2)));
		// The screenshot slot and the description column share this height so that the row lines
		// up. With a density of 2, this gives 280 px.
		int infoLayoutHeight = dip(140);
		ImageView screen = new ImageView(context);
		screen.setId(id("screenshot_img"));
		screen.setPadding(dip(2), dip(2), dip(2), dip(2));
		screen.setScaleType(ScaleType.FIT_CENTER);
		// The screenshot is 80dp wide, aligned to the row's left and vertically centered, with 2dp
		// on its left and 8dp before the description.
		RelativeLayout.LayoutParams rlparams = rlpParent(dip(80), infoLayoutHeight, true, false, false, false);
		rlparams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		ViewGroup.LayoutParams lparams = margins(rlparams, dip(2), 0, dip(8), 0);

		infoLayout.addView(screen, lparams);

		ImageView overlay = new ImageView(context);
		overlay.setId(id("overlay_img"));
		overlay.setPadding(dip(2), dip(2), dip(2), dip(2));
		overlay.setScaleType(ScaleType.FIT_CENTER);

		// The overlay reuses the same LayoutParams object, so it gets the screenshot's size and
		// rules. Because it is added later, it draws over the screenshot.
		infoLayout.addView(overlay, lparams);

		TextView editOverlayText = new TextView(context);
		editOverlayText.setText(getResourceManager().getText("edit_overlay"));
		editOverlayText.setBackgroundColor(0x55000000);
		editOverlayText.setGravity(Gravity.CENTER);
		editOverlayText.setTextColor(Color.WHITE);
		// addView without params gives the child RelativeLayout's default WRAP_CONTENT params,
		// which is why the cast on the next line works.
		infoLayout.addView(editOverlayText);
		RelativeLayout.LayoutParams eolp = (RelativeLayout.LayoutParams) editOverlayText.getLayoutParams();
		// Aligning to both the left and right edges of the screenshot stretches the caption across
		// its width even though the width is WRAP_CONTENT. The 8dp bottom margin lifts the caption
		// above the screenshot's edge.
		eolp.addRule(RelativeLayout.ALIGN_BOTTOM, screen.getId());
		eolp.addRule(RelativeLayout.ALIGN_LEFT, screen.getId());
		eolp.addRule(RelativeLayout.ALIGN_RIGHT, screen.getId());
		eolp.setMargins(dip(2), dip(2), dip(2), dip(8));
		eolp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		eolp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		LinearLayout descLayout = new LinearLayout(context);
		descLayout.setOrientation(LinearLayout.VERTICAL);
		descLayout.setGravity(Gravity.TOP | Gravity.LEFT);
		rlparams = rlpParent(ViewGroup.LayoutParams.WRAP_CONTENT, infoLayoutHeight, false, false, false, false);
		// The description column is placed to the right of the screenshot and has the same 140dp
		// height.
		rlparams.addRule(RelativeLayout.RIGHT_OF, screen.getId());
		infoLayout.addView(descLayout, rlparams);

		TextView includes = new TextView(context);
		includes.setText(string("problem_includes"));
		includes.setTypeface(Typeface.SANS_SERIF);
		includes.setTextColor(Color.GRAY);
		descLayout.addView(includes, lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Each key builds both the view id and the string name, for example
		// "problem_includes_logs". Each row has the "dot" drawable on its left, 2dp of drawable
		// padding and a 20dp left margin.
		for (String inc : new String[] { "screen", "logs", "comment" }) {
			TextView txtIncl = new TextView(context);
			txtIncl.setId(id("problem_includes_" + inc));
			txtIncl.setText(string("problem_includes_" + inc));
			txtIncl.setTypeface(Typeface.SANS_SERIF);
			txtIncl.setTextColor(Color.GRAY);
			txtIncl.setCompoundDrawablesWithIntrinsicBounds(drawable("dot"), null, null, null);
			txtIncl.setCompoundDrawablePadding(dip(2));
			descLayout.addView(txtIncl, lp(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, dip(20), 0, 0, 0));
		}
	}
}
