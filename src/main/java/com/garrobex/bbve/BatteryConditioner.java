/*
 * Guides the user through a battery conditioning cycle: discharge above 60%, charge back below
 * 50%, then finish in the 50–60% band. onResume takes a wake lock and starts a polling thread that
 * every 100 ms refreshes a shared BatteryInfo, redraws the gauge on the UI thread and picks the
 * instruction text, animation and alarm from level and plug state. While not in charging mode each
 * pass also spawns busy threads to draw current. mchargingmode flips once the level drops below 50
 * and changes which animation runs and when the alarm fires. onPause stops the loop, cancels the
 * colour timer, clears the LED and releases the wake lock taken in onResume.
 */
package com.garrobex.bbve;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BatteryConditioner extends Activity  implements Animation.AnimationListener {

	/**
	 * Refreshed by the polling thread and read on the UI thread by the gauge redraw; both use this
	 * one instance.
	 */
	private final BatteryInfo batteryInfo = new BatteryInfo();
	private final CommonHelperClass chc=new CommonHelperClass();
	/**
	 * Poll interval in ms; also reused as the LED on and off time in GreenFlashLight.
	 */
	private static final int pollingdelay=100;
	/**
	 * Length of one colour-shift cycle in ms; the timer waits this long before allowing the next
	 * shift.
	 */
	private static final int shiftduration=3000;
	/**
	 * Subtracted from shiftduration so each transition runs 2500 ms and ends 500 ms before the
	 * timer re-opens the gate.
	 */
	private static final int shiftdurationbuffer=500;
	private View mview;
	private Boolean mpolling;
	private Thread pollThread;
	/**
	 * Set once the level falls below 50 and never cleared here; it switches to the fast fade with
	 * a green LED, stops the power-drawing threads and arms the completion alarm.
	 */
	private Boolean mchargingmode=false;
	/**
	 * True while the fill background is the yellow-to-orange TransitionDrawable; the solid-colour
	 * branches clear it so the drawable is rebuilt when the level rises above 60 again.
	 */
	private Boolean mShiftmode=false;
	/**
	 * Direction of the next colour shift: false runs yellow to orange, true runs back.
	 */
	private boolean Colorshift;
	/**
	 * Gate for backgroundcolorshift; set true by the timer after each cycle and by UpdateStatus
	 * when the discharge animation starts, cleared when a shift begins.
	 */
	private boolean Colorshiftcomplete;
	/**
	 * True while the fade should loop; onAnimationEnd restarts it only while this holds.
	 */
	private Boolean manimating=false;
	private TransitionDrawable mtrans;
	private Animation manimation;
	private PowerManager.WakeLock wl;
	private PowerManager mpm;
	private NotificationManager mNM;
	private static final int LED_NOTIFICATION_ID = 0;


	/**
	 * One-shot 3000 ms timer (interval equals duration, so onTick does nothing) that re-opens the
	 * colour-shift gate.
	 */
	private final CountDownTimer shifttimer = new CountDownTimer(shiftduration,shiftduration) {


		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
						Colorshiftcomplete=true;
			}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_battery_conditioner);
		mview = findViewById(R.id.rl_battcond);
		mpm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Installs the transition drawable before any poll, so backgroundcolorshift always has an
		// mtrans to work on.
		setupbackgroundshift();
	}

	@Override
	protected void onPause() {
		// Releases the lock taken in onResume; releasewakelock nulls wl, so the two calls must
		// stay paired.
		releasewakelock();
		// The poll loop checks this flag at the top of each pass, so the running thread exits
		// after its current update and sleep.
		mpolling=false;
		shifttimer.cancel();
		ClearLED();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
    	engagewakelock();
		// A thread left from a previous resume is interrupted; its sleep throws and it returns.
		if(pollThread!=null){
			pollThread.interrupt();
			pollThread=null;
		}
		pollThread = new Thread() {
			@Override
			public void run() {
				while (mpolling){
					try {
									UpdateStatus();
									if(!mchargingmode){SpinChaos();}	//always consume a bit of power!
									sleep(pollingdelay, 0);

					} catch (InterruptedException e) {
						e.printStackTrace();
						// Interrupted by the next onResume: that thread takes over.
						return;
						}
					}
				}
			};

			// Set before start so the new thread's first loop check sees true.
			mpolling=true;
			pollThread.start();

		}

	/**
	 * Starts 1000 threads per call, each doing 100000 square roots and multiplications whose
	 * results are discarded, so the CPU draws current; with a 100 ms poll this repeats on every
	 * pass while not in charging mode.
	 */
	private void SpinChaos(){

		for (int j = 0; j < 1000; j++) {

			Thread chaosthread = new Thread() {
				@Override
				public void run() {
					for (int i = 0; i < 100000; i++) {
						double c = 1001.02542655;
						double d = 155463232;
						c = Math.sqrt(c);
						double b = c * c;
						d = Math.sqrt(d);
						b = d * d;
					}
				}
			};
			chaosthread.start();
		}

	}

	/**
	 * Runs on the poll thread and chooses the phase from the level: above 60 discharge, below 50
	 * charge, 50 to 60 done. Example: at 55% with a charger plugged after charging mode was set,
	 * the complete text shows and, if nothing is animating, the alarm sounds and the fast fade
	 * starts.
	 */
	private void UpdateStatus(){

		batteryInfo.Refresh(this);

		//update views
		runOnUiThread(new Runnable() {
			public void run() {
				UpdateBatterysymbol(batteryInfo.BatteryPercentageint);

	}});

		// A connected charger tells the user to unplug and stops the loop; unplugged shows the
		// discharge current and starts the slow fade with bar slide once.
		if (batteryInfo.BatteryPercentageint>60){
			//Phone battery >60%
			if(!batteryInfo.ChargePlugstr.contains(batteryInfo.Disconnected)) {
				chc.UpdateTextView(mview, R.id.tv_battcond_instruct,getString(R.string.tvs_battconddiscon),true);
				manimating=false;
			}
			else
			{
				chc.UpdateTextView(mview, R.id.tv_battcond_instruct,getString(R.string.tvs_battconddischarging,batteryInfo.BatteryCurrent),true);
				if(manimating==false){
				    startmyanimation();
					// Opens the colour-shift gate so the first myanimation call shifts at once
					// instead of waiting for the timer.
					Colorshiftcomplete=true;
				}
			}
		}
		else if (batteryInfo.BatteryPercentageint<50){
			//charging phone - stop animating
			manimating=false;
			// The charge phase is sticky: from here on the 50–60 band counts as complete, not as
			// discharge.
			mchargingmode=true;
			if(batteryInfo.ChargePlugstr.contains(batteryInfo.Disconnected)) {
				chc.UpdateTextView(mview, R.id.tv_battcond_instruct,getString(R.string.tvs_battcondcon),true);
			}
			else
			{
				chc.UpdateTextView(mview, R.id.tv_battcond_instruct,getString(R.string.tvs_battcondcharging,batteryInfo.BatteryCurrent),true);
			}

		}
		else  {
			//charged
			// In charging mode the completion animation keeps running, so the alarm sounds once.
			if (!mchargingmode) manimating=false;
			if(batteryInfo.ChargePlugstr.contains(batteryInfo.Disconnected)) {
				//pause then finish
				try {
					// Blocks the poll thread, not the UI thread, for 2 s before the activity
					// closes.
					Thread.sleep(2000, 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Close
			    finish();
			}
			else {

              chc.UpdateTextView(mview, R.id.tv_battcond_instruct,getString(R.string.tvs_battcondchargecomplete),true);
			  // manimating stays true while the fast fade loops, so this fires once per
			  // completion.
			  if (mchargingmode && !manimating){
				  IamcompleteAlarm();
				  startmyanimation();
			  }

			}
		}
	}

	/**
	 * Plays the default notification sound once through a Ringtone.
	 */
	private void IamcompleteAlarm(){
		final Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		final Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		r.play();
	}

	//To use when the battery level changes
	private void UpdateBatterysymbol(int level){

		chc.UpdateTextView(mview, R.id.tv_batterycharge, batteryInfo.BatteryPercentage,true);

		ImageView imageViewbase = (ImageView) findViewById(R.id.iv_battcondmask);
		// Fill height is the mask height minus 7 px scaled by level; multiplying before dividing
		// keeps integer precision. Example: a 207 px mask gives 200, and level 55 gives a 110 px
		// fill with the bar's bottom margin at 60.
		int maxheight = (imageViewbase.getLayoutParams().height-7);
		ImageView imageView = (ImageView) findViewById(R.id.iv_battcond);
		imageView.requestLayout();
		imageView.getLayoutParams().height = maxheight * level  /100;
		ImageView imageView1 = (ImageView) findViewById(R.id.iv_graphicbar);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imageView1.getLayoutParams();
		lp.setMargins(5, 0, 0, maxheight * level  /100 -50);
		imageView1.setLayoutParams(lp);

		// Above 60 the fill uses the yellow-orange transition, rebuilt only when not already set;
		// 50–60 is lime green, 40–49 orange, below 40 red.
		if (level>60) {
			if(mShiftmode==false){
				setupbackgroundshift();
			}
		}
		else if (level>=40 && level<50){
			mShiftmode=false;
			imageView.setBackgroundColor(ContextCompat.getColor(BatteryConditioner.this, R.color.Orange));
		}
		else if (level<40){
			mShiftmode=false;
			imageView.setBackgroundColor(ContextCompat.getColor(BatteryConditioner.this, R.color.Red));
		}
		else {
			mShiftmode=false;
			imageView.setBackgroundColor(ContextCompat.getColor(BatteryConditioner.this, R.color.LimeGreen));
		}
	}

	/**
	 * Posts myanimation to the UI thread because callers include the poll thread.
	 */
	private void startmyanimation(){
		runOnUiThread(new Runnable() {
			public void run() {
				myanimation();
			}
		});
	}

	/**
	 * Charging mode loads fastfade and flashes the LED green; otherwise fade runs, the bar slides
	 * and the colour shift advances. The listener set here lets onAnimationEnd restart the same
	 * animation, forming a loop.
	 */
	private void myanimation(){
		ImageView imageView = (ImageView) findViewById(R.id.iv_battcond);

		if (mchargingmode){
			manimation = AnimationUtils.loadAnimation(this, R.anim.fastfade);
			GreenFlashLight();
		}
		else{

			manimation = AnimationUtils.loadAnimation(this, R.anim.fade);
		}

		manimating=true;
		manimation.setAnimationListener(BatteryConditioner.this);
		imageView.startAnimation(manimation);

		if (!mchargingmode){
		Animation manimation1 = AnimationUtils.loadAnimation(this, R.anim.barslide);
		ImageView imageViewbar = (ImageView) findViewById(R.id.iv_graphicbar);
		imageViewbar.startAnimation(manimation1);
		imageViewbar.setVisibility(View.VISIBLE);
	   	backgroundcolorshift();
		}
	}

	/**
	 * Two-layer drawable, yellow then orange; replacing it discards any transition in progress.
	 */
	private void setupbackgroundshift(){
		ImageView imageView = (ImageView) findViewById(R.id.iv_battcond);
		ColorDrawable[] color = {new ColorDrawable(ContextCompat.getColor(this, R.color.Yellow)), new ColorDrawable(ContextCompat.getColor(this, R.color.Orange))};
		mtrans = new TransitionDrawable(color);
		imageView.setBackground(mtrans);
		mShiftmode=true;

	}
	private void backgroundcolorshift(){

		// Runs at most once per 3000 ms timer cycle even when myanimation calls it more often.
		if (Colorshiftcomplete){
            Colorshiftcomplete=false;
		if (Colorshift){
			// startTransition(0) jumps to orange at once, then reverseTransition fades back to
			// yellow over 2500 ms.
			mtrans.startTransition(0);
			mtrans.reverseTransition(shiftduration-shiftdurationbuffer);
			Colorshift=false;
		}
		else
		{
			mtrans.startTransition(shiftduration-shiftdurationbuffer);
			Colorshift=true;
		}
		// Cancel before start restarts the full 3000 ms countdown.
		shifttimer.cancel();
		shifttimer.start();

	}}

	/**
	 * Posts a notification used only for the LED: green, 100 ms on and 100 ms off, under ID 0,
	 * which ClearLED cancels.
	 */
	private void GreenFlashLight(){
		Notification notif = new Notification();
		notif.icon = R.drawable.bb_bullets;
		notif.ledARGB = Color.GREEN;
		notif.flags = Notification.FLAG_SHOW_LIGHTS;
		notif.ledOnMS = pollingdelay;
		notif.ledOffMS = pollingdelay;
		mNM.notify(LED_NOTIFICATION_ID, notif);
	}

	private void ClearLED(){
		mNM.cancel(LED_NOTIFICATION_ID);
	}


	private void releasewakelock(){
		wl.release();
		wl=null;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void engagewakelock(){
		// The partial wake lock keeps the CPU running and the window flag keeps the screen on, so
		// polling and discharge go on while the activity is shown.
		wl = mpm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wl.acquire();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void onAnimationStart(Animation animation) {
	}

	/**
	 * A finished animation is restarted only if it is the one last started and looping is still
	 * wanted; UpdateStatus setting manimating false ends the loop at the next end.
	 */
	public void onAnimationEnd(Animation animation) {
		if (!mchargingmode){
		ImageView imageViewbar = (ImageView) findViewById(R.id.iv_graphicbar);
		imageViewbar.setVisibility(View.VISIBLE);}
		if (manimating){
		if (animation==manimation){
          startmyanimation();
		}}
	}

	public void onAnimationRepeat(Animation animation) {
	}

}
