/*
 * Builds the landscape login screen from the same content as LoginLayout, then hides the app
 * version and header text views.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.garbero.android.ui.resources.ResourceManager;

public class LoginLandscapeLayout extends LoginLayout {

	/**
	 * Matches the (Context, ResourceManager) constructor that ResourceManager invokes by
	 * reflection.
	 */
	public LoginLandscapeLayout( final Context context, final ResourceManager resourceManager )
	{
		super( context, resourceManager );
	}

	@Override
	public void fillContent( final LinearLayout content )
	{
		super.fillContent( content );
		appVersion.setVisibility( View.GONE );
		headerText.setVisibility( View.GONE );
	}

}
