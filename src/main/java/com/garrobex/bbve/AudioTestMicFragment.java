/*
 * Runs a single-microphone record-and-playback test: a tap records five seconds of HE-AAC audio
 * into an MPEG-4 file in the cache directory through MediaRecorder, then a MediaPlayer loops that
 * file until the next tap. The input source comes from the fragment's mode argument, which
 * onCreateView reads and onViewCreated maps, so startRecording depends on both having run.
 * mrecording and mplaying decide what onClick does. myCDT's onFinish moves the test from recording
 * to playback and enables the pass button only if playback started, and onPause restores the saved
 * volume and stops both recorder and player.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.IOException;

public class AudioTestMicFragment extends Fragment implements View.OnClickListener
{
    private String mFileName;
    private MediaRecorder mprecorder;
    private MediaPlayer mpaudio;
    private Boolean mrecording = false;
    private Boolean mplaying = false;
    /**
     * Mode argument: 1 selects the camcorder source, 2 or 3 the plain microphone; any other value
     * leaves mediasource at 0.
     */
    private int Mode;
    private int mediasource;
    private AudioManager mam;
    private int musermediasetting;
    private final CommonHelperClass chc = new CommonHelperClass();
    /**
     * Counts the five-second recording and updates the countdown label once a second.
     */
    private final android.os.CountDownTimer myCDT = new android.os.CountDownTimer(5000, 1000)
    {
        @Override
        public void onTick(long millisUntilFinished)
        {
            chc.UpdateTextView(getView(), R.id.tv_recordtimerlbl, getString(R.string.tvs_secondsremaining, millisUntilFinished / 1000), true);
        }

        @Override
        public void onFinish()
        {
            // The recording is finalized before the player opens the same file.
            stopRecording();
            chc.UpdateTextView(getView(), R.id.tv_recordtimerlbl, getString(R.string.tvs_RecordComplete_loudspkrplay), true);
            startPlaying();
            chc.UpdateButtontxt(getView(), R.id.btn_record, getString(R.string.btns_StopAudiotone), true);
            // Pass only when the recording plays back.
            if (mplaying) chc.enableFragmentPassbutton(getActivity());
            chc.EnableButton (getView(), R.id.btn_record);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Defaults to 0 when the key is absent, which matches no case in onViewCreated's switch.
        Mode = getArguments().getInt(getString(R.string.intent_mode), 0);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_audio_test_mics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Button recordbutton = (Button) view.findViewById(R.id.btn_record);
        recordbutton.setOnClickListener(this);
        recordbutton.setVisibility(View.VISIBLE);

        File audiocache = this.getActivity().getCacheDir();
        // The resource is a format string that receives the cache path.
        mFileName = getString(R.string.fns_headsetrecording, audiocache.getPath());
        mam = (AudioManager)this.getActivity().getSystemService(Context.AUDIO_SERVICE);
        musermediasetting = mam.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (mam.isWiredHeadsetOn()) // should never be true if we filtered properly, but check anyway
            chc.showToast(this.getActivity(), getString(R.string.tvs_HeadsetRemoveDetectPrompt), true);
        if  (savedInstanceState == null)
        {
            chc.UpdateTextView(getView(), R.id.tv_recordtimerlbl, getString(R.string.tvs_Mictestinstruction), true);
        }

        switch(Mode)
        {
            case 1: //microphone
                mediasource = MediaRecorder.AudioSource.CAMCORDER;
                break;
            case 2: //headset microphone
            case 3:
                mediasource = MediaRecorder.AudioSource.MIC;
                break;
        }
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Sets full media volume; onPause puts back the level saved in onViewCreated.
        mam.setStreamVolume(AudioManager.STREAM_MUSIC, mam.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        chc.showToast(this.getActivity(), getString(R.string.toast_volumeincrease), false);
    }
    @Override
    public void onPause()
    {
        mam.setStreamVolume(AudioManager.STREAM_MUSIC, musermediasetting, 0);
        // stopRecording and stopPlaying each skip their object when it is already null, so this
        // teardown works in any state.
        stopRecording();
        stopPlaying();
        chc.UpdateButtontxt(getView(), R.id.btn_record, getString(R.string.btns_RecordAudio), true);
        chc.UpdateTextView(getView(), R.id.tv_recordtimerlbl, getString(R.string.tvs_Mictestinstruction), true);
        chc.EnableButton(getView(), R.id.btn_record);
        myCDT.cancel();
        super.onPause();
    }
    private boolean CheckHeadset()
    {
        boolean headset = mam.isWiredHeadsetOn();
        if (headset)
            chc.showToast(this.getActivity(), getString(R.string.tvs_HeadsetRemoveDetectPrompt), true);
        return (headset);
    }
    public void onClick(View v)
    {
        if (!CheckHeadset())
        {
            chc.testinprogress(getActivity());
            // Starts recording only when idle; a tap during playback stops it, and during
            // recording the button is disabled.
            if (!mrecording & !mplaying)
            {
                mrecording = true;
                chc.DisableButton(v, R.id.btn_record);
                chc.UpdateButtontxt(v, R.id.btn_record, getString(R.string.btns_Micrecordinprogress), true);
                startRecording();
                myCDT.start();
            }
            else
            {
                if (mplaying)
                {
                    stopPlaying();
                    chc.UpdateButtontxt(getView(), R.id.btn_record, getString(R.string.btns_RecordAudio), true);
                    chc.UpdateTextView(getView(), R.id.tv_recordtimerlbl, getString(R.string.tvs_Mictestinstruction), true);
                }
            }
        }
    }

    private void startRecording() {
        mprecorder = new MediaRecorder();
        // MediaRecorder needs the source and then the output format before the encoder and output
        // file are set.
        mprecorder.setAudioSource(mediasource);
        mprecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Encodes at 16 kbps HE-AAC with a 44.1 kHz sample rate.
        mprecorder.setAudioEncodingBitRate(16000);
        mprecorder.setAudioSamplingRate(44100);
        mprecorder.setOutputFile(mFileName);
        mprecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);

        try {
            mprecorder.prepare();
            mprecorder.start();
        } catch (IOException e) {
            Log.w("Hardware Diag App", e.getMessage());
            // Nothing is recorded: no recorder is left for stopRecording to stop.
            mprecorder.release();
            mprecorder = null;
        }
    }

    private void stopRecording() {
        mrecording = false;
        if (null != mprecorder) {
            mprecorder.stop();
            mprecorder.release();
            mprecorder = null;
        }
    }

    private void startPlaying()
    {
        mplaying = true;
        mpaudio = new MediaPlayer();
        try
        {
            mpaudio.setDataSource(mFileName);
            // Looping repeats the clip until stopPlaying runs from a tap or from onPause.
            mpaudio.setLooping(true);
            mpaudio.setVolume(100,100);
            mpaudio.prepare();
            mpaudio.start();
        }
        catch (IOException e)
        {
            Log.w("Hardware Diag App", e.getMessage());
            // Nothing plays: release the player and clear the playing state.
            mpaudio.release();
            mpaudio = null;
            mplaying = false;
        }
    }

    private void stopPlaying()
    {
        mplaying = false;
        if(null != mpaudio)
        {
            // Pauses, waits 100 ms, then stops and releases; mpaudio is set to null so a repeat
            // call does nothing.
            mpaudio.pause();
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            mpaudio.stop();
            mpaudio.release();
            mpaudio = null;
        }
    }
}
