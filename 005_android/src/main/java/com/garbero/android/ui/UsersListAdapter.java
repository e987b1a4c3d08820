/*
 * Supplies list rows for an array of users. Each row is built by name through ResourceManager, its
 * name text is set at once, and its avatar is fetched asynchronously by AsyncImageLoader and
 * applied in a callback. shutdown cancels the avatar loads still pending, so it belongs at the end
 * of the adapter's use.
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

/**
 * Adapter for a list of users.
 */
public class UsersListAdapter extends BaseAdapter {

    private static final String TAG = UsersListAdapter.class.getSimpleName();

    private ResourceManager resManager;

    private User[] users;

    private AsyncImageLoader imageLoader;

    public UsersListAdapter(ResourceManager resMan, User[] users) {
        // clone copies only the array, so the caller can later replace its entries without
        // changing these rows, while the User objects themselves stay shared; a null array throws
        // NullPointerException here.
        this.users = users.clone();
        this.resManager = resMan;
        imageLoader = new AsyncImageLoader();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return users.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int location) {
        return users[location];
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int location) {
        String email = users[location].getEmail();
        // The id is the email's String hash code widened to long, so users with equal emails get
        // equal ids.
        return email.hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < 0 || position >= users.length)
            throw new IndexOutOfBoundsException(
                    "Invalid users' list item index");

        final User user = users[position];
        // The passed convertView is overwritten, so every call inflates or builds a new
        // users_list_item view rather than reusing one.
        convertView = resManager.getLayoutView("users_list_item");

        final ImageView avatar = (ImageView) resManager.findViewByName(
                convertView, "user_avatar");
        // Returns before the image arrives; a user without an avatar URL keeps whatever image the
        // layout gives user_avatar.
        loadAvatar(position, user, avatar);

        TextView userName = (TextView) resManager.findViewByName(convertView,
                "user_name");
        userName.setText(user.getName());
        return convertView;
    }

    /**
     * Initiates loading of the avatar image from user's profile.
     * 
     * @param position position of the item in the list
     * @param user the user
     * @param avatar avatar widget that should display the image
     */
    private void loadAvatar(final int position, final User user,
            final ImageView avatar) {
        if (user.getAvatarUrl() == null) {
            return;
        }
        // The row position, as a string, is the loader key; the callback keeps the ImageView and
        // sets it only when a non-null drawable arrives.
        imageLoader.loadImage(Integer.toString(position), user.getAvatarUrl(),
                new AsyncImageLoader.Callback() {
                    public void onImageLoaded(Drawable image) {
                        if (image != null) {
                            LibLog.i(TAG, "Avatar #" + position
                                    + " loaded from URL: "
                                    + user.getAvatarUrl());
                            avatar.setImageDrawable(image);
                        }
                    }
                });
    }

    /**
     * Shuts down the adapter by cancelling pending avatar loads.
     */
    public void shutdown() {
        // Cancels the loader's pending work, so callbacks for unloaded avatars are not expected
        // afterwards.
        imageLoader.cancel();
    }

}
