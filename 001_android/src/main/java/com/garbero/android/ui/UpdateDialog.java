package com.garbero.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Version;
import com.garbero.android.resources.ResourceManager;
import com.garbero.android.util.Network;

/**
 *  UI dialog used to ask the user whether an application update should be performed
 *
 */
public final class UpdateDialog extends Dialog {

    private static final String TAG = UpdateDialog.class.getSimpleName();

    private Context context;
    private Context appContext;
    private Bootstrap bootstrap;
    private Version version;
    private boolean mandatory = false;
    private ResourceManager resourceManager;

    /**
     * Gets and returns a formatted string resource of a given name
     * @param name Name of the resource to be gotten
     * @return formatted string resource
     */
    private String getString(String name, Object... arguments) {
        return resourceManager.getString(name, arguments);
    }

    private View findViewByName(String name) {
        // Null, empty or unknown names give null. The casts in onCreate dereference the result
        // directly, so the layout must define every name used there.
        if (name == null || name.length() == 0) {
			return null;
        }

        final int id = resourceManager.getId(name);
        if (id <= 0) {
			return null;
        }

        return findViewById(id);
    }

    public UpdateDialog(Context context, Bootstrap bootstrap) {
        super(context);
        this.context = context;
        this.appContext = context.getApplicationContext();
        this.bootstrap = bootstrap;
        this.version = bootstrap.getCurrentVersion();
        // The update is treated as mandatory whenever the FLAG_RUN bit is set in the permissions.
        mandatory = (bootstrap != null) && ((bootstrap.getPermissions() & Bootstrap.FLAG_RUN) != 0);

        // initialize the resource manager prior to showing anything
        resourceManager = new ResourceManager(context);
        // Values must be loaded before onCreate calls getString and getLayoutView.
        resourceManager.loadValues("ui");
    }

    @Override
    public void onBackPressed() {
        // Back and skip both end here: the dialog is dismissed, and the toast depends on whether
        // the update was mandatory.
        UpdateDialog.this.dismiss();
		if (!mandatory) {
			Toast.makeText(appContext, getString("toast_cant_log"), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(appContext, getString("toast_cant_run"), Toast.LENGTH_LONG).show();
		}
    }

    /**
     *  Called on dialog creation, this functions loads layout from
     *  resources and fills appropriate values into loaded fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog title depends on whether the update is mandatory.
        setContentView(resourceManager.getLayoutView("update"));
        setTitle(getString((mandatory ? "update_required_title" : "update_title")));

        // set version data
        ((TextView) findViewByName("update_version")).setText(
				(version != null) ? version.getName() + " (" + Integer.toString(version.getNumber()) + ")" : "(None)");

        // set link
        if (bootstrap.getUpdateLink() != null) { // if link available
            ((TextView) findViewByName("update_link")).setText(bootstrap.getUpdateLink());
        } else { // if link unavailable, hide link field and adjust buttons
            // Without a link the perform button is hidden and the skip button is relabelled as
            // close.
            findViewByName("update_link_layout").setVisibility(View.GONE);
            findViewByName("update_perform_btn").setVisibility(View.GONE);
            ((Button) findViewByName("update_skip_btn")).setText(getString("update_close_btn"));
        }

        // set changelog
        if (bootstrap.getChangeLog() != null) { // if changelog available
            ((TextView) findViewByName("update_changelog")).setText(bootstrap.getChangeLog());
        } else { // if changelog unavailable, hide changelog field
            findViewByName("update_changelog_layout").setVisibility(View.GONE);
        }

        // set texts
        String typeStr = mandatory ? "MANDATORY" : "recommended";
        String introText = getString("update_intro", typeStr);
        ((TextView) findViewByName("update_introText")).setText(introText);
        ((TextView) findViewByName("update_warningText"))
                .setText(getString((mandatory ? "update_warning_mandatory" : "update_warning_recommended")));

        // set buttons
        Button performBtn = (Button) findViewByName("update_perform_btn");
        // Disabled as well when there is no link. The click handler checks the link again.
        performBtn.setEnabled(bootstrap.getUpdateLink() != null);
        performBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String link = bootstrap.getUpdateLink();
                if (link != null) {
                    UpdateDialog.this.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Network.getUri(link));
                    context.startActivity(intent);
                }
            }
        });

        Button skipBtn = (Button) findViewByName("update_skip_btn");
        skipBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Shares the back-key path, so skipping shows the same toast.
                onBackPressed();
            }
        });
    }
}
