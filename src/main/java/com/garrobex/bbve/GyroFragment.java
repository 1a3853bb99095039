/*
 * Runs a gyroscope check in two stages: first the device must lie still until a 4-second countdown
 * completes, then the user must rotate it near the scaled limit both ways on X, then Y, then Z.
 * Each sensor event is scaled by 20 and either restarts the countdown or sets the six per-axis
 * pass flags in that fixed order, and is then drawn as a turning green arc for each axis. Between
 * events, countdown timers or an XML animation distort the device picture to hint at the next
 * axis, with mAnimating keeping one hint running at a time. Once all six flags are set the pass
 * button is enabled.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class GyroFragment extends Fragment implements SensorEventListener,
		Animation.AnimationListener {
	private final CommonHelperClass chc = new CommonHelperClass();

	private SensorManager sensorManager;
	private Sensor gyrometer;

	/**
	 * Angles are in scaled units (sensor reading times 20) capped at 135; a direction passes at
	 * 130 or beyond, which is a reading of about 6.5 rad/s.
	 */
	private static final int MaximumAngle = 135;
	private static final int AngleTolerance = 5;
	/**
	 * Stillness needed in ms; the countdown ticks every 100 ms to fill the progress bar.
	 */
	private static final int Stabilitytime = 4000;
	/**
	 * Each shake timer runs 3000 ms with a tick every 100 ms, stepping its shake stage once per
	 * tick.
	 */
	private static final int shakeduration = 3000;
	private static final int shakeinterval = 100;
	private static final int Amplicationfactor = 20;

	private ProgressBar mprogressBar;
	private Vibrator mvibr;
	/**
	 * Last drawn capped reading and last arc rotation target per axis (1 X, 2 Y, 3 Z); both change
	 * only when Updatelogic decides to redraw.
	 */
	private int mlastvalue1;
	private int mlastangle1;
	private int mlastvalue2;
	private int mlastangle2;
	private int mlastvalue3;
	private int mlastangle3;
	/**
	 * True until the stillness countdown finishes; afterwards sensor events go to the rotation
	 * checks instead.
	 */
	private Boolean mFirstStage = true;
	/**
	 * Evalutedata only ever sets these, and only for the first axis not yet finished.
	 */
	private Boolean mXaxisplusPass = false;
	private Boolean mXaxisminusPass = false;
	private Boolean mYaxisplusPass = false;
	private Boolean mYaxisminusPass = false;
	private Boolean mZaxisplusPass = false;
	private Boolean mZaxisminusPass = false;
	private int mResourcefileID;
	/**
	 * Set while a hint runs; cleared by the shake timers' onFinish or by onAnimationEnd for the Z
	 * animation.
	 */
	private Boolean mAnimating = false;
	/**
	 * Tick counters for the shake sequences, reset to 0 when each timer finishes.
	 */
	private int mXshakestage = 0;
	private int mYshakestage = 0;

	/* we will use a CountDown timer to Check for 4 seconds of Stability */
	private final CountDownTimer myStabilityTimer = new CountDownTimer(
			Stabilitytime, 100) {

		@Override
		public void onTick(long millisUntilFinished) {

			// Looked up from the activity on each tick, so the fragment must be attached while the
			// timer runs; onPause cancels it.
			mprogressBar = (ProgressBar) getActivity().findViewById(
					R.id.pb_stability);
			mprogressBar.setVisibility(View.VISIBLE);
			/* convert timer values to percentage values */
			int percentage = (int) (((Stabilitytime - millisUntilFinished) * 100) / Stabilitytime);
			// Example: 3000 ms left gives (4000 - 3000) * 100 / 4000 = 25.
			mprogressBar.setProgress(percentage);

		}

		@Override
		public void onFinish() {
			/* After first stage finish we now get into normal mode */
			mFirstStage = false;
			mprogressBar = ((ProgressBar) getActivity().findViewById(
					R.id.pb_stability));
			mprogressBar.setVisibility(View.INVISIBLE);
			myStabilityTimer.cancel();
			// The next sensor event now starts the first hint, since mAnimating is still false.
			chc.UpdateTextView(getView(), R.id.tv_gyroinstructions,
					getString(R.string.tvs_gryorotate), true);
		}
	};

	/* we will use a CountDown timer to animate a Y axis shake over 3 seconds */
	private final CountDownTimer doYshake = new CountDownTimer(shakeduration,
			shakeinterval) {

		@Override
		public void onTick(long millisUntilFinished) {

			// Stages 0 and 6 tilt one way, 3 and 9 the other, and 2, 5, 8, 11 restore the flat
			// pose; higher stages match nothing, so the picture stays reset for the rest of the 3
			// seconds.
			switch (mYshakestage) {
			case 0:
			case 6:
				shakeY(true, false);
				break;
			case 2:
			case 5:
			case 8:
			case 11:
				shakeY(true, true);
				break;
			case 3:
			case 9:
				shakeY(false, false);
				break;
			}
			mYshakestage++;

		}

		@Override
		public void onFinish() {

			// Resetting the stage lets the next start replay from the first tilt, and clearing
			// mAnimating lets the next sensor event pick a new hint.
			mYshakestage = 0;
			mAnimating = false;
		}
	};
	/* we will use a CountDown timer to animate an X axis shake over 3 seconds */
	private final CountDownTimer doXshake = new CountDownTimer(shakeduration,
			shakeinterval) {

		@Override
		public void onTick(long millisUntilFinished) {

			// Same stage table as the Y shake, applied to the X distortion.
			switch (mXshakestage) {
			case 0:
			case 6:
				shakeX(true, false);
				break;
			case 2:
			case 5:
			case 8:
			case 11:
				shakeX(true, true);
				break;
			case 3:
			case 9:
				shakeX(false, false);
				break;
			}
			mXshakestage++;

		}

		@Override
		public void onFinish() {

			mXshakestage = 0;
			mAnimating = false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_gyro, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The sensor manager must exist before onResume registers the listener.
		initgyro();
		mvibr = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);
		chc.UpdateTextView(view, R.id.tv_gyroinstructions,
				getString(R.string.tvs_gryostability), true);
		// The picture is chosen once here; the shake and Z animations decode this same resource
		// again each time.
		if (TestSuites.IsDtek50())
			mResourcefileID = R.drawable.flatdevice_dtek50;
		else
			mResourcefileID = R.drawable.flatdevice;
		ImageView imageView = (ImageView) view.findViewById(R.id.iv_gyrodevice);
		imageView.setImageResource(mResourcefileID);
	}

	@Override
	public void onResume() {
		// Resuming during the first stage restarts the full 4-second countdown; later, the hint
		// for the current axis restarts because onPause cancelled the shake timers.
		if (mFirstStage)
			myStabilityTimer.start();
		else {
			/* we just resumed; marked so the next event does not start a second hint */
			mAnimating = true;
			Startanimations();
		}
		// At the fastest rate each event may restart the countdown or redraw arcs.
		sensorManager.registerListener(this, gyrometer,
				SensorManager.SENSOR_DELAY_FASTEST);
		super.onResume();
	}

	@Override
	public void onPause() {
		// kill stability timer and shake timers
		myStabilityTimer.cancel();
		doXshake.cancel();
		doYshake.cancel();
		// Stops onSensorChanged while paused, so no countdown restarts or arc redraws happen then.
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	private void initgyro() {
		sensorManager = (SensorManager) this.getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		// Use gyroscope
		gyrometer = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int dx, dy, dz;
		double tempx, tempy, tempz;

		// Unrounded scaled values feed the arc drawing, so 0.7 becomes 14.0.
		tempx = event.values[0] * Amplicationfactor;
		tempy = event.values[1] * Amplicationfactor;
		tempz = event.values[2] * Amplicationfactor;

		// These are truncated before scaling, so any reading under 1 in magnitude becomes 0: 0.7
		// gives 0 but 1.3 gives 20. Only the stillness check uses them, so slow drift does not
		// restart the countdown.
		dx = (int) event.values[0];
		dx *= Amplicationfactor;
		dy = (int) event.values[1];
		dy *= Amplicationfactor;
		dz = (int) event.values[2];
		dz *= Amplicationfactor;

		if (mFirstStage) {
			/* Check for 4 seconds of zero values */
			if (dx != 0 | dy != 0 | dz != 0) {
				// Any movement restarts the countdown from its full 4 seconds, so the bar starts
				// again from 0 on the next tick.
				myStabilityTimer.cancel();
				myStabilityTimer.start();
			}
		} else {
			/* Check for axis that have been traversed in full arc */
			Evalutedata();
			/* if all axis have been traversed, pass the test */
			if ((mXaxisminusPass & mXaxisplusPass & mYaxisminusPass
					& mYaxisplusPass & mZaxisminusPass & mZaxisplusPass)) {

				// Runs on every event once all flags are set, so the button and completion text
				// are set repeatedly.
				chc.enableFragmentPassbutton(getActivity());
				chc.UpdateTextView(getView(), R.id.tv_gyroinstructions,
						getString(R.string.tvs_gryocomplete), true);
			}
			/* Start animations if we are not already animating */
			if (!mAnimating) {
				// Once all six flags are set Startanimations starts nothing, so mAnimating stays
				// true and no more hints run.
				mAnimating = true;
				Startanimations();
			}
		}

		// Evalutedata above used values stored by earlier redraws; these calls store the new ones,
		// so a pass is seen on a later event.
		Updatelogic(Capvalue(tempx), mlastvalue1, 1);
		Updatelogic(Capvalue(tempy), mlastvalue2, 2);
		Updatelogic(Capvalue(tempz), mlastvalue3, 3);
	}

	private void Startanimations() {
		// Picks the first axis with an unpassed direction: X and Y get the 3-second distortion
		// timers, Z the XML shake animation.
		if (!(mXaxisplusPass & mXaxisminusPass)) {
			doXshake.start();
		} else if (!(mYaxisplusPass && mYaxisminusPass)) {
			doYshake.start();
		}

		else if (!(mZaxisplusPass && mZaxisminusPass)) {
			doshakeanimation();
		}

	}

	private void doshakeanimation() {
		// Reloads the undistorted picture so any X or Y distortion is replaced before animating.
		Animation myRotation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.shakez);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				mResourcefileID);
		ImageView ivSecond = (ImageView) getActivity().findViewById(
				R.id.iv_gyrodevice);
		ivSecond.setImageBitmap(bmp);
		ivSecond.startAnimation(myRotation);
		// onAnimationEnd then clears mAnimating when this Z hint ends.
		myRotation.setAnimationListener(this);
	}

	/**
	 * Only the first unfinished axis is tested per call, in X, Y, Z order, so rotating Y early
	 * earns nothing. With the 130 threshold, a stored 134 sets the plus flag and -131 the minus
	 * flag; values between do nothing.
	 */
	private void Evalutedata() {
		/* Check for full arc on X-Axis */
		if (mXaxisplusPass & mXaxisminusPass) {
			/* Check for full arc on Y-Axis */
			if (mYaxisplusPass & mYaxisminusPass) {
				if (!(mZaxisplusPass & mZaxisminusPass)) {
					/* Check for near-maximum rotation in both directions */
					if (mlastvalue3 >= MaximumAngle - AngleTolerance)
						mZaxisplusPass = true;
					else if (mlastvalue3 <= (-MaximumAngle) + AngleTolerance)

						mZaxisminusPass = true;
				}
			} else {
				/* Check for near-maximum rotation in both directions */
				if (mlastvalue2 >= MaximumAngle - AngleTolerance)
					mYaxisplusPass = true;
				else if (mlastvalue2 <= (-MaximumAngle) + AngleTolerance)

					mYaxisminusPass = true;
				// Buzzes on the event that completes Y; the next event takes the Z branch, so it
				// does not repeat.
				if (mYaxisminusPass & mYaxisplusPass)
					starvibratordirect();
			}
		} else {
			/* Check for near-maximum rotation in both directions */
			if (mlastvalue1 >= MaximumAngle - AngleTolerance)
				mXaxisplusPass = true;
			else if (mlastvalue1 <= (-MaximumAngle) + AngleTolerance)

				mXaxisminusPass = true;
			// Same single buzz when X completes; completing Z gives no buzz.
			if (mXaxisminusPass & mXaxisplusPass)
				starvibratordirect();
		}

	}

	/**
	 * Redraws only when the reading moves further from zero with the same sign, crosses zero, or
	 * starts from zero, so the circle holds the peak of the current swing. Example: last 80, new
	 * 60 does nothing, while new -10 redraws. A zero reading redraws only on the way back.
	 */
	private void Updatelogic(double tempvalue, int lastvalue, int xyz) {

		Boolean dowork = false;
		if (tempvalue != 0) {
			/* update when moving further from zero or crossing it */
			if ((tempvalue > 0) & (lastvalue > 0)) {
				if (tempvalue > lastvalue) {
					dowork = true;
				}
			} else if ((tempvalue < 0) & (lastvalue > 0)) {
				/* crossed zero */
				dowork = true;
			} else if ((tempvalue > 0) & (lastvalue < 0)) {
				/* crossed zero */
				dowork = true;
			} else if ((tempvalue < 0) & (lastvalue < 0)) {

				if (tempvalue < lastvalue) {
					dowork = true;
				}
			}

			else if (lastvalue == 0) {
				// A non-zero reading after a centred arc always redraws.
				dowork = true;
			}
		} else if (lastvalue != 0) {
			/* back at the centre: redraw to show the pass markers */
			dowork = true;
		}
		// Only redrawn readings reach UpdateCircleX/Y/Z, the sole writers of mlastvalue and
		// mlastangle.
		if (dowork) {
			switch (xyz) {
			case 1:
				// The cast truncates toward zero, so 129.9 becomes 129, below the 130 threshold.
				UpdateCircleX((int) tempvalue);
				break;
			case 2:
				UpdateCircleY((int) tempvalue);
				break;
			case 3:
				UpdateCircleZ((int) tempvalue);
				break;
			}
		}

	}

	private void UpdateCircleX(int tempvalue) {

		// The returned rotation becomes the start angle of this axis's next animation, so the arc
		// turns on from where it stopped.
		mlastangle1 = UpdateCircle(tempvalue, mlastvalue1, mlastangle1,
				R.id.iv_leftmask1, R.id.iv_rightmask1, R.id.iv_greencircle1,
				mXaxisminusPass, mXaxisplusPass, R.id.iv_leftpass1,
				R.id.iv_rightpass1);
		// Stored after drawing so UpdateCircle still saw the previous value when checking for a
		// zero crossing.
		mlastvalue1 = tempvalue;

	}

	private void UpdateCircleY(int tempvalue) {

		mlastangle2 = UpdateCircle(tempvalue, mlastvalue2, mlastangle2,
				R.id.iv_leftmask2, R.id.iv_rightmask2, R.id.iv_greencircle2,
				mYaxisplusPass, mYaxisminusPass, R.id.iv_leftpass2,
				R.id.iv_rightpass2);
		mlastvalue2 = tempvalue;

	}

	private void UpdateCircleZ(int tempvalue) {

		mlastangle3 = UpdateCircle(tempvalue, mlastvalue3, mlastangle3,
				R.id.iv_leftmask3, R.id.iv_rightmask3, R.id.iv_greencircle3,
				mZaxisplusPass, mZaxisminusPass, R.id.iv_leftpass3,
				R.id.iv_rightpass3);
		mlastvalue3 = tempvalue;

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	private double Capvalue(double value) {
		/* check for out of range - we max at MaximumAngle Degrees */
		if (value > 0) {
			// Example: 200 becomes 135, while -7.2 stays -7.2.
			return Math.min(MaximumAngle, value);
		} else if (value < 0) {
			return Math.max(-MaximumAngle, value);
		} else {
			return 0;
		}

	}

	private int UpdateCircle(int tempvalue, int lastvalue, int lastangle,
			int leftID, int rightID, int greenID, Boolean rightPass,
			Boolean leftPass, int leftPassID, int rightPassID) {
		// In right-to-left layouts the two pass images are swapped so each shows on the mirrored
		// side.
		Boolean rtl = false;
		// Current Direction
		Configuration config = getResources().getConfiguration();
		if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			rtl = true;
		}
		// Masks
		ImageView leftMask = (ImageView) getView().findViewById(leftID);
		ImageView rightMask = (ImageView) getView().findViewById(rightID);
		ImageView greenMask = (ImageView) getView().findViewById(greenID);

		ImageView leftPassImage;
		ImageView rightPassImage;

		if (rtl) {
			leftPassImage = (ImageView) getView().findViewById(rightPassID);
			rightPassImage = (ImageView) getView().findViewById(leftPassID);
		} else {
			leftPassImage = (ImageView) getView().findViewById(leftPassID);
			rightPassImage = (ImageView) getView().findViewById(rightPassID);
		}
		int target = 0;

		// Positive readings: target = 90 - value, so 130 gives -40. After a crossing from zero or
		// below the turn starts at -90 with both masks shown; otherwise only the right mask is
		// hidden.
		if (tempvalue > 0) {
			int angleoffset = 90;
			/* change sides if we crossed zero */
			if (lastvalue <= 0) {
				lastangle = -90;
				leftMask.setVisibility(View.VISIBLE);
				rightMask.setVisibility(View.VISIBLE);
			} else {
				leftMask.setVisibility(View.VISIBLE);
				rightMask.setVisibility(View.INVISIBLE);
			}

			target = (-tempvalue) + angleoffset;

		} else if (tempvalue < 0) {
			// Negative readings mirror this: target = -90 - value, so -130 gives 40, starting at
			// 90 after a crossing and hiding only the left mask otherwise.
			int angleoffset = -90;
			if (lastvalue >= 0) {
				lastangle = 90;
				leftMask.setVisibility(View.VISIBLE);
				rightMask.setVisibility(View.VISIBLE);
			} else {
				leftMask.setVisibility(View.INVISIBLE);
				rightMask.setVisibility(View.VISIBLE);
			}
			target = (-tempvalue) + angleoffset;

		} else {
			/* centre point */
			leftMask.setVisibility(View.VISIBLE);
			rightMask.setVisibility(View.VISIBLE);
			// Pass markers are shown only when a zero reading is drawn, and nothing in this class
			// hides them again.
			if (leftPass)
				leftPassImage.setVisibility(View.VISIBLE);
			if (rightPass)
				rightPassImage.setVisibility(View.VISIBLE);
		}
		// In the centre case target stays 0, so the arc turns from its last angle back to 0;
		// rotation is about the view's centre.
		RotateAnimation anim = new RotateAnimation(lastangle, target,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// Keeps the final angle after the animation ends, since the view itself is never rotated.
		anim.setFillAfter(true);
		greenMask.startAnimation(anim);
		return target;

	}

	private void shakeY(Boolean direction, Boolean reset) {

		// A fresh bitmap is decoded each call so distortions never build on one another.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				mResourcefileID);
		ImageView ivSecond = (ImageView) getActivity().findViewById(
				R.id.iv_gyrodevice);
		float paddingbottom = 0, paddingleft = 0, paddingright = 0, paddingTop = 0;
		Matrix matrix = new Matrix();
		float deformation = 100;
		float scalex = 1;
		float scaley = 1;

		// Corners as x,y pairs: top-left, top-right, bottom-right, bottom-left; src.length >> 1
		// gives the 4 points setPolyToPoly maps.
		float src[] = { 0, 0, bitmap.getWidth(), 0, bitmap.getWidth(),
				bitmap.getHeight(), 0, bitmap.getHeight() };
		float dst[];
		if (reset) {
			// Reset maps each corner to itself, giving the undistorted picture at 0.8 scale with
			// no padding.
			dst = src;
			scalex = 0.8f;
			scaley = 0.8f;
			paddingbottom = 0;
			paddingleft = 0;
			paddingright = 0;
			paddingTop = 0;
		} else {
			if (direction) {
				// Moves the left corners 100 px toward each other so the left edge shrinks, with
				// 200 px left padding and a taller scale; the other direction does the same to the
				// right edge.
				dst = new float[] { 0, deformation, bitmap.getWidth(), 0,
						bitmap.getWidth(), bitmap.getHeight(), 0,
						bitmap.getHeight() - deformation };
				paddingleft = 2 * deformation;
				scalex = 0.9f;
				scaley = 1.3f;

			} else {
				dst = new float[] { 0, 0, bitmap.getWidth(), deformation,
						bitmap.getWidth(), bitmap.getHeight() - deformation, 0,
						bitmap.getHeight() };
				paddingright = 2 * deformation;
				scalex = 0.9f;
				scaley = 1.3f;
			}
		}
		matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		ivSecond.setScaleX(scalex);
		ivSecond.setScaleY(scaley);
		ivSecond.setPadding((int) paddingleft, (int) paddingTop,
				(int) paddingright, (int) paddingbottom);
		ivSecond.setImageBitmap(bitmap);

	}

	private void shakeX(Boolean direction, Boolean reset) {

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				mResourcefileID);
		ImageView ivSecond = (ImageView) getActivity().findViewById(
				R.id.iv_gyrodevice);
		float paddingbottom = 0, paddingleft = 0, paddingright = 0, paddingTop = 0;
		Matrix matrix = new Matrix();
		float deformation = 100;
		float scalex = 1;
		float scaley = 1;
		float dst[];
		float src[] = { 0, 0, bitmap.getWidth(), 0, bitmap.getWidth(),
				bitmap.getHeight(), 0, bitmap.getHeight() };

		if (reset) {
			dst = src;
			scalex = 0.8f;
			scaley = 0.8f;
			paddingbottom = 0;
			paddingleft = 0;
			paddingright = 0;
			paddingTop = 0;
		} else {
			if (direction) {

				// Pulls the top corners 100 px inward and raises the bottom edge, with 200 px top
				// padding; the other direction narrows and raises the bottom edge with -200 top
				// padding.
				dst = new float[] { deformation, 0, bitmap.getWidth()
						- deformation, 0, bitmap.getWidth(),
						bitmap.getHeight() - deformation, 0,
						bitmap.getHeight() - deformation };
				scalex = 1.0f;
				scaley = 0.85f;
				paddingTop = 2 * deformation;
			} else {
				dst = new float[] { 0, 0, bitmap.getWidth(), 0,
						bitmap.getWidth() - deformation,
						bitmap.getHeight() - deformation, deformation,
						bitmap.getHeight() - deformation };
				scalex = 1.0f;
				scaley = 0.85f;
				paddingTop = -2 * deformation;

			}
		}

		matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		ivSecond.setScaleX(scalex);
		ivSecond.setScaleY(scaley);

		// Only top padding is set here, which clears any side padding left by a Y shake.
		ivSecond.setPadding(0, (int) paddingTop, 0, 0);
		ivSecond.setImageBitmap(bitmap);

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the Z animation registers this listener, so this ends Z hints.
		mAnimating = false;

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	private void starvibratordirect() {
		// Two 100 ms pulses started 200 ms apart; the sleep blocks the thread that delivered the
		// sensor event meanwhile.
		mvibr.vibrate(100);
		try {
			Thread.sleep(200, 0);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mvibr.vibrate(100);
	}
}
