/*
 * Hosts four functional hardware tests chosen by the mode argument: 0 touch, 1 capacitive
 * keyboard, 2 screen display and 3 slider. Modes 0 to 2 show instructions and a start button that
 * launches the test activity for a result. onActivityResult then updates the text, enables the
 * pass button on success and shows the captured screenshot. Modes 1 and 3 also run a background
 * thread, started from onResume, that polls the hardware keyboard state every 600 ms until it is
 * stopped. In mode 3 the pass button is enabled only after the slider has been seen both opening
 * and closing, with an animation shown for each change.
 */
package com.garrobex.bbve;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public class FunctionalGroup1Fragment extends Fragment implements View.OnClickListener {

	/**
	 * Request code shared by all three launched tests, so onActivityResult handles their results
	 * the same way.
	 */
	private static final int TEST_RESULT_REQUEST = 501;
	/**
	 * Polling interval in milliseconds for the keyboard-state thread.
	 */
	private static final int animationdelay = 600;
	private final CommonHelperClass chc = new CommonHelperClass();
	private int Mode;
	/**
	 * Loop flag for the polling thread; onPause clears it, and mode 1 clears it once the keyboard
	 * is open.
	 */
	private Boolean manimating = true;
	/**
	 * False until the first slider change is seen; that first change is only recorded, so mOpened
	 * and mClosed need later changes.
	 */
	private boolean minitialstate;
	/**
	 * Set by a closing change seen after the first change; together with mOpened it unlocks the
	 * pass button.
	 */
	private boolean mClosed;
	private boolean mOpened;
	private Animation manimation;
	private ImageView mimageview;
	private Thread animationthread;
	/**
	 * Last known slider state: open whenever the configuration doesn't report the hardware
	 * keyboard as hidden.
	 */
	private boolean mslideropen;

	public FunctionalGroup1Fragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Initiate object for Functional test type parameters
		Mode = getArguments().getInt(getString(R.string.intent_mode), 0);

		return inflater.inflate(R.layout.fragment_functional_group1, container,
				false);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		switch (Mode) {
		// 0 = Screen Touch
		case 0:
			openScreenshot("", R.drawable.touchtestscreenshot);
			chc.UpdateTextView(view, R.id.tv_Functional1Instructions,
					getString(R.string.toast_TouchTestinstructions), true);
			chc.UpdateButtontxt(view, R.id.btn_Functional1,
					getString(R.string.btns_Starttest), true);
			break;
		// 1 = Keyboard
		case 1:
			// The slider state is read only when the touch keyboard is enabled; otherwise the
			// button is relabelled to open keyboard settings, which onClick then does.
			if (isTouchKeyboardEnabled(getActivity())) {
				mslideropen = getActivity().getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
				CheckStatusforCaptest();
			} else {
				chc.UpdateTextView(view, R.id.tv_Functional1Instructions,
						getString(R.string.tvs_touchkeyboardisdisabled), true);
				chc.UpdateButtontxt(view, R.id.btn_Functional1,
						getString(R.string.btns_keyboardsettings), true);
			}
			break;
		// 2 = Screen Display Test
		case 2:
			openScreenshot("", R.drawable.screenbars);
			chc.UpdateTextView(view, R.id.tv_Functional1Instructions,
					getString(R.string.toast_SwipepixelInstructs), true);
			chc.UpdateButtontxt(view, R.id.btn_Functional1,
					getString(R.string.btns_Starttest), true);
			break;
		// 3 = Slider Test
		case 3:
			setkeyboardmargin(view);
			// Assumed open without reading the configuration, so a slider that is actually closed
			// shows up as a change on the first poll; minitialstate keeps that from counting.
			mslideropen = true;
			FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(
					R.id.rl_slider);

			frameLayout.setVisibility(View.VISIBLE);
			mimageview = (ImageView) getActivity().findViewById(
					R.id.iv_keyboardbottom);
			manimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.closeslider);
			manimation.setRepeatCount(0);
			chc.UpdateTextView(view, R.id.tv_Functional1Instructions,
					getString(R.string.tvs_sliderinstructions), true);
			break;

		}
		// One listener serves every mode; onClick dispatches on Mode, and in mode 3 a click does
		// nothing.
		Button button1 = (Button) view.findViewById(R.id.btn_Functional1);
		button1.setOnClickListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * A closed keyboard leads to the prompt text; an open one shows the test instructions and
	 * explicitly enables the start button.
	 */
	private void CheckStatusforCaptest() {
		if (!mslideropen) {
			PrompttoopenKeyboard();
		} else
			UpdateUIforCaptest();
	}

	private void PrompttoopenKeyboard() {
		// Posted to the UI thread because the polling thread also calls this.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				chc.UpdateTextView(getView(), R.id.tv_Functional1Instructions,
						getString(R.string.tvs_openkeyboard), true);
				chc.UpdateButtontxt(getView(), R.id.btn_Functional1,
						getString(R.string.btns_Starttest), false);
			}
		});
	}

	private void UpdateUIforCaptest() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				chc.UpdateTextView(getView(), R.id.tv_Functional1Instructions,
						getString(R.string.toast_CapactivieKeyboardInstructions), true);
				chc.UpdateButtontxt(getView(), R.id.btn_Functional1,
						getString(R.string.btns_Starttest), true);
				chc.EnableButton(getView(), R.id.btn_Functional1);
			}
		});
	}

	private void Inputsettings() {

		// Opens the input settings screen named by two string resources, as an explicit
		// ACTION_MAIN component.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		ComponentName com = new ComponentName(
				getString(R.string.fns_coresettings),
				getString(R.string.fns_launguagesettings));
		intent.setComponent(com);
		startActivity(intent);

	}

	@Override
	public void onResume() {

		// Any thread left from an earlier resume is interrupted first, so only one poller runs;
		// its sleep throws and it returns.
		if (Mode == 3 | Mode == 1) {
			if (animationthread != null) {
				animationthread.interrupt();
				animationthread = null;
			}
			manimating = true;

			animationthread = new Thread() {
				public void run() {
					while (manimating) {
						if (Mode == 3) {
							// The state before the sleep is compared with a fresh read after it to
							// detect a change.
							Boolean Lastposition = mslideropen;

							try {
								sleep(animationdelay);
							} catch (InterruptedException e) {
								e.printStackTrace();
								// Interrupted by the next onResume: that thread takes over.
								return;
							}
							// Skips the read and the UI updates when the fragment is no longer
							// attached to an activity.
							if (isAdded()) {

								mslideropen = getActivity().getResources()
										.getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
								if (mslideropen != Lastposition) {
									// Check if now open
									if (mslideropen) {
										OpeningAnimation();
									} else {
										ClosingAnimation();
									}
								}

								// Repeated on every poll: the test-in-progress state until both
								// transitions have been seen, then the pass button.
								if (!(mClosed & mOpened)) {
									chc.testinprogress(getActivity());
								}
								// enable fragment passbutton if both
								// transitions have occurred.
								if (mClosed && mOpened) {
									chc.enableFragmentPassbutton(getActivity());
								}
							}
						} else if (Mode == 1) {
							// Polls until the keyboard is open: each pass refreshes the
							// instructions, and an open keyboard ends the loop after this pass's
							// sleep.
							if (isTouchKeyboardEnabled(getActivity())) {

								mslideropen = getActivity()
										.getResources()
										.getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
								CheckStatusforCaptest();
							if (mslideropen)
							{
									manimating = false;
							}
								try {
									sleep(animationdelay);
								} catch (InterruptedException e) {
									e.printStackTrace();
									// Interrupted by the next onResume: that thread takes over.
									return;
								}
							}
						}

					}
				}
			};
			animationthread.start();
		}

		super.onResume();

	}

	@Override
	public void onPause() {
		// Stops the poller after its current pass; onResume starts a new one.
		manimating = false;
		super.onPause();
	}

	private static boolean isTouchKeyboardEnabled(Context context) {
		// A missing setting (99) counts as enabled
		int temp = Settings.Global.getInt(context.getContentResolver(),
				context.getString(R.string.fns_touchkeyboardenabled), 99);

		// Equivalent to temp != 0: only an explicit 0 disables the keyboard.
		return temp == 99 || temp != 0;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared only for a cancelled keyboard test, which goes back to its instructions without
		// showing a screenshot.
		Boolean Usescreenshot = true;
		if (requestCode == TEST_RESULT_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {

				chc.enableFragmentPassbutton(getActivity());
				chc.UpdateTextView(getView(), R.id.tv_Functional1Instructions,
						getString(R.string.tvs_passconfirmationcomment), true);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (Mode == 0) {
					chc.UpdateTextView(getView(),
							R.id.tv_Functional1Instructions,
							getString(R.string.tvs_testtimeout), true);
				} else if (Mode == 1) {
					UpdateUIforCaptest();
					Usescreenshot = false;
				}
			}
			// Apart from a cancelled keyboard test, modes 0 to 2 show the image file read from the
			// cache directory for any result code.
			if (Usescreenshot) {
				switch (Mode) {
				case 0:
				case 1:
				case 2:
					String mPath = getActivity().getCacheDir()
							+ getString(R.string.fns_screenshot);
					openScreenshot(mPath, 0);
					break;
				}
			}
		}
	}

	private void setkeyboardmargin(View view){

		ImageView imageview = (ImageView)view.findViewById(R.id.iv_keyboardtop);
		// check for rtl
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageview.getLayoutParams();
		Configuration config = getResources().getConfiguration();
		// The start margin is 11 px in right-to-left layouts and 9 px otherwise; setMarginStart
		// takes pixels.
		if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			layoutParams.setMarginStart(11);
		}
		else
			layoutParams.setMarginStart(9);

		imageview.setLayoutParams(layoutParams);

	}

	private void OpeningAnimation() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				// Opening plays the closing animation backwards through ReverseInterpolator.
				manimation.setInterpolator(new ReverseInterpolator());
				mimageview.startAnimation(manimation);
				if (minitialstate)
					mOpened = true;

				minitialstate = true;

			}
		});

	}

	private void ClosingAnimation() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// A fresh load replaces the animation, so the reverse interpolator set by an
				// earlier opening no longer applies.
				manimation = AnimationUtils.loadAnimation(getActivity()
						.getApplicationContext(), R.anim.closeslider);
				mimageview.startAnimation(manimation);
				if (minitialstate)
					mClosed = true;

				minitialstate = true;
			}
		});
	}

	private class ReverseInterpolator implements Interpolator {

		public ReverseInterpolator() {

		}

		public float getInterpolation(float input) {
			// Maps progress p to 1 - p for p in 0..1, for example 0.25 to 0.75, so the animation
			// runs from its end state back to its start.
			return Math.abs(input - 1.0f);
		}
	}

	@Override
	public void onClick(View v) {

		switch(Mode) {

			// Touch test
			case 0:
				Intent intent = new Intent(getActivity(),
						DrawScreenTest.class);
				startActivityForResult(intent, TEST_RESULT_REQUEST);
				break;
			case 1:
				if (isTouchKeyboardEnabled(getActivity())) {
					Intent intent1 = new Intent(getActivity(),
							CapKeyboardTest.class);
					startActivityForResult(intent1, TEST_RESULT_REQUEST);
				} else {
					Inputsettings();
				}
				break;
			case 2:
				Intent intent2 = new Intent(getActivity(),
						PixelCheckActivity.class);

				startActivityForResult(intent2, TEST_RESULT_REQUEST);
				break;
		}

	}

	/**
	 * Returns 1 for a scale of exactly 1 or at most 0.74; otherwise it returns 0.98 for a file
	 * image or 0.53 for a drawable. For example, a scale of 0.8 with a drawable turns a 100 px top
	 * margin into 53 px.
	 */
	private float ScreenshotMarginScalar(float scale , Boolean usingURI)
	{
		if (scale != 1.0f && scale>0.74f)
		{

			if (usingURI)
			return 0.98f;
			else
				return 0.53f;

		}
		else
		{
			return 1;
		}

	}


	/**
	 * An imageID of 0 selects the file at imageFilePath; any other value is a drawable resource,
	 * and the path is ignored.
	 */
	private void openScreenshot(String imageFilePath, int imageID) {


		// Get the Drawable for background screen shot
		ImageView imageview = (ImageView) getActivity().findViewById(
				R.id.iv_ResultsPic);
		ImageView imageviewmask = (ImageView) getActivity().findViewById
				(R.id.iv_screenshotmask);




		float ScaleAdust = chc.GetScreenSacleFactor(getActivity());
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageview.getLayoutParams();

		if (imageID == 0) {
			File imageFile = new File(imageFilePath);
			Uri uri = Uri.fromFile(imageFile);
			imageview.setImageURI(uri);
			// The start button is hidden once a captured result is shown.
			chc.HideButton(getView(), R.id.btn_Functional1);
			layoutParams.topMargin = (int)(layoutParams.topMargin*ScreenshotMarginScalar(ScaleAdust, true));

		} else {
			Drawable res = ResourcesCompat.getDrawable(getResources(),
					imageID, null);
			imageview.setImageDrawable(res);
			layoutParams.topMargin = (int)(layoutParams.topMargin*ScreenshotMarginScalar(ScaleAdust, false));
		}

		//Scale Adjustments.
		imageview.setLayoutParams(layoutParams);
		imageview.setScaleX(ScaleAdust);
		imageview.setScaleY(ScaleAdust);
		// The mask shares the image's layout and is scaled slightly larger, 0.005 more in width
		// and 0.02 more in height.
		imageviewmask.setLayoutParams(layoutParams);
		imageviewmask.setScaleX(ScaleAdust +(float)0.005);
		imageviewmask.setScaleY(ScaleAdust +(float)0.02);

// The host must be a BaseTestActivity; when IsDtek50 is true the alternate background is used and
// the mask is hidden.
if(TestSuites.IsDtek50())
{
		((BaseTestActivity) getActivity()).changebackground(R.drawable.screenshot_dtek50);
	imageviewmask.setVisibility(View.INVISIBLE);

}
		else
	((BaseTestActivity) getActivity())
				.changebackground(R.drawable.screenshot);



		RelativeLayout myLayout = (RelativeLayout) getActivity().findViewById(
				R.id.rl_resultspic);
		// The results picture area is made visible in every case, for both drawables and captured
		// files.
		myLayout.setVisibility(View.VISIBLE);

	}

}
