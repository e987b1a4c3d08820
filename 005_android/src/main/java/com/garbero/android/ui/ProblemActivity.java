/*
 * Screen where the user types a problem description and reviews the client's captured screenshots,
 * each shown as a thumbnail slot with a drawing overlay on top, before sending them or throwing
 * them away. onCreate builds one slot per entry of the client's screenshot path list, filling
 * imageBitmaps, overlayBitmaps, imgScreenshots and imgOverlays at the same index as the client's
 * screenshot and overlay path lists. Tapping a slot zooms the full-size OverlayLayout editor out
 * of it, and go_report zooms it back, writing the overlay to a PNG and recording its path.
 * sendReport attaches every screenshot and overlay pair to the active session, while the Back key,
 * the header's Back and discardReport drop them instead. Every method reads these lists by index,
 * so deleteScreenshot removes an entry from all of them together.
 */
package com.garbero.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.GarberoInstrumentation;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.session.Session;
import com.garbero.android.ui.resources.layout.OverlayLayout;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Screenshots;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Main Garbero problem activity
 */
public class ProblemActivity extends BaseActivity {

	public static final String TAG = ProblemActivity.class.getSimpleName();

	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_CANCELED = "canceled";
	public static final String EXTRA_ANONYMOUS = "anonymous";
	public static final String EXTRA_SCREENSHOT_PATH = "screenShotPath";
	public static final String EXTRA_OVERLAY_PATH = "overlayPath";
	/**
	 * Bundle key under which onSaveInstanceState stores the typed description and onCreate reads
	 * it back.
	 */
	public static final String STATE_MESSAGE = "message";

	private ImageButton btnNext;
	private ImageButton goReport;

	private EditText etxMessage;
	/**
	 * Slot i's screenshot and overlay image views, in the same order as the client's path lists.
	 */
	private List<ImageView> imgScreenshots = new ArrayList<ImageView>();
	private List<ImageView> imgOverlays = new ArrayList<ImageView>();

	/**
	 * Thumbnail-sized bitmaps per slot, where an overlay entry is null while that screenshot has
	 * no overlay file yet.
	 */
	private List<Bitmap> overlayBitmaps = new ArrayList<Bitmap>();
	private List<Bitmap> imageBitmaps = new ArrayList<Bitmap>();

	private TextView txtIncludesScreen;

	/**
	 * Full-size editor, added to the root view in onCreate; its content view's visibility decides
	 * whether the options menu shows.
	 */
	private OverlayLayout overlayLayout;

	/**
	 * Currently being edited screenshot index
	 */
	private int editorShown = 0;

	/**
	 * Cached display metrics
	 */
	private DisplayMetrics displayMetrics;

	/**
	 * NEW_TASK lets a non-activity context start this screen, and SINGLE_TOP reuses an instance
	 * already on top instead of stacking another.
	 */
	public static Intent compose(Context context, boolean anonymous) {
		return new Intent(context, ProblemActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(EXTRA_ANONYMOUS,
				anonymous);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setFlags replaces rather than adds, so the stored intent now carries only NO_ANIMATION
		// and loses the flags set by compose.
		getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// A window feature must be requested before setContentView below, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Cached here because dip() reads the density and is first called later in this method.
		displayMetrics = getResources().getDisplayMetrics();

		setContentView("problem");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		btnNext = (ImageButton) findViewByName("btn_next");
		etxMessage = (EditText) findViewByName("message_edit");
		final ViewGroup hsvContent = (ViewGroup) findViewByName("hsv_content");
		txtIncludesScreen = (TextView) findViewByName("problem_includes_screen");

		// Everything below reads the client's lists, so with no client the activity calls
		// invokeOriginalEntryPoint and closes, and the return stops the rest of onCreate.
		if (Garbero.getClient() == null) {
			LibLog.e(TAG, "Client cannot be null");
			GarberoInstrumentation.invokeOriginalEntryPoint(this);
			this.finish();
			return;
		}

		// hsv_content holds two children per slot, with slot i at child i*2, and its last child is
		// the add-screenshot slot.
		for (int i = 0; i < Garbero.getClient().getScreenshotPathList().size(); i++) {

			ViewGroup screenshot = (ViewGroup) hsvContent.getChildAt(i * 2);
			screenshot.setClickable(true);
			// Child 0 of a slot is the screenshot image, and child 1 is the overlay drawn over it.
			ImageView imgScreenshot = (ImageView) screenshot.getChildAt(0);
			imgScreenshots.add(imgScreenshot);

			ImageView imgOverlay = (ImageView) screenshot.getChildAt(1);
			imgOverlays.add(imgOverlay);
			// Copied into a final local so the long-click listener captures this iteration's
			// index.
			final int screenshotIndex = i;
			screenshot.setOnClickListener(buttonsListener);
			// Only OK deletes, and because the dialog is not cancelable the Back key cannot
			// dismiss it, so it closes through one of its two buttons.
			screenshot.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					AlertDialog alertDialog = new AlertDialog.Builder(ProblemActivity.this).create();

					alertDialog.setCancelable(false);
					alertDialog.setMessage("Delete this screenshot?");
					alertDialog.setButton("OK", new AlertDialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteScreenshot(screenshotIndex);
							dialog.dismiss();
						}
					});
					alertDialog.setButton2("Cancel", new AlertDialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});

