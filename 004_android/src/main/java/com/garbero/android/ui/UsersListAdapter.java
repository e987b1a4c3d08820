/*
 * List adapter for the login screen's known users. It keeps its own copy of the users array and
 * inflates each row from the "users_list_item" layout through the ResourceManager. It fills in the
 * name and starts an AsyncImageLoader request that sets the avatar when the image arrives.
 */
package com.garbero.android.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbero.android.common.User;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.ui.util.AsyncImageLoader;
import com.garbero.android.util.LibLog;

public class UsersListAdapter extends BaseAdapter {

	private static final String TAG = UsersListAdapter.class.getSimpleName();

	private User[] users;
	private ResourceManager resManager;
	private AsyncImageLoader imageLoader;

	public UsersListAdapter(ResourceManager resMan, User[] users) {

		// Copying the array means later changes to the caller's array do not alter the rows.
		this.users = users.clone();
		this.resManager = resMan;
		this.imageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		return this.users.length;
	}

	@Override
	public Object getItem(int position) {
		return this.users[position];
	}

	@Override
	public long getItemId(int position) {

		String email = users[position].getEmail();
		// Users with the same email get the same id. A null email throws here.
		return email.hashCode();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (position < 0 || position >= this.users.length)
			throw new IndexOutOfBoundsException("Invalid users' list item index");

		final User user = users[position];

		// The recycled view passed in is not reused; every call inflates a new row.
		view = resManager.getLayoutView("users_list_item");

		final ImageView avatar = (ImageView) resManager.findViewByName(view, "user_avatar");
		loadAvatar(position, user, avatar);

		TextView userName = (TextView) resManager.findViewByName(view, "user_name");
		userName.setText(user.getName());

		return view;
	}

	private void loadAvatar(final int position, final User user, final ImageView avatar) {

		// Without an avatar URL, the image view keeps what the layout gave it.
		if (user.getAvatarUrl() == null)
			return;

		// The request key is the row position as text, for example "3" for the fourth row.
		imageLoader.loadImage(Integer.toString(position), user.getAvatarUrl(),
				new AsyncImageLoader.Callback() {

					@Override
					public void onImageLoaded(Drawable image) {

						// A null image, such as from a failed load, leaves the avatar unchanged.
						if (image != null) {
							
							LibLog.i(TAG, "Avatar #" + position + " loaded from URL: "
											+ user.getAvatarUrl());
							avatar.setImageDrawable(image);
						}
					}
				});
	}
}
