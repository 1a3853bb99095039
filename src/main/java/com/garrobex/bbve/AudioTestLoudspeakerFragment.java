/*
 * Plays a repeating series of test tones on the loudspeaker (mode 0, music stream) or the receiver
 * (mode 1, voice-call stream). The user's music and voice-call volumes are saved when the view is
 * created, set to fixed test levels on play, and restored in onPause. onResume prepares a new
 * MediaPlayer on the fns_1000hz asset, and each click toggles between playing and paused. While
 * playing, a completion listener loads the next tone asset and restarts the player. The pass
 * button is enabled on the first play.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.IOException;

public class AudioTestLoudspeakerFragment extends Fragment implements OnClickListener {
	private final CommonHelperClass chc= new CommonHelperClass();

	/**
	 * True while a tone plays and false after a pause click or onPause; it decides what the next
	 * click does.
	 */
	private Boolean isplaying=false;
	private AssetFileDescriptor mafd;
	private MediaPlayer mpaudio;
	private AudioManager mam;
	/**
	 * Position in the tone sequence, advanced by the completion listener and reset to 0 by
	 * onPause.
	 */
	private int mstep;
	/**
	 * Voice-call volume index applied during the receiver test.
	 */
	private static final int mtestvoicesetting=2;
    private int musermediasetting;
    private int muservoicesetting;
    private int mtestmediasetting;
	private int Mode; //0=Loudspeaker  //1=Receivertest - works across Media + Call mode
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Get mode from passed arguments!
		final Bundle arg= getArguments();
		Mode= arg.getInt(this.getString(R.string.intent_mode),0);
		
		// Inflate the layout for this fragment
			return inflater.inflate(R.layout.fragment_audio_test_loudspeaker, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	
		Button bt = (Button) view.findViewById(R.id.btn_LS_Audio);
		bt.setOnClickListener(this);
		mam = (AudioManager)getActivity().getSystemService(getActivity().AUDIO_SERVICE);
		
		//Prior to playing - Check that Headset is not connected!
		CheckHeadset();
		//Save the users volume settings - media will be Max/2 for the duration of the test!!
		musermediasetting= mam.getStreamVolume(AudioManager.STREAM_MUSIC);
		muservoicesetting= mam.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		// The test media level is half the stream maximum; for example, a maximum of 15 gives 7 by
		// integer division.
		mtestmediasetting= mam.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;
		if(Mode==0){
            chc.UpdateTextView(view, R.id.tv_loudspkrtext, Html.fromHtml(getString(R.string.tvs_html_btn_speakerinstructions,getString(R.string.btns_PlayAudiotone))),true);
		}
		 else if (Mode==1){
			 chc.UpdateTextView(view, R.id.tv_loudspkrtext, Html.fromHtml(getString(R.string.tvs_html_btn_receiverinstructions,getString(R.string.btns_PlayAudiotone))),true);
		 }

		super.onViewCreated(view, savedInstanceState);
	}
 	@Override
	public void onResume(){
        super.onResume();

        try {
		// Each resume prepares a fresh player on the first tone, so playback after a pause of the
		// fragment restarts the sequence.
		mafd = getActivity().getAssets().openFd(getString(R.string.fns_1000hz));
        mpaudio= new MediaPlayer();

        if(Mode==1){
        	// Receiver mode plays on the voice-call stream instead of the default music stream.
        	mpaudio.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        mpaudio.reset();
        mpaudio.setDataSource(mafd.getFileDescriptor(), mafd.getStartOffset(),
          mafd.getLength());
        // The player holds its own copy of the descriptor.
        mafd.close();
        mpaudio.prepare();
        mpaudio.setLooping(false);
        		
				} catch (IOException e) {
						e.printStackTrace();
				}
	}

    
    @Override
    public void onPause(){
		super.onPause();
	
		chc.UpdateButtontxt(getView(), R.id.btn_LS_Audio, getString(R.string.btns_PlayAudiotone),true);
    	//Stop any tones which are playing/paused..
    	mstep=0;
    	isplaying=false;
    	mpaudio.pause();
    	try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	mpaudio.stop();
    	mpaudio.release();
    	mpaudio =null;
		//Return the volume settings back to references!
    	mam.setStreamVolume(AudioManager.STREAM_MUSIC, musermediasetting, 0);
    	mam.setStreamVolume(AudioManager.STREAM_VOICE_CALL, muservoicesetting, 0);
    
    }
  
	
	/**
	 * Returns the wired headset state and shows the removal prompt as a toast when one is plugged
	 * in.
	 */
	private boolean CheckHeadset(){
		final boolean headsetstatus;
		
		headsetstatus=mam.isWiredHeadsetOn();
		if(headsetstatus)
			{
			chc.showToast(getActivity(), getString(R.string.tvs_HeadsetRemoveDetectPrompt),true);
			}
		return headsetstatus;
	 }
	

	@Override
	public void onClick(View v) {
		// Toggle playback status IE Play or Pause
	
		if(!isplaying && !CheckHeadset()){
			chc.testinprogress(getActivity());
			//Make sure that the volume is set to the appropriate level.
	    	if(Mode==1){
	    		mam.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mtestvoicesetting, 0);
	    	}
	    	else{
	    		mam.setStreamVolume(AudioManager.STREAM_MUSIC, mtestmediasetting, 0);
	    	}
	    	// Chains tones by mstep: 0 loads fns_1500hz, then fns_2500hz, fns_3500hz and
	    	// fns_5000hz. At 4 it loads fns_1000hz and sets -1, so the increment brings mstep back
	    	// to 0 and the cycle repeats.
	    	mpaudio.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Move on to the next tone in the sequence
					String mAudio_Resource=getString(R.string.fns_1000hz);
					try {
						switch(mstep){
						case 0:	mAudio_Resource=getString(R.string.fns_1500hz);
							break;
						case 1: mAudio_Resource=getString(R.string.fns_2500hz);
							break;
						case 2: mAudio_Resource=getString(R.string.fns_3500hz);
							break;
						case 3: mAudio_Resource=getString(R.string.fns_5000hz);
							break;
						case 4: mAudio_Resource=getString(R.string.fns_1000hz);
								mstep=-1;
							break;
						}
						
						mafd = getActivity().getAssets().openFd(mAudio_Resource);
				        mpaudio.reset();
				        mpaudio.setDataSource(mafd.getFileDescriptor(), mafd.getStartOffset(),
				                mafd.getLength());
				        mafd.close();
				      mpaudio.prepare();
				      if(isplaying){
				    	  mstep++;
				      }
				      isplaying=true;
				      mpaudio.start();
				        
						
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				
				}
					
				});
			isplaying=true;
			// start playback
			mpaudio.start();
			chc.UpdateButtontxt(getView(), R.id.btn_LS_Audio, getString(R.string.btns_PauseAudiotone),true);
			// The pass button is enabled as soon as any tone starts.
			chc.enableFragmentPassbutton(getActivity());
		} else {
			// Removing the listener keeps the sequence from advancing while paused.
			mpaudio.setOnCompletionListener(null);
			if(isplaying) {mpaudio.pause();}
			isplaying=false;
			chc.UpdateButtontxt(getView(), R.id.btn_LS_Audio, getString(R.string.btns_PlayAudiotone),true);
		}
		
	}
	
	
}
