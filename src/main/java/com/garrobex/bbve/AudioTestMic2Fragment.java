/*
 * Runs a timed dual-microphone test: a tap starts a five-second 48 kHz stereo 16-bit capture, and
 * a background thread keeps one byte pair of each frame and writes it to a raw cache file. After a
 * one-second pause, an AudioTrack plays that file in a loop until the button is tapped again. Two
 * CountDownTimers chain these phases on the main thread. The writer thread polls isRecording and
 * the playback AsyncTask polls isPlaying to know when to stop. stopRecording runs before the pause
 * so the writer thread has closed the file before playback reads it, and onPause cancels both
 * timers, stops recording and clears isPlaying.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records from both microphones into a raw file in the cache directory
 * Displays the remaining recording time during recording
 * Plays the recorded audio back through the loudspeaker
 * Mic 1 is recorded in bytes 0-1 and 4-5 in 48kHz recording (number 0 byte index)
 * Mic 2 is recorded in bytes 2-3 and 6-7 in 48kHz recording (number 0 byte index)
 */

public class AudioTestMic2Fragment extends Fragment implements View.OnClickListener
{
    /**
     * Recording length in milliseconds; myCDT counts it down and ticks once a second.
     */
    private static final int RECORD_DURATION = 5000; //how long to record
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
    private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_STEREO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_SAMPLERATE = 48000;
    private static final int RECORDER_SOURCE = MediaRecorder.AudioSource.CAMCORDER;    // for dual mic recording
    /**
     * Converts a short index to a byte index (two bytes per short) in the frame loop, and is also
     * the step, in shorts, from one stereo frame to the next.
     */
    private static final int mMultiplier = 2;
    private AudioManager mam;
    private AudioTrack mAudiotrack;
    /**
     * Media stream volume saved in onViewCreated and put back in onPause, after onResume has
     * raised it.
     */
    private int musermediasetting;
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    private String mFileName;
    /**
     * Written on the main thread by startRecording and stopRecording and polled by the writer
     * thread; volatile makes the cleared value visible to the writer's loop.
     */
    private volatile boolean isRecording = false;
    /**
     * True from the end of recording, through the one-second wait, until playback stops;
     * playWaveSound's loop polls it.
     */
    private boolean isPlaying = false;
    private final CommonHelperClass chc = new CommonHelperClass();

    /**
     * Set in setupforrecord: true keeps bytes 0-1 of each 4-byte frame and zeroes bytes 2-3, false
     * does the reverse.
     */
    private Boolean mUseFirstBytePair = false; //corresponds to mic 1 (top microphone)
    private final CountDownTimer myCDT = new CountDownTimer(RECORD_DURATION, 1000)
    {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds, so 3990 ms left reads as 3.
            chc.UpdateTextView(getView(), R.id.tv_recordtimerlbl, getString(R.string.tvs_secondsremaining, millisUntilFinished / 1000), true);
        }

