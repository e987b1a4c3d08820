/*
 * Builds one row of a user list: a RelativeLayout with a fixed-size avatar image and a bold name
 * text placed to its right. getContentView creates the row and stores the two child views in
 * fields, so an instance holds references to the last row it built.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;

public class UsersListItemLayout extends BaseLayout {

	/**
	 * This field and userName are overwritten on each getContentView call.
	 */
	private ImageView avatar;
	private TextView userName;

	public UsersListItemLayout(Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
	}

	@Override
	public View getContentView() {
		RelativeLayout item = new RelativeLayout(context);
		item.setBackgroundDrawable(drawable("users_list_item_background"));
		addAvatarImage(item);
		addUserNameText(item);
		return item;
	}

	private void addAvatarImage(RelativeLayout item) {
		avatar = new ImageView(context);
		avatar.setFocusable(false);
		// The children take their pressed and selected state from the row and are not focusable,
		// so the whole row reacts as one item.
		avatar.setDuplicateParentStateEnabled(true);
		avatar.setId(id("user_avatar"));
		avatar.setScaleType(ImageView.ScaleType.FIT_XY);
		item.addView(avatar, margins(rlpParent(dip(44), dip(48), true, false, false, false), 0, 0, dip(5), 0));
	}

	private void addUserNameText(RelativeLayout item) {
		userName = new TextView(context);
		userName.setFocusable(false);
		userName.setDuplicateParentStateEnabled(true);
		userName.setId(id("user_name"));
		userName.setTextSize(18);
		userName.setTextColor(color("text_secondary"));
		userName.setTypeface(Typeface.DEFAULT_BOLD);
		userName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		RelativeLayout.LayoutParams rlparams = rlpCenter(-2, -1, false, true);
		// This needs avatar to exist already; addAvatarImage must run first or avatar is null
		// here.
		rlparams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
		item.addView(userName, rlparams);
	}
}
