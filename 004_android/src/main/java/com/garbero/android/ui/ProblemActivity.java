/*
 * Screen for writing a problem report, optionally with a screenshot that the user can mark up in
 * an overlay editor. onCreate shows the screenshot from the intent path, or hides the image views
 * when there is none. It adds the OverlayLayout view to the root, hidden, and fixes the
 * orientation. Tapping the screenshot opens the editor. Back closes it and copies the overlay
 * bitmap into overlayBitmap and the preview. sendReport then attaches the screenshot and, when
 * overlay bounds exist, a PNG of that bitmap, queues the message in the active session and
 * finishes.
 */
package com.garbero.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.session.Session;
import com.garbero.android.ui.resources.layout.OverlayLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProblemActivity extends BaseActivity {
	
	public static final String TAG = ProblemActivity.class.getSimpleName();
	
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_CANCELED = "canceled";
	public static final String EXTRA_ANONYMOUS = "anonymous";
	public static final String EXTRA_SCREENSHOT_PATH = "path";
	
	public static final String STATE_MESSAGE = "message";
	
	private Button btnNext;
	private Button btnBack;
	private EditText etxMessage;
	private ImageView imgScreenshot;
	private ImageView imgOverlay;
	private Bitmap overlayBitmap;
	private Bitmap imageBitmap;
	private TextView txtIncludesScreen;
	private OverlayLayout overlayLayout;
	
	private String screenshotPath;
	
	public static Intent compose(Context packageContext, boolean isAnonymous, String imagePath) {

		return new Intent(packageContext, ProblemActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(EXTRA_ANONYMOUS, isAnonymous)
				.putExtra(EXTRA_SCREENSHOT_PATH, imagePath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full screen without a title bar, so the layout can use the whole display.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView("problem");
		
		// The keyboard starts hidden even though the message field is on screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		this.btnNext = (Button) findViewByName("btn_next");
		this.btnBack = (Button) findViewByName("btn_back");
		this.etxMessage = (EditText) findViewByName("message_edit");
		this.imgScreenshot = (ImageView) findViewByName("screenshot_img");
		this.imgOverlay = (ImageView) findViewByName("overlay_img");
		this.txtIncludesScreen = (TextView) findViewByName("problem_includes_screen");

		this.btnNext.setOnClickListener(buttonsListener);
		this.btnBack.setOnClickListener(buttonsListener);
		this.imgScreenshot.setOnClickListener(buttonsListener);
		
		Intent intent = getIntent();
		
		this.screenshotPath = intent.getStringExtra(EXTRA_SCREENSHOT_PATH);
		
		// A null path means a text-only report: the screenshot, the overlay preview and their
		// caption are hidden, and sendReport adds no attachments.
		if(screenshotPath!=null){
			imageBitmap = BitmapFactory.decodeFile(screenshotPath);
			this.imgScreenshot.setImageBitmap(imageBitmap);
		} else {
			imgScreenshot.setVisibility(View.GONE);
			imgOverlay.setVisibility(View.GONE);
			txtIncludesScreen.setVisibility(View.GONE);
		}
				
		this.btnNext.setText(getString("problem_report"));
		this.btnBack.setText(getString("ui_cancel"));
		
		if(savedInstanceState != null){
			this.etxMessage.setText(savedInstanceState.getString(STATE_MESSAGE));
		}
		
		this.btnNext.setVisibility(View.VISIBLE);
		this.btnBack.setVisibility(View.VISIBLE);
		
		overlayLayout = new OverlayLayout(this, getResourceManager());
		ViewGroup root = (ViewGroup) findViewByName("root");
		// The overlay editor is added once and hidden. Later code toggles it by calling build()
		// again and checking that view's visibility.
		root.addView(overlayLayout.build());
		overlayLayout.build().setVisibility(View.GONE);
		
		// Requests whichever orientation the screen had at creation, so later device rotation does
		// not switch it.
		int orientation = this.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Stored with putSerializable but read in onCreate with getString, which works because the
		// value is a String.
		if (etxMessage != null)
			out.putSerializable(STATE_MESSAGE, etxMessage.getText().toString());
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1 is the one onMenuItemSelected matches to clear the overlay.
		menu.add(Menu.NONE, 1, Menu.NONE, overlayLayout.getClearOverlayMenuName());
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == 1 && overlayLayout.build().getVisibility() == View.VISIBLE) {
			overlayLayout.clear();
			return true;
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// make this popup list non empty only when we put the overlay edit mode 
		if(overlayLayout.build().getVisibility() == View.VISIBLE){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press while the editor is open only closes the editor; the next one
			// finishes.
			if(overlayLayout.build().getVisibility() == View.VISIBLE){
				hideScreenshotEditor();	
			}
			else{
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void sendReport() {
		String message = etxMessage.getText().toString();

		// An empty message shows a toast and keeps the screen open; nothing is sent.
		if (message == null || message.length() == 0) {
			Toast.makeText(this, getString("problem_toast_no_message"), Toast.LENGTH_LONG).show();
		} else {

			IssueMessage problem = new IssueMessage("PROBLEM");
			problem.setMessage(message);
			
			if(screenshotPath!= null){
								
				File screenshotFile = new File(screenshotPath);
				problem.addAttachment("screenshot", screenshotFile);
				
				String overlayBounds = overlayLayout.getOverlayBounds();
				if(overlayBounds!=null){
					// With bounds text B, the file is "overlay_B.png" in the screenshot's folder,
					// and the attachment name is "overlay_B" without the extension.
					String overlayName = "overlay_" + overlayBounds;
					
					String path = screenshotFile.getParent();
					File overlayFile = new File(path, overlayName + ".png");
					// overlayBitmap is set only in hideScreenshotEditor.
					saveBitmap(overlayBitmap, overlayFile);
					problem.addAttachment(overlayName, overlayFile);
				}

			}

			Session activeSession = Garbero.getClient().getActiveSession();

			// Without an active session the report is not queued, but the screen still finishes.
			if (activeSession != null) {
				
				activeSession.putMessage(problem);
				Garbero.dispatchProblemReport(message);
			}

			finish();
		}
	}
	
	private void showScreenshotEditor(){
		overlayLayout.build().setVisibility(View.VISIBLE);
		overlayLayout.setScreenshotBitmap(imageBitmap);
	}
	
	private void hideScreenshotEditor(){
		overlayLayout.build().setVisibility(View.GONE);
		
		// Copies the drawing out of the editor so both the preview and sendReport use it.
		overlayBitmap = overlayLayout.getOverlayBitmap();
		imgOverlay.setImageBitmap(overlayBitmap);
	}
	
	private void saveBitmap(Bitmap bmp, File file){
		OutputStream fOut = null;
		try {
		    fOut = new FileOutputStream(file);
		    // PNG is lossless, so the quality value of 100 has no effect on the output.
		    bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		} catch (FileNotFoundException e) { } finally {
		    if(fOut!=null){
			    try {
					fOut.flush();
				    fOut.close();
				} catch (IOException e) { }
		    }
		}
	}

	/**
	 * One listener serves all three views and tells them apart by resource name through
	 * isViewNamed.
	 */
	private final View.OnClickListener buttonsListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			if (isViewNamed(v, "btn_next")) {
				sendReport();
			}
			else if (isViewNamed(v, "btn_back")) {
				finish();
			}
			else if (isViewNamed(v, "screenshot_img")) {
				showScreenshotEditor();
			}
		}
	};
}