        @Override
        public void onFinish() {
            chc.UpdateTextView(getView(), R.id.tv_recordtimerlbl, getString(R.string.tvs_RecordComplete_loudspkrplay), true);
            chc.UpdateButtontxt(getView(), R.id.btn_record, getString(R.string.btns_StopAudiotone), true);
            chc.EnableButton(getView(), R.id.btn_record);
            // A tap during the delay before playback stops it instead of starting a new recording.
            isPlaying = true;
            stopRecording();
            //need to delay a bit before playing the sound to allow filestream to close
            myCDT.cancel();
            enableFragmentPassbutton();
            // Playback starts only when this one-second timer finishes, so a tap or onPause can
            // cancel it before anything plays.
            myCleanupTimer.start();
        }
    };
    private final CountDownTimer myCleanupTimer = new CountDownTimer(1000, 500) {
        @Override
        public void onTick(long l) {}

        @Override
        public void onFinish() {
            // Runs on the main thread; the AsyncTask it starts does the blocking writes.
            startPlaying();
        }
    };
    // shorts read from the recorder per iteration
    private final int BufferElements2Rec = 1024;
    // 2 bytes per short
    private final int BytesPerElement = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_audio_test_mics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Button recordbutton = (Button) view.findViewById(R.id.btn_record);
        recordbutton.setOnClickListener(this);
        mam = (AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE);
        //Switch from loudspeaker to headset/earpiece
        mam.setSpeakerphoneOn(false);
        // Read before onResume raises the volume, so onPause can restore the user's own level.
        musermediasetting = mam.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (mam.isWiredHeadsetOn())
            chc.showToast(this.getActivity(), getString(R.string.tvs_HeadsetRemoveDetectPrompt), true);
        // In portrait the test cannot start: the record button is hidden and the user is asked to
        // rotate.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            chc.UpdateTextView(getView(), R.id.tv_micorientation, getString(R.string.tvs_Rotatetolandscape), true);
            chc.HideButton(getView(), R.id.btn_record);
        } else {
            // Only a fresh landscape start sets the background and arms the record button.
            if (savedInstanceState == null) {
                setupfortest();
                setupforrecord();
            } else {
                //for screen rotation we don't change instructions
                //rotating forces refresh of fragment. Hide button
                chc.HideButton(getView(), R.id.btn_record);
            }
        }
        super.onViewCreated(view, savedInstanceState);
    }

    private void setupforrecord()
    {
        chc.EnableButton(getView(), R.id.btn_record);
        chc.UpdateButtontxt(getView(), R.id.btn_record, getString(R.string.btns_RecordAudio), true);
        chc.UpdateTextView(getView(), R.id.tv_recordtimerlbl, getString(R.string.tvs_Mictestinstruction), true);
        //select which byte pair of each sample frame is kept, depending on the OS version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6.0 (M) onward the second byte pair of each frame is kept; on older
            // versions the first pair is kept.
            mUseFirstBytePair = false;
        } else {
            mUseFirstBytePair = true;
        }

    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Multiplies before dividing so integer math keeps precision: a maximum of 15 gives 15*4/5
        // = 12.
        mam.setStreamVolume(AudioManager.STREAM_MUSIC, mam.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 4/5, 0);
        if ( getActivity().getResources().getConfiguration().orientation  == Configuration.ORIENTATION_LANDSCAPE)
        {
            chc.UpdateButtontxt(getView(), R.id.btn_record, getString(R.string.btns_RecordAudio), true);
            chc.showToast(this.getActivity(), getString(R.string.toast_volumeincrease), false);
        }
    }

    @Override
    public void onPause()
    {
        mam.setStreamVolume(AudioManager.STREAM_MUSIC, musermediasetting, 0);
        myCDT.cancel();
        myCleanupTimer.cancel();
        // Does nothing when no recorder exists; otherwise it waits for the writer thread to finish
        // and close the file.
        stopRecording();
        // Ends playWaveSound's loop at its next check, after which the AsyncTask releases the
        // AudioTrack.
        isPlaying = false;
        super.onPause();
    }

    private void setupfortest()
    {
        if(TestSuites.IsDtek50())
            ((BaseTestActivityLand)getActivity()).changebackground(R.drawable.primarymic_dtek50);
        else
            ((BaseTestActivityLand)getActivity()).changebackground(R.drawable.primarymic);
    }

    private boolean CheckHeadset()
    {
        //returns true if headset is attached else false
        boolean headset = mam.isWiredHeadsetOn();
        if (headset)
            chc.showToast(this.getActivity(), getString(R.string.tvs_HeadsetRemoveDetectPrompt), true);
        return (headset);
    }

    @Override
    public void onClick(View v)
    {
        // With a wired headset attached, the tap only shows the toast.
        if (!CheckHeadset())
        {
            // isPlaying is already true during the one-second wait, so this tap either stops
            // looping playback or cancels the pending start, then arms the button for a new
            // recording.
            if(isPlaying)
            {
                isPlaying = false;
                myCleanupTimer.cancel();
                setupforrecord();
            }
            else
            {
                // The button stays disabled for the whole recording, and myCDT's onFinish enables
                // it again.
                testinprogress();
                chc.UpdateButtontxt(v, R.id.btn_record, getString(R.string.btns_Micrecordinprogress), true);
                chc.DisableButton(v, R.id.btn_record);
                // Capture starts before the timer, so the five seconds count from the start of
                // recording.
                startRecording();
                myCDT.start();
            }
        }
    }


    private void SetupAudioTrack()
    {
        try
        {
            // Sizes the track's buffer to the minimum for 48 kHz stereo 16-bit output; if
            // construction throws, only a warning is logged.
            int minsize = AudioTrack.getMinBufferSize(RECORDER_SAMPLERATE, PLAYER_CHANNELS, RECORDER_AUDIO_ENCODING);
            mAudiotrack = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, PLAYER_CHANNELS, RECORDER_AUDIO_ENCODING, minsize, AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            Log.w("Hardware Diag App", e.getMessage());
        }
    }
    /**
     * Runs on the AsyncTask thread and streams the raw file into the AudioTrack in 1024-byte
     * chunks, reopening it at end of file so playback loops until isPlaying turns false; it then
     * releases the track and clears the flag.
     */
    private void playWaveSound()
    {
        InputStream in = null;
        byte[] audioData = new byte[BufferElements2Rec];
        mAudiotrack.play();
        try
        {
            // Starts at 0 so the first pass reads the stream just opened; the file is reopened
            // only after a read has returned -1.
            int bytesread = 0;
            in = new FileInputStream(mFileName);
            try
            {
                do {
                    if (isPlaying) // could goto false in function on error
                    {
                        if (bytesread == -1) {
                            // wrap back to first sound
                            in.close();
                            in = new FileInputStream(mFileName);
                        }
                        // The non-short-circuit & performs one more read even after isPlaying
                        // turns false, but that chunk is not written.
                        while (((bytesread = in.read(audioData)) != -1) & isPlaying) {
                            mAudiotrack.write(audioData, 0, bytesread);
                        }
                    }

                } while (isPlaying);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after normal end and after an open or read error alike.
        mAudiotrack.release();
        isPlaying=false;
    }
    private void startPlaying()
    {
        SetupAudioTrack();
        // The track is built on the main thread before the background task starts writing to it.
        new PlayAsyncSound().execute();
    }

    private class PlayAsyncSound extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            isPlaying = true;
            playWaveSound();
            return null;
        }
    }

    private void testinprogress()
    {
        ((BaseTestActivityLand)getActivity()).testinprogress();
    }
    private void enableFragmentPassbutton()
    {
        ((BaseTestActivityLand)getActivity()).enableFragmentPassbutton();
    }
    private void startRecording()
    {
        // The record buffer is 1024 shorts × 2 bytes = 2048 bytes, the same amount each writer
        // read asks for.
        recorder = new AudioRecord(RECORDER_SOURCE,RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING, BufferElements2Rec * BytesPerElement);

        recorder.startRecording();

        isRecording = true;
        // The writer thread owns the output file and runs until stopRecording clears isRecording.
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeAudioDataToFile();
            }
        },getString(R.string.audiorecorderthread));

        recordingThread.start();
    }

    //converting short to byte
    private byte[] short2byte(short[] sData)
    {
        // Packs each short little-endian, low byte first, so 0x1234 becomes 0x34 then 0x12; 1024
        // shorts give 2048 bytes, and each source entry is zeroed once copied.
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++)
        {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            // The byte cast keeps the low 8 bits of the shifted value, which are the short's high
            // byte.
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;

    }

    /**
     * Runs on the recording thread: each pass reads up to 1024 shorts, keeps one byte pair of each
     * stereo frame, and appends the result to the cache file. It repeats until isRecording is
     * cleared, then closes the file.
     */
    private void writeAudioDataToFile()
    {
        // The cache directory path and the resource string are joined with no separator added
        // here; playWaveSound later opens the same mFileName.
        mFileName=this.getActivity().getCacheDir() + getString(R.string.fns_voicerecording);
        short sData[] =  new short[BufferElements2Rec];
        FileOutputStream os = null;
        byte[] bData;
        try
        {
            // If opening fails, os stays null: reads go on but nothing is written.
            os = new FileOutputStream(mFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        int readSize=0;
        while (isRecording)
        {
            // reading data from buffer in short form and storing it in 16 bit
            //storing in a byte array becase audiotrack write requires byte array
            readSize = recorder.read(sData, 0, BufferElements2Rec);

            try
            {
                //converting the unsigned short data to signed byte
                bData = short2byte(sData);
                // A fresh array is zero-filled, so the dropped byte pair of each frame is written
                // as silence.
                byte[] bsoundData = new byte[bData.length];
                int i = 0;
                // Each pass handles one 4-byte stereo frame and advances i by two shorts; with
                // readSize 1024, i runs 0, 2, …, 1022, which is 512 frames covering bytes 0 to
                // 2047.
                while (i < readSize)
                {
                    //extract the first pair of bytes //mic 1
                    bsoundData[i*mMultiplier] = mUseFirstBytePair ? bData[i*mMultiplier] : 0;
                    bsoundData[i*mMultiplier + 1] = mUseFirstBytePair ? bData[i*mMultiplier + 1] : 0;
                    //extract the second pair of bytes //mic 2
                    bsoundData[i*mMultiplier + 2] = mUseFirstBytePair ? 0 : bData[i*mMultiplier + 2];
                    bsoundData[i*mMultiplier + 3] = mUseFirstBytePair ? 0 : bData[i*mMultiplier + 3];
                    i+=(mMultiplier);
                }
                // A negative readSize skips both the loop and this write; otherwise readSize
                // shorts become readSize*2 bytes, for example 2048.
                if (null != os && readSize > 0)
                    os.write(bsoundData, 0, readSize * BytesPerElement);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopRecording()
    {
        if (null != recorder)
        {
            // Cleared first so the writer loop exits after its current read.
            isRecording = false;
            // Waits for the writer thread to leave its loop, so it never reads a released recorder.
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recorder.stop();
            recorder.release();

            // Null marks the idle state, so a later call from onPause or onFinish does nothing.
            recorder = null;
            recordingThread = null;
        }
    }
}
