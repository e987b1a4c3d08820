package com.garbero.android.ui.util;

/**
 * Marks a host app's view that is drawn through a {@link CustomViewWrapper} when a screenshot is
 * taken. The view must be a {@link android.view.View} inside a {@link android.view.ViewGroup}.
 */
public interface GarberoView {
}