					alertDialog.show();

					return true;
				}
			});

			// A null path leaves the slot without images and also hides the caption saying the
			// report includes a screen.
			if (Garbero.getClient().getScreenshotPathList().get(i) != null) {
				imageBitmaps.add(BitmapFactory.decodeFile(Garbero.getClient().getScreenshotPathList().get(i)));
				// The overlay path stays null until the editor has saved an overlay for this
				// screenshot.
				if (Garbero.getClient().getOverlayPathList().get(i) != null) {

					Bitmap bitmap = BitmapFactory.decodeFile(Garbero.getClient().getOverlayPathList().get(i));
					overlayBitmaps.add(bitmap);
				} else {
					overlayBitmaps.add(null);
				}

				LinearLayout.LayoutParams lp;
				LinearLayout.LayoutParams par;

				// The longer side gets 140 dp and the shorter side 10 dp plus 130 dp times the
				// aspect ratio; a 1280x720 shot at density 2 gives 280 x dip(83.125) = 280x166 px,
				// and a 720x1280 shot gives 166x280.
				if (imageBitmaps.get(i).getWidth() > imageBitmaps.get(i).getHeight()) {

					lp = (LinearLayout.LayoutParams) screenshot.getLayoutParams();
					// The new params are built from the slot's current ones, so its margins are
					// kept and only width, height and gravity change.
					par = new LinearLayout.LayoutParams(lp);
					par.width = dip(140);
					par.height = dip(10 + 130f * imageBitmaps.get(i).getHeight() / imageBitmaps.get(i).getWidth());
					par.gravity = Gravity.CENTER_VERTICAL;
					screenshot.setLayoutParams(par);
				} else {
					lp = (LinearLayout.LayoutParams) screenshot.getLayoutParams();
					par = new LinearLayout.LayoutParams(lp);
					par.width = dip(10 + 130f * imageBitmaps.get(i).getWidth() / imageBitmaps.get(i).getHeight());
					par.height = dip(140);
					par.gravity = Gravity.CENTER_VERTICAL;
					screenshot.setLayoutParams(par);
				}

				// The full-size decode is swapped for a copy scaled to the slot's pixel size and
				// then recycled, so only thumbnails stay in memory; showScreenshotEditor decodes
				// the full images again from their paths.
				Bitmap previewBitmap = imageBitmaps.get(i);
				imageBitmaps.set(i, Bitmap.createScaledBitmap(imageBitmaps.get(i), par.width, par.height, true));
				previewBitmap.recycle();

				imgScreenshot.setImageBitmap(imageBitmaps.get(i));

				if (overlayBitmaps.get(i) != null) {
					previewBitmap = overlayBitmaps.get(i);
					overlayBitmaps.set(i, Bitmap.createScaledBitmap(overlayBitmaps.get(i), par.width, par.height, true));
					previewBitmap.recycle();
				}

				// With no overlay this passes null, which leaves the overlay view empty.
				imgOverlay.setImageBitmap(overlayBitmaps.get(i));
			} else {

				imgScreenshot.setVisibility(View.GONE);
				imgOverlay.setVisibility(View.GONE);
				txtIncludesScreen.setVisibility(View.GONE);
			}
		}

		// Hides every unused slot, stopping before the last child, the add slot; with 2
		// screenshots and 11 children, children 4 through 9 are hidden.
		for (int i = Garbero.getClient().getScreenshotPathList().size() * 2; i < hsvContent.getChildCount() - 1; i++) {
			View screenshot = hsvContent.getChildAt(i);
			screenshot.setVisibility(View.GONE);
		}

		ViewGroup screenshot = (ViewGroup) hsvContent.getChildAt(hsvContent.getChildCount() - 1);
		View addScreenshot = screenshot.getChildAt(0);
		// buttonsListener tells this view apart by its tag, not its name.
		addScreenshot.setOnClickListener(buttonsListener);
		// With five screenshots the add slot and the child just before it are hidden, so no
		// further screenshot can be added from here.
		if (Garbero.getClient().getScreenshotPathList().size() == 5) {

			View imageview = hsvContent.getChildAt(hsvContent.getChildCount() - 2);
			imageview.setVisibility(View.GONE);
			imageview = hsvContent.getChildAt(hsvContent.getChildCount() - 1);
			imageview.setVisibility(View.GONE);
		}

		btnNext.setOnClickListener(buttonsListener);
		findViewByName("btn_back").setOnClickListener(buttonsListener);

		if (savedInstanceState != null) {
			// onResume runs after this and sets the text from the client's description, replacing
			// what was restored here.
			etxMessage.setText(savedInstanceState.getString(STATE_MESSAGE));
		}

		overlayLayout = new OverlayLayout(this, getResourceManager());

		ViewGroup root = (ViewGroup) findViewByName("root");
		root.addView(overlayLayout.getContentView());

		goReport = (ImageButton) findViewByName("go_report");

		goReport.setOnClickListener(buttonsListener);

		// A white layer over the whole window fades from opaque to clear in one second, and it
		// plays the system camera click when notification volume is above zero.
		final View view = getWindow().getDecorView().getRootView();

		final FrameLayout flashLayout = new FrameLayout(view.getContext());

		ViewGroup decor = (ViewGroup) view;
		decor.addView(flashLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		flashLayout.setBackgroundColor(0xffffffff);

		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(1000);
		animation.setFillEnabled(true);
		// Fill-after keeps the layer at its final, fully transparent state until onAnimationEnd
		// hides it.
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				AudioManager audio;
				audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int volume;

				volume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

				// Volume 0 means the notification stream is muted, so no click is played.
				if (volume != 0) {
					final MediaPlayer _shootMP = MediaPlayer.create(ProblemActivity.this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
					// MediaPlayer.create returns null when the file cannot be opened, and then the
					// sound is skipped.
					if (_shootMP != null) {
						_shootMP.start();
						_shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								// Releasing the player once playback ends frees its native
								// resources.
								_shootMP.release();
							}
						});
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				flashLayout.setAnimation(null);
				// GONE stops the finished layer from being drawn over the screen at all.
				flashLayout.setVisibility(View.GONE);
			}
		});
		flashLayout.startAnimation(animation);
	}

	/**
	 * Rounds to the nearest pixel, so 140 dp at density 1.5 gives (int)(210 + 0.5) = 210, and
	 * 83.125 dp gives (int)(124.69 + 0.5) = 125; it needs displayMetrics set in onCreate first.
	 */
	protected int dip(float dips) {
		return (int) (dips * displayMetrics.density + 0.5f);
	}

	/**
	 * Deleting slot 1 of 3 makes view slot 1 take slot 2's size and bitmaps; the lists then drop
	 * entry 1, and the pair from child 4 on is hidden.
	 */
	private void deleteScreenshot(final int screenshotIndex) {
		ViewGroup hsvContent = (ViewGroup) findViewByName("hsv_content");

		for (int i = screenshotIndex; i < Garbero.getClient().getScreenshotPathList().size() - 1; i++) {

			View screenshot = hsvContent.getChildAt(i * 2);
			LinearLayout.LayoutParams lp;
			// Index i+1, because view slot i now shows the next screenshot, and its size must
			// follow that image's shape.
			if (imageBitmaps.get(i + 1).getWidth() > imageBitmaps.get(i + 1).getHeight()) {

				lp = (LinearLayout.LayoutParams) screenshot.getLayoutParams();
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(lp);
				par.width = dip(140);
				par.height = dip(10 + 130f * imageBitmaps.get(i + 1).getHeight() / imageBitmaps.get(i + 1).getWidth());
				par.gravity = Gravity.CENTER_VERTICAL;
				screenshot.setLayoutParams(par);
			} else {
				lp = (LinearLayout.LayoutParams) screenshot.getLayoutParams();
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(lp);
				par.width = dip(10 + 130f * imageBitmaps.get(i + 1).getWidth() / imageBitmaps.get(i + 1).getHeight());
				par.height = dip(140);
				par.gravity = Gravity.CENTER_VERTICAL;
				screenshot.setLayoutParams(par);
			}

			imgScreenshots.get(i).setImageBitmap(imageBitmaps.get(i + 1));
			imgOverlays.get(i).setImageBitmap(overlayBitmaps.get(i + 1));
		}

		// The path and bitmap lists are not shifted in the loop: removing the entry shifts them.
		Garbero.getClient().getScreenshotPathList().remove(screenshotIndex);
		Garbero.getClient().getOverlayPathList().remove(screenshotIndex);
		// By now no slot view displays the bitmap at screenshotIndex, so it can be recycled before
		// its entry is removed.
		imageBitmaps.get(screenshotIndex).recycle();
		imageBitmaps.remove(screenshotIndex);
		if (overlayBitmaps.get(screenshotIndex) != null) {
			overlayBitmaps.get(screenshotIndex).recycle();
		}
		overlayBitmaps.remove(screenshotIndex);

		for (int i = Garbero.getClient().getScreenshotPathList().size() * 2; i < hsvContent.getChildCount() - 1; i++) {
			View screenshot = hsvContent.getChildAt(i);
			screenshot.setVisibility(View.GONE);
		}

		// After a deletion there is room again, so the add slot is shown.
		hsvContent.getChildAt(hsvContent.getChildCount() - 1).setVisibility(View.VISIBLE);

		hsvContent.invalidate();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		// The message is saved only if onCreate got as far as finding the field, since it returns
		// early without a client.
		super.onSaveInstanceState(out);
		if (etxMessage != null) {
			out.putString(STATE_MESSAGE, etxMessage.getText().toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the clear-overlay entry, matched again in onMenuItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, overlayLayout.getClearOverlayMenuName());
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Clearing works only while the editor is showing; otherwise the selection goes to the
		// default handling.
		if (item.getItemId() == 1) {
			if (overlayLayout.getContentView().getVisibility() == View.VISIBLE) {
				overlayLayout.clear();
				return true;
			}
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from opening while the editor is closed.
		if (overlayLayout.getContentView().getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	private void sendReport() {
		String message = etxMessage.getText().toString();

		// Checking length of typed text
		if (message == null || message.length() < 10) {
			// A message such as "it froze" (8 characters) stops here: the toast shows and the
			// screen stays open with the screenshots kept.
			Toast.makeText(this, getString("problem_toast_no_message"), Toast.LENGTH_LONG).show();
			return;
		}

		// One PROBLEM message carries the text plus a screenshot and an overlay attachment per
		// slot.
		IssueMessage problem = new IssueMessage("PROBLEM");
		problem.setMessage(message);
		File screenshotFile;
		for (int i = 0; i < Garbero.getClient().getScreenshotPathList().size(); i++) {
			screenshotFile = new File(Garbero.getClient().getScreenshotPathList().get(i));
			problem.addAttachment("screenshot", screenshotFile);
			// Every screenshot is sent together with the overlay at the same index, so the two
			// path lists must stay the same length. A screenshot whose overlay was never opened
			// has no overlay path: its pair names no file, and the storage skips a missing file.
			String overlayPath = Garbero.getClient().getOverlayPathList().get(i);
			problem.addAttachment("overlay", new File(overlayPath == null ? "" : overlayPath));
		}
		// The message is queued and the report dispatched only with an active session; without
		// one, the lists are still cleared and the screen closes.
		Session activeSession = Garbero.getClient().getActiveSession();
		if (activeSession != null) {
			activeSession.putMessage(problem);
			Garbero.dispatchProblemReport(message);
		}

		// Emptying the client's lists makes the next report start with no screenshots.
		Garbero.getClient().getScreenshotPathList().clear();
		Garbero.getClient().getOverlayPathList().clear();
		// The report ends here, so shake detection resumes; a refused message above keeps it paused.
		Garbero.getClient().resumeShakeDetector();

		finish();

	}

	/**
	 * Loads the full-resolution screenshot and overlay of slot editorShown into the editor,
	 * recycling the ones it held. With immediatelly true the editor just appears; otherwise it
	 * zooms from the thumbnail over 500 ms.
	 */
	private void showScreenshotEditor(int editorShown, boolean immediatelly) {
		this.editorShown = editorShown;
		final View big = overlayLayout.getContentView();
		View small = imgOverlays.get(this.editorShown);

		if (immediatelly) {
			big.setVisibility(View.VISIBLE);
			if (overlayLayout.getScreenshotBitmap() != null) {
				overlayLayout.getScreenshotBitmap().recycle();
			}
			overlayLayout.setScreenshotBitmap(BitmapFactory.decodeFile(Garbero.getClient().getScreenshotPathList().get(this.editorShown)));
			if (overlayLayout.getOverlayBitmap() != null) {
				overlayLayout.getOverlayBitmap().recycle();
			}
			overlayLayout.setOverlayBitmap(BitmapFactory.decodeFile(Garbero.getClient().getOverlayPathList().get(this.editorShown)));

			big.invalidate();
			return;
		}

		// The start scale is the thumbnail size minus 10 dp over the editor size; a 280 px
		// thumbnail at density 2 over a 1080 px editor starts at (280 - 20) / 1080 ≈ 0.24.
		final ScaleAnimation scale = new ScaleAnimation((float) (small.getWidth() - dip(10)) / (float) big.getWidth(), 1, (float) (small.getHeight() - dip(10))
				/ (float) big.getHeight(), 1);

		scale.setDuration(500);
		scale.setFillEnabled(true);
		scale.setFillAfter(true);

		int[] loc = new int[2];
		small.getLocationInWindow(loc);
		// The movement starts at the thumbnail's window position plus its padding and ends at the
		// editor's own place.
		final TranslateAnimation trans = new TranslateAnimation(loc[0] + small.getPaddingLeft(), 0, loc[1] + small.getPaddingTop(), 0);
		trans.setDuration(500);
		trans.setFillEnabled(true);
		trans.setFillAfter(true);

		final AnimationSet set = new AnimationSet(true);
		set.addAnimation(scale);
		set.addAnimation(trans);
		set.setFillEnabled(true);
		set.setFillAfter(true);
		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Loading at animation start lets the editor draw the new images from its first
				// frame.
				if (overlayLayout.getScreenshotBitmap() != null) {
					overlayLayout.getScreenshotBitmap().recycle();
				}
				overlayLayout.setScreenshotBitmap(BitmapFactory.decodeFile(Garbero.getClient().getScreenshotPathList().get(ProblemActivity.this.editorShown)));
				if (overlayLayout.getOverlayBitmap() != null) {
					overlayLayout.getOverlayBitmap().recycle();
				}
				overlayLayout.setOverlayBitmap(BitmapFactory.decodeFile(Garbero.getClient().getOverlayPathList().get(ProblemActivity.this.editorShown)));

				big.setVisibility(View.VISIBLE);
				big.invalidate();
				big.setPadding(1, 1, 1, 1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The editor takes clicks only once the zoom has finished; hideScreenshotEditor
				// turns this off as soon as its own animation starts.
				big.setClickable(true);
				big.setAnimation(null);
				big.setPadding(0, 0, 0, 0);
			}
		});

		big.startAnimation(set);
	}

	/**
	 * Mirror of the animated open: the editor shrinks into slot editorShown's thumbnail, and the
	 * overlay is saved only when that animation ends.
	 */
	private void hideScreenshotEditor() {
		final View big = overlayLayout.getContentView();
		View small = imgOverlays.get(editorShown);

		HorizontalScrollView hsv = (HorizontalScrollView) findViewById(overlayLayout.id("horizontal_scroll_view"));

		final ScaleAnimation scale = new ScaleAnimation(1, (float) (small.getWidth() - dip(10)) / (float) big.getWidth(), 1, (float) (small.getHeight() - dip(10))
				/ (float) big.getHeight());

		scale.setDuration(500);
		scale.setFillEnabled(true);
		scale.setFillAfter(true);

		int[] loc = new int[2];
		small.getLocationInWindow(loc);
		final TranslateAnimation trans = new TranslateAnimation(0, loc[0] + small.getPaddingLeft(), 0, loc[1] + small.getPaddingTop());
		trans.setDuration(500);
		trans.setFillEnabled(true);
		trans.setFillAfter(true);

		final AnimationSet set = new AnimationSet(true);
		set.addAnimation(scale);
		set.addAnimation(trans);
		set.setFillEnabled(true);
		set.setFillAfter(true);
		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				big.setClickable(false);
				big.setPadding(1, 1, 1, 1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				big.setVisibility(View.GONE);
				big.setAnimation(null);
				big.setPadding(0, 0, 0, 0);

				// The full-size overlay goes to disk, while the slot and the editor keep a copy
				// scaled to the thumbnail; the full-size bitmap is recycled last, after those
				// steps.
				Bitmap bitmap = overlayLayout.getOverlayBitmap();

				String savePath;

				// The first save for a slot picks a random PNG name in the screenshot's folder and
				// records it, so later saves overwrite that same file.
				if (Garbero.getClient().getOverlayPathList().get(editorShown) == null) {
					savePath = new File(new File(Garbero.getClient().getScreenshotPathList().get(editorShown)).getParent(), Files.getRandomName(
							"native_screen_overlay_", ".png")).getAbsolutePath();
					Garbero.getClient().getOverlayPathList().set(editorShown, savePath);
				}
				saveBitmap(bitmap, new File(Garbero.getClient().getOverlayPathList().get(editorShown)));
				Garbero.getClient().getOverlayPathList().set(editorShown, new File(Garbero.getClient().getOverlayPathList().get(editorShown)).getPath());

				// The copy is scaled to the overlay view's current pixel size, which matches the
				// thumbnail.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imgOverlays.get(editorShown).getWidth(), imgOverlays.get(editorShown).getHeight(), true);

				overlayBitmaps.set(editorShown, scaledBitmap);
				imgOverlays.get(editorShown).setImageBitmap(scaledBitmap);
				overlayLayout.setOverlayBitmap(scaledBitmap);

				bitmap.recycle();
			}
		});

		big.startAnimation(set);
	}

	/**
	 * Writes a PNG, for which the quality value 100 has no effect. A file that cannot be opened is
	 * skipped and flush or close errors are dropped, so the caller is not told of a failure.
	 */
	private void saveBitmap(Bitmap bitmap, File file) {
		OutputStream fOut = null;
		try {

			fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

		} catch (FileNotFoundException e) {

		} finally {
			if (fOut != null) {
				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Buttons are matched by name first and the remaining views by tag.
	 */
	private final View.OnClickListener buttonsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (isViewNamed(v, "btn_next")) {
				sendReport();
				nextScreenShot = false;

			} else if (isViewNamed(v, "btn_back")) {
				// The header's Back discards the collected screenshots and text before closing.
				discardReport();
				finish();
			} else if (isViewNamed(v, "go_report")) {
				// Closes the editor, which saves the overlay when its animation ends.
				hideScreenshotEditor();
			} else if (v.getTag().equals(Screenshots.NEXT_TAG)) {
				nextScreenShot = true;
				if (!nextScreenShot) {
					Garbero.getClient().clearScreenshots();
					Garbero.getClient().setDescription("");
				} else {
					Garbero.getClient().setDescription(etxMessage.getText().toString());
				}
				Garbero.getClient().resumeShakeDetector();

				finish();
			} else if (v.getTag().equals(Screenshots.OVERLAY_TAG)) {
				ViewGroup screenshot = (ViewGroup) v.getParent();
				for (int i = 0; i < screenshot.getChildCount(); i++) {
					if (screenshot.getChildAt(i) instanceof ViewGroup) {

						if (((ViewGroup) screenshot.getChildAt(i)).equals(v)) {

							showScreenshotEditor(i / 2, false);
							break;
						}

					}

				}
			}

		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect outRect = new Rect();
		etxMessage.getGlobalVisibleRect(outRect);

		// A touch outside the message field's visible rectangle takes focus away from it, and the
		// event is still dispatched as usual.
		if (etxMessage.hasFocus() && !outRect.contains((int) ev.getX(), (int) ev.getY())) {
			etxMessage.clearFocus();
		}

		return super.dispatchTouchEvent(ev);
	}

	private boolean nextScreenShot = true;

	/**
	 * Every resume reloads the description, hides the editor, and then opens it at once on the
	 * last screenshot. An empty list makes that index -1, and the exception it throws hands off to
	 * invokeOriginalEntryPoint and closes the screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			etxMessage.setText(Garbero.getClient().getDescription());
			final View big = overlayLayout.getContentView();
			big.setVisibility(View.GONE);
			big.setAnimation(null);
			big.setPadding(0, 0, 0, 0);

			// The last screenshot is the most recently added one, so a newly captured screen opens
			// straight in the editor.
			showScreenshotEditor(Garbero.getClient().getScreenshotPathList().size() - 1, true);

		} catch (Exception e) {
			GarberoInstrumentation.invokeOriginalEntryPoint(this);
			finish();
			return;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back discards the report before the default key handling closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			discardReport();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ends the report unsent, as Back, the header's Back and the editor's logo do: the collected
	 * screenshots and the description are discarded, and shake detection restarts.
	 */
	public void discardReport() {
		nextScreenShot = false;
		Garbero.getClient().clearScreenshots();
		Garbero.getClient().setDescription("");
		Garbero.getClient().resumeShakeDetector();
	}
}
