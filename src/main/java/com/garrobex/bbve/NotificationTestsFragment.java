/*
 * Runs one of two hardware checks, chosen by the integer in the fragment arguments: mode 0
 * vibrates the device and mode 1 flashes the notification LED. A click on the test button calls
 * the helper's testinprogress and then starts one of two CountDownTimer fields. Those timers'
 * callbacks update the instruction text, post or cancel the LED notification, and finally enable
 * the host's pass button through the helper. Mode, colour and LEDon are shared between the click
 * handler and the LED timer callbacks. onPause clears the LED notification and cancels both
 * timers, so neither timer calls back while the fragment is paused.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class NotificationTestsFragment extends Fragment implements View.OnClickListener{

    /**
     * Read in onCreateView, before the view exists. A value other than 0 or 1 matches no case, so
     * the instructions keep their layout text and a click only calls testinprogress.
     */
    private int Mode;
    /**
     * In milliseconds. It is used both as the vibration length and, plus 100, as the delay before
     * the pass button is enabled.
     */
    private final int Vibration_duration = 3000;
    /**
     * Total LED test length in milliseconds. With the 1700 ms tick below, onTick is called once as
     * soon as start() runs and then about every 1.7 s.
     */
    private final int LED_NOTIFICATION_TEST_TIME = 7500;
    private final int LED_TICK_DURATION = 1700;
    /**
     * Index into the red, blue, green, white cycle in onTick. It is not reset when the test is
     * repeated, so a repeat run carries on from the colour after the last one shown.
     */
    private int colour;
    /**
     * True while a colour posted by the cycle is showing, so the next tick cancels it before
     * posting the next colour.
     */
    private boolean LEDon;

    private final CommonHelperClass chc = new CommonHelperClass();
    private NotificationManager mNM;
    /**
     * One id for every LED flash, so each FlashLight call replaces the previous flash and ClearLED
     * cancels whichever one is showing.
     */
    private static final int LED_NOTIFICATION_ID = 0;


    public NotificationTestsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Mode = getArguments().getInt(getString(R.string.intent_mode), 0);
        return inflater.inflate(R.layout.fragment_notification_tests, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        //Get the Manager for Notifications
         mNM = (NotificationManager) getActivity().
                getSystemService(Context.NOTIFICATION_SERVICE);

        //Setup the Test and Settings Buttons...
        Button testButton = (Button) view.findViewById(R.id.btn_Notifications);
        testButton.setOnClickListener(this);
        Button settingsButton = (Button) view.findViewById(R.id.btn_notif_settingchk);
        settingsButton.setOnClickListener(this);


        // * (Mode) 0 is for vibrator... 1 is for notifications (i.e. LED)
        switch (Mode){

            case 0:
                // In both modes the instruction HTML is formatted with the same label that is put
                // on the test button, so the text names the button the user has to press.
                chc.UpdateTextView(view, R.id.tv_NotificationsInstructions,
                        Html.fromHtml(getString(R.string.tvs_html_VibratorTestInstructionspre, getString(R.string.btns_Vibrator))),true);
                chc.UpdateButtontxt(view, R.id.btn_Notifications, (getString(R.string.btns_Vibrator)),true);
                break;

            case 1:
                chc.UpdateTextView(view, R.id.tv_NotificationsInstructions,
                        Html.fromHtml(getString(R.string.tvs_html_LEDTestInstructionspre, getString(R.string.btns_Starttest))),true);
                chc.UpdateButtontxt(view, R.id.btn_Notifications, (getString(R.string.btns_Starttest)),true);
                break;
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {

        // Cancels the LED notification so it is not left flashing when the user leaves mid-test.
        ClearLED();

        //reset the timer
        myCDT.cancel();
        // Both timers are cancelled because, depending on the mode, either one may be running.
        myDelayedTimer.cancel();

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //BUTTONS!

            case R.id.btn_Notifications:

                chc.testinprogress(getActivity());

                switch (Mode){

                    // The vibrator path waits 100 ms through myDelayedTimer before vibrating.
                    case 0:
                    //Vibrator case...
                        myDelayedTimer.start();
                        break;

                    // The test button stays disabled for the whole LED run and is re-enabled only
                    // in myCDT.onFinish. On a white-only device colour is set to 3, which selects
                    // the white default case, although onTick's white-only branch flashes white
                    // without reading colour.
                    case 1:
                        //LED case...
                        chc.DisableButton(getView(), R.id.btn_Notifications);
                        chc.UpdateButtontxt(getView(), R.id.btn_notif_settingchk,
                                (getString(R.string.btns_notifsettings)),false);

                        //Work out first Colour of the 3 colours to start with;
                        if (TestSuites.WhiteLEDOnlyDevice()) colour =3;
                        
                        //Start the LED sequence test.
                        myCDT.start();
                        break;

                }
                break;


            case R.id.btn_notif_settingchk:
                notificationsettings();
            break;

        }
    }

    private void notificationsettings() {

        //Open up the Sound Settings Panel.

        final Intent intent = new Intent("android.settings.SOUND_SETTINGS");
        startActivity(intent);

    }

    /**
     * Posts a notification titled with the colour name and requests the LED in the given colour,
     * 400 ms on and 50 ms off.
     */
    private void FlashLight(int color, String colorstr) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity())
                .setContentTitle(getString(R.string.tvs_LEDTestInstructions, colorstr))
                .setSmallIcon(R.drawable.bb_bullets);

        //noinspection deprecation
        notificationBuilder.setLights(color, 400, 50);

        final Notification notif = notificationBuilder.build();
        mNM.notify(LED_NOTIFICATION_ID, notif);
    }

    /**
     * Cancels notification id 0, the one FlashLight reuses, whatever colour it is showing.
     */
    private void ClearLED() {
        //Clear the notification.
        NotificationManager nm = (NotificationManager) getActivity().
                getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(LED_NOTIFICATION_ID);
    }

    private void starvibratordirect() {
        //Enact the Vibrator.
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(Vibration_duration);
    }

    private final CountDownTimer myCDT = new CountDownTimer(LED_NOTIFICATION_TEST_TIME, LED_TICK_DURATION) {

        public void onTick(long millisUntilFinished) {

                    if (TestSuites.WhiteLEDOnlyDevice()) {

                        // Elapsed time is 7500 minus the time remaining, and only the first tick
                        // has less than 1700 ms elapsed. Example: the first tick sees about 7500
                        // left, so elapsed is about 0 and white is posted; the next tick sees
                        // about 5800 left, so elapsed is 1700 and nothing is posted. The white
                        // notification is therefore posted once and stays until onFinish clears
                        // it.
                        if (LED_NOTIFICATION_TEST_TIME - millisUntilFinished < LED_TICK_DURATION) {
                            //i.e. its the first time into this function
                            FlashLight(ContextCompat.getColor(getActivity(), R.color.White),getString(R.string.tvs_LED_white));
                        }

                    } else {
                        //Cycle through the colours of a multi colour LED.

                        if (LEDon) {
                            ClearLED();
                            LEDon = false;
                        }

                        // Colour 0 shows red and becomes 1, 1 shows blue and becomes 2, 2 shows
                        // green and becomes 3, and any other value shows white. The default case
                        // sets -1 so the increment below wraps it to 0. Starting from 0, the ticks
                        // show red, blue, green, white, then red again.
                        switch (colour) {
                            case 0:
                                chc.UpdateTextView(getView(), R.id.tv_NotificationsInstructions,
                                        getString(R.string.tvs_LEDTestInstructions, getString(R.string.tvs_LED_red)),true);
                                FlashLight(ContextCompat.getColor(getActivity(), R.color.Red), getString(R.string.tvs_LED_red));
                                break;
                            case 1:
                                chc.UpdateTextView(getView(), R.id.tv_NotificationsInstructions,
                                        getString(R.string.tvs_LEDTestInstructions, getString(R.string.tvs_LED_blue)),true);
                                FlashLight(ContextCompat.getColor(getActivity(), R.color.Blue), getString(R.string.tvs_LED_blue));
                                break;
                            case 2:
                                chc.UpdateTextView(getView(), R.id.tv_NotificationsInstructions,
                                        getString(R.string.tvs_LEDTestInstructions, getString(R.string.tvs_LED_green)),true);
                                FlashLight(ContextCompat.getColor(getActivity(), R.color.Green), getString(R.string.tvs_LED_green));
                                break;
                            default:
                                chc.UpdateTextView(getView(), R.id.tv_NotificationsInstructions,
                                        getString(R.string.tvs_LEDTestInstructions, getString(R.string.tvs_LED_white)),true);
                                colour = -1;
                                FlashLight(ContextCompat.getColor(getActivity(), R.color.White), getString(R.string.tvs_LED_white));
                         }

                        colour++;
                        LEDon = true;
                    }
        }





        // Called only when the full 7500 ms has run out, not after cancel(). Only then are the
        // buttons re-enabled and the host's pass button offered.
        public void onFinish() {
            //clear the LED
            ClearLED();
            LEDon = false;

            //update the instruction text to Post Test, and update the button text to allow the test to be repeated.
            chc.UpdateTextView(getView(), R.id.tv_NotificationsInstructions,
                    Html.fromHtml(getString(R.string.html_LEDPostTestInstructions)),true);
            chc.UpdateButtontxt(getView(), R.id.btn_notif_settingchk, (getString(R.string.btns_notifsettings)),true);
            chc.EnableButton(getView(), R.id.btn_Notifications); //allow for a repeat
            chc.enableFragmentPassbutton(getActivity());

            //reset the timer
            myCDT.cancel();
        }

    };


    //Short delay before the vibrator test starts.

    private final CountDownTimer myDelayedTimer = new CountDownTimer(100, 100) {

        // With 100 ms total and a 100 ms interval, the ticks do nothing; the timer serves only as
        // a 100 ms delay before onFinish.
        public void onTick(long millisUntilFinished) {
            //just sit here twiddling our thumbs.
        }

        public void onFinish() {

            //start the vibrator...
            starvibratordirect();

            //clear the vibrator instructions with the device shaking in our hands!
            chc.UpdateTextView(getView(),R.id.tv_NotificationsInstructions,
                    (getString(R.string.tvs_VibratorTestInstructions)),true);


            // Enabled 3100 ms later (3000 ms vibration + 100), so the pass button comes only after
            // the vibration has ended, while the screen keeps drawing.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // isAdded() skips the call if the fragment was detached during the 3100 ms
                    // wait, when getActivity() would return null.
                    if (isAdded()) chc.enableFragmentPassbutton(getActivity());
                }
            }, Vibration_duration + 100); //wrap up any outstanding time
            myDelayedTimer.cancel();

        }
    };

}
