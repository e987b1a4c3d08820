package com.garbero.android.ui.resources;

import android.content.res.ColorStateList;

/**
 * <b>All public methods in this class must return {@link ColorStateList}
 * instance. Their names will be mapped to color state list names according to
 * following name-to-method mapping rule:</b>
 * <ul>
 * <li>from: <code>get<i>ColorListPath</i>()</code></li>
 * <li>to: Name that can be found by converting <i>ColorListPath</i> from
 * underscores case to hump case</li>
 * </ul>
 * 
 * No color state list is defined yet.
 */
public final class ColorListFactory {

	private ResourceManager resMan;

	/**
	 * Create color list factory.
	 * 
	 * @param resourceManager resource manager used to look up colors
	 * @throws IllegalArgumentException if resource manager is <code>null</code>
	 */
	public ColorListFactory(ResourceManager resourceManager) {
		if (resourceManager == null)
			throw new IllegalArgumentException(
					"Resource manager must not be null");
		resMan = resourceManager;
	}

}
