package com.garrobex.bbve;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Holds the pass, fail, skip and repeat buttons and forwards each press to the host activity
 * through the three interfaces below.
 */
public class PassFailFragment extends Fragment implements View.OnClickListener {

    //Interactor
    private final CommonHelperClass chc = new CommonHelperClass();
    private OnPassStatus passStatus;
    private TriggerSkip passSkip;
    private TriggerRepeat passRepeat;
    /**
     * Turns true once, in EnablePassbutton, and is never reset. It keeps the pass button setup and
     * the buzz to a single time, and stops the in-progress text from returning afterwards.
     */
    private Boolean mPassedEnabled = false;


    public PassFailFragment() {
        // Required empty public constructor
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_Pass:
                statuspass(true);
                break;

            case R.id.btn_Fail:
                statuspass(false);
                break;

            case R.id.btn_Skip:
                SendSkip();
                break;
            case R.id.btn_Repeat:
                SendRepeat();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pass_fail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){

        // The pass button is not wired here. Its listener is attached only in EnablePassbutton, so
        // it does nothing until a test calls that.
        ImageButton failButton = (ImageButton) view.findViewById(R.id.btn_Fail);
        failButton.setOnClickListener(this);

        ImageButton skipButton = (ImageButton) view.findViewById(R.id.btn_Skip);
        skipButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) view.findViewById(R.id.btn_Repeat);
        repeatButton.setOnClickListener(this);

        super.onViewCreated(view, savedInstanceState);
    }


    //Required to listen back in the Parent Activity
    public interface OnPassStatus {
        public void OnPass(boolean status);
    }

    //Required to listen back in the Parent Activity
    public interface TriggerSkip {
        public void OnSkip();
    }

    //Required to listen back in the Parent Activity
    public interface TriggerRepeat {
        public void OnRepeat();
    }


    //Required in order to use an Interface in the main activity for action
    @Override
    public void onAttach(Activity context) {
        // The host activity must implement all three interfaces, otherwise these casts throw
        // ClassCastException when the fragment attaches.
        super.onAttach(context);
        passStatus = (OnPassStatus) context;
        passSkip = (TriggerSkip) context;
        passRepeat = (TriggerRepeat) context;
    }

    private void SendSkip(){
        //Send Skip condition back to host Activity
        passSkip.OnSkip();
    }

    private void SendRepeat(){
        //Send Repeat condition back to host Activity
        passRepeat.OnRepeat();
    }

    private void statuspass(boolean pass){
        //Send back the Status through the above technique
        passStatus.OnPass(pass);
    }

    public void TestinProgress(){
        if (!mPassedEnabled) chc.UpdateTextView(getView(), R.id.tv_Passfailcomment,  getString(R.string.tvs_passfailinprogresscomment),true);
    }

    public void EnablePassbutton(){
        chc.UpdateTextView(getView(), R.id.tv_Passfailcomment, getString(R.string.tvs_passfailconfirmationcomment),true);
        // Looked up through the activity rather than this fragment's view.
        ImageButton passButton = (ImageButton) getActivity().findViewById(R.id.btn_Pass);

        // The confirmation text above is set on every call; enabling, recolouring and the buzz
        // happen only on the first.
        if (!mPassedEnabled) {

            passButton.setEnabled(true);
            mPassedEnabled =true;

            //Make the button Blue
            LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.ll_passbutton);
            linearLayout.setBackgroundColor(getResources().getColor(R.color.buttonblue));

            passButton.setOnClickListener(this);
            getView().invalidate();

            starvibratordirect();
        }
    }


    private void starvibratordirect() {
        //Enact the Vibrator.
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // A short 100 ms buzz to signal that the pass button is now available.
        v.vibrate(100);
    }

}
