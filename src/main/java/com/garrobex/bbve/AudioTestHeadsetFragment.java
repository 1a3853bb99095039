/*
 * Runs one of five headset tests chosen by the mode argument: insertion detection, stereo waveform
 * playback, mic recording with looped playback, media-button press, or removal detection. A
 * MusicIntentReceiver is registered in onResume and removed in onPause. On each
 * ACTION_HEADSET_PLUG broadcast it updates HeadsetConnected, passes the detection modes, and calls
 * SetupHeadsetrequiredRoutines to redraw the button and instructions. Clicks start a test only
 * when a headset is required, connected and loud enough. Mode 1 plays the waveform through an
 * AudioTrack after a 500 ms timer. Mode 2 records for 5 s under a countdown timer, then loops the
 * file through a MediaPlayer. Mode 3 passes through myKeydown, which the host activity calls.
 */
package com.garrobex.bbve;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint({ "InlinedApi", "NewApi" })
public class AudioTestHeadsetFragment extends Fragment implements
		OnClickListener {
	// Read once in onCreateView, with 0 when the argument is missing; values outside 0–4 reach
	// only default branches, so nothing happens for them.
	private int Mode;// Mode: 0-Detection 1-Stereo playback ; 2-HeadsetMic
						// record + playback 3-HeadsetButtonPress 4-Removal
	private Boolean Headsetrequired = false;
	private final CommonHelperClass chc = new CommonHelperClass();
	// Null until onViewCreated reads the wired state for modes 1–3 or a plug broadcast arrives;
	// SetupHeadsetrequiredRoutines branches on it.
	private Boolean HeadsetConnected;
	// True from startPlaying until stopPlaying or a failed prepare; in mode 2 it turns the next
	// click into a stop, and myCDT reads it to decide the pass.
	private Boolean mplaying = false;
	private MusicIntentReceiver myReceiver;
	private AudioManager mam;
	//
	// MediaPlayer used in Record mode
	//
	private String mFileName;
	// Both are created per use and set to null after release, so null means nothing is playing or
	// recording.
	private MediaPlayer mpaudio;
	private MediaRecorder mprecorder;
	//
	// AudioTrack used in Playback mode
	//
	private AudioTrack mAudiotrack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Get mode from passed arguments!
		final Bundle arg = getArguments();
		Mode = arg.getInt(this.getString(R.string.intent_mode), 0);
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_audio_test_headset,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final Button Masterbutton = (Button) view
				.findViewById(R.id.btn_Headset);
		Masterbutton.setOnClickListener(this);
		mam = (AudioManager) getActivity().getSystemService(
				getActivity().AUDIO_SERVICE);
		// Detect if headset has been requested
		switch (Mode) {
		case 0:// Headset Detect Mode
			SetupHeadsetDetect(true);
			break;
		case 1:
		case 2:
		case 3:
			requireHeadset();
			// Snapshot of the current wired state so the button and instructions are right before
			// any plug broadcast arrives.
			HeadsetConnected = mam.isWiredHeadsetOn();
			SetupHeadsetrequiredRoutines();
			break;
		case 4:
			// Headset removal detection
			SetupHeadsetDetect(false);
			break;
		default:
			break;
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		// Are we expecting to be in headset or not..?
		if (Mode != 0) {
			requireHeadset();
		}
		// Register the Intent Receiver for Headset Detection
		myReceiver = new MusicIntentReceiver();
		final IntentFilter filter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so onReceive also runs with the current plug
		// state soon after registering, refreshing the UI on every resume.
		getActivity().registerReceiver(myReceiver, filter);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Deregister Intent Receiver
		getActivity().unregisterReceiver(myReceiver);
		// Pause any playing music!
		stopPlaying();
		// Release releases the recording hardware!
		stopRecording();
		// Cancel the countdown timers
		myCDT.cancel();
		// Both timers are cancelled so no onFinish runs after the players are released and the
		// receiver removed.
		myDelayTimer.cancel();
		if (!(myReceiver == null)) {
			myReceiver = null;
		}
		super.onPause();
	}

	// Fails when the music stream index is 2 or less (2 fails, 3 passes) and shows a toast; setup
	// calls ignore the result and only warn, while onClick uses it to block the test.
	private Boolean ValidateHeadsetVolume() {
		// Check that the headset volume is sufficient!
		// If not, advise user!
		if (mam.getStreamVolume(AudioManager.STREAM_MUSIC) <= 2) {
			chc.showToast(getActivity(),
					getString(R.string.toast_volumetoolow), true);
			return false;
		} else {
			return true;
		}
	}

	// Rebuilds the button and instructions for the current mode and connection, at view creation
	// and after every plug broadcast. When connected, mode 1 also builds a new AudioTrack and mode
	// 2 sets the recording path. When disconnected, modes 1 and 2 pass false as the button's last
	// argument where the connected branch passes true, and modes 1–3 show the headset-required
	// text.
	private void SetupHeadsetrequiredRoutines() {
		if (HeadsetConnected) {
			switch (Mode) {
			case 0:// Detection
				break;
			case 1:// Stereo Sound playback
				SetupAudioTrack();
				chc.UpdateButtontxt(getView(), R.id.btn_Headset,
						getString(R.string.btns_Play_stereo), true);
				chc.UpdateTextView(
						getView(),
						R.id.tv_HeadsetInstructions,
						Html.fromHtml(getString(R.string.tvs_html_btn_HeadsetStereoPrompt1,
								getString(R.string.btns_Play_stereo))), true);
				ValidateHeadsetVolume();
				break;
			case 2:// Headset mic record/playback
				// The recording file lives in the app cache directory, whose path is formatted
				// into the fns_headsetrecording string.
				final File audioFile = getActivity().getCacheDir();
				mFileName = getString(R.string.fns_headsetrecording,
						audioFile.getPath());
				chc.UpdateButtontxt(getView(), R.id.btn_Headset,
						getString(R.string.btns_RecordAudio), true);
				chc.UpdateTextView(
						getView(),
						R.id.tv_HeadsetInstructions,
						Html.fromHtml(getString(R.string.tvs_html_btn_HeadsetRecord,
								getString(R.string.btns_RecordAudio))), true);
				ValidateHeadsetVolume();
				break;
			case 3:// Headset button press
				chc.UpdateTextView(getView(), R.id.tv_HeadsetInstructions,
						getString(R.string.tvs_HeadsetMediaButton), true);
				break;
			default:
				break;
			}
		} else {
			//
			// Headset required for the following.
			//
			switch (Mode) {
			case 0:// Detection
				break;
			case 1:// Stereo Sound playback
				chc.UpdateButtontxt(getView(), R.id.btn_Headset,
						getString(R.string.btns_Play_stereo), false);
				chc.UpdateTextView(getView(), R.id.tv_HeadsetInstructions,
						getString(R.string.tvs_headsetrequired), true);
				break;
			case 2:// Headset mic record/playback
				chc.UpdateButtontxt(getView(), R.id.btn_Headset,
						getString(R.string.tvs_headsetrequired), false);
				chc.UpdateTextView(getView(), R.id.tv_HeadsetInstructions,
						getString(R.string.tvs_headsetrequired), true);
				break;
			case 3:// Headset button press
				chc.UpdateTextView(getView(), R.id.tv_HeadsetInstructions,
						getString(R.string.tvs_headsetrequired), true);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Runs a test only when a headset is both required and connected, and then only if the
		// volume check passes.
		if (Headsetrequired & HeadsetConnected) {
			if (this.ValidateHeadsetVolume()) {
				chc.testinprogress(getActivity());
				switch (Mode) {
				case 0:
					break;
				case 1:// Stereo Playback
					chc.UpdateButtontxt(v, R.id.btn_Headset,
							getString(R.string.btns_Play_Audio),true);
					// The button stays disabled until myDelayTimer.onFinish re-enables it after
					// playback.
					chc.DisableButton(v, R.id.btn_Headset);

					chc.UpdateTextView(
							getView(),
							R.id.tv_HeadsetInstructions,
							Html.fromHtml(getString(R.string.tvs_html_HeadsetStereoPrompt2)), true);
					// Playback starts 500 ms later in myDelayTimer.onFinish, after this text has
					// been shown.
					myDelayTimer.start();
					break;
				case 2:// Record+Playback
					// A click during looping playback stops it and restores the record label
					// instead of recording again.
					if (mplaying) {
						stopPlaying();
						chc.UpdateButtontxt(v, R.id.btn_Headset,
								getString(R.string.btns_RecordAudio), true);

					} else {
						// Start recording audio!
						chc.DisableButton(v, R.id.btn_Headset);
						chc.UpdateButtontxt(v, R.id.btn_Headset,
								getString(R.string.btns_Micrecordinprogress), true);
						// Recording and the 5 s countdown start together; myCDT.onFinish stops the
						// recorder and plays the file back.
						startRecording();
						myCDT.start();
					}
					break;
				case 3:

					break;
				default:
					break;
				}
			}

		}
	}

	private void requireHeadset() {
		Headsetrequired = true;
	}

	// Shows the insert prompt when connect is true and the removal prompt otherwise; the pass
	// itself comes from MusicIntentReceiver.
	private void SetupHeadsetDetect(Boolean connect) {
		myReceiver = new MusicIntentReceiver();

		if (connect) {
			chc.UpdateTextView(getView(), R.id.tv_HeadsetInstructions,
					getString(R.string.tvs_HeadsetDetectPrompt), true);
		} else {
			chc.UpdateTextView(getView(), R.id.tv_HeadsetInstructions,
					getString(R.string.tvs_HeadsetRemoveDetectPrompt), true);
		}
	}

	private void SetupAudioTrack() {
		int minSize;
		try {
			minSize = AudioTrack.getMinBufferSize(44100,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			// 44100 Hz, stereo, 16-bit stream with the platform's minimum buffer. If this throws,
			// mAudiotrack keeps its old value, which playWaveSound relies on; else the old one is
			// released.
			AudioTrack oldtrack = mAudiotrack;
			mAudiotrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, minSize,
					AudioTrack.MODE_STREAM);
			if (oldtrack != null) oldtrack.release();
		} catch (Exception e) {
			Log.w("Hardware Diag App", e.getMessage());
		}
	}

	// Streams the raw resource to the track in 512-byte chunks. In stream mode, write waits until
	// each chunk is queued, so the method returns only once the whole resource is queued. It then
	// restores the play label and enables the pass button.
	private void playWaveSound() {
		// Play the waveform file to headset!
		mAudiotrack.play();
		int i = 0;
		Boolean pb = true;
		Boolean isfirstbuffer = true;
		byte[] buffer = new byte[512];
		InputStream in = getResources().openRawResource(R.raw.left_right);

		try {
			// read returns the byte count or -1 at the end, and only the first i bytes are
			// written, so a short last chunk adds no stale bytes from the previous read.
			while ((i = in.read(buffer)) != -1 & pb) {
				// The first buffer read is not written to the track
				if (!isfirstbuffer) {
					mAudiotrack.write(buffer, 0, i);
				}
				isfirstbuffer = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}


		chc.UpdateButtontxt(getView(), R.id.btn_Headset,
				getString(R.string.btns_Play_stereo), true);
		chc.enableFragmentPassbutton(getActivity());
	}

	// Records from the default source to mFileName as MPEG-4 with HE-AAC at 44100 Hz and 16000
	// bit/s; MediaRecorder needs the output format set before the encoder and all settings made
	// before prepare.
	private void startRecording() {
		if (Mode == 2) {
			((BaseTestActivity) getActivity())
					.changebackground(R.drawable.headset_record);
		}
		mprecorder = new MediaRecorder();
		mprecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mprecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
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

	// Does nothing when no recorder exists; otherwise it stops and releases it and cancels myCDT,
	// so an unplug or pause also ends the countdown.
	private void stopRecording() {
		if (mprecorder != null) {
			mprecorder.stop();
			mprecorder.release();
			mprecorder = null;
			myCDT.cancel();
		}
	}

	// Plays mFileName on loop until stopPlaying; mplaying is set before prepare so a failure can
	// clear it, which myCDT.onFinish checks before enabling the pass.
	private void startPlaying() {
		mplaying = true;
		if (Mode == 2) {
			((BaseTestActivity) getActivity())
					.changebackground(R.drawable.headset_play);
		}
		mpaudio = new MediaPlayer();

		try {
			mpaudio.setDataSource(mFileName);
			mpaudio.setLooping(true);
			mpaudio.setVolume(100, 100);
			mpaudio.prepare();
			mpaudio.start();
		} catch (IOException e) {
			Log.w("Hardware Diag App", e.getMessage());
			// Nothing plays: release the player and clear the playing state.
			mpaudio.release();
			mpaudio = null;
			mplaying = false;
		}
	}

	// Clears mplaying first, then pauses, waits 100 ms, stops and releases; with no player only
	// the flag changes.
	private void stopPlaying() {
		mplaying = false;
		if (mpaudio != null) {
			mpaudio.pause();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mpaudio.stop();
			mpaudio.release();
			mpaudio = null;
		}
	}

	// Check for Media button Press
	public void myKeydown(String KeyDescription) {
		// Reacts only in mode 3 and only to key descriptions containing KeyMapping.MEDIAKEY; other
		// keys and modes are ignored.
		if (Mode == 3 && KeyDescription.contains(KeyMapping.MEDIAKEY)) {
			chc.UpdateTextView(getView(), R.id.tv_HeadsetInstructions,
					getString(R.string.tvs_HeadsetMediaButtonSuccess), true);
			((BaseTestActivity) getActivity())
					.changebackground(R.drawable.headset_media_pass);
			chc.enableFragmentPassbutton(getActivity());
		}
	}

	// One-shot 500 ms timer started by a mode 1 click; onFinish plays the waveform, then
	// re-enables the button that onClick disabled.
	private final CountDownTimer myDelayTimer = new CountDownTimer(500, 500) {
		// do something after 500ms
		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {

			playWaveSound();
			chc.UpdateButtontxt(getView(), R.id.btn_Headset,
					getString(R.string.btns_Play_stereo), true);
			chc.enableFragmentPassbutton(getActivity());
			myDelayTimer.cancel();
			chc.EnableButton(getView(), R.id.btn_Headset);

		}

	};
	// 5 s recording countdown ticking each second; a tick with 3998 ms left shows 3 because the
	// division truncates.
	private final CountDownTimer myCDT = new CountDownTimer(5000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			chc.UpdateTextView(getView(), R.id.tv_HeadsetInstructions,
					getString(R.string.tvs_secondsremaining, millisUntilFinished / 1000), true);
		}

		@Override
		public void onFinish() {
			stopRecording();
			chc.UpdateTextView(getView(), R.id.tv_HeadsetInstructions,
					getString(R.string.tvs_recordingcomplete_hspb), true);

			// Playback recording!
			startPlaying();
			chc.UpdateButtontxt(getView(), R.id.btn_Headset,
					getString(R.string.btns_StopAudiotone), true);
			chc.EnableButton(getView(), R.id.btn_Headset);
			// Pass only when the recording plays back.
			if (mplaying) chc.enableFragmentPassbutton(getActivity());
		}
	};

	// The state extra is 0 for unplugged and 1 for plugged; a missing extra gives -1 and is
	// ignored. Unplugging stops mode 1 and 2 media and passes mode 4, plugging in passes mode 0,
	// and both then refresh the UI.
	private class MusicIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			int state;
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				state = intent.getIntExtra("state", -1);
				switch (state) {
				case 0:
					switch (Mode) {
					case 0:

						break;
					case 1:
					case 2:
						// Playback and recording need the headset, so both end when it is
						// unplugged.
						stopPlaying();
						stopRecording();
					case 3:
					default:
						break;
					}
					HeadsetConnected = false;
					chc.UpdateTextView(getView(), R.id.tv_headset_status,
							getString(R.string.tvs_Headsetstatus, getString(R.string.tvs_disconnected)), true);
					if (Mode == 4) {
						chc.UpdateTextView(
								getView(),
								R.id.tv_HeadsetInstructions,
								Html.fromHtml(getString(R.string.tvs_html_HeadsetRemoved)),
								true);
						chc.enableFragmentPassbutton(getActivity());
					}
					SetupHeadsetrequiredRoutines();
					break;
				case 1:

					HeadsetConnected = true;
					chc.UpdateTextView(getView(), R.id.tv_headset_status,
							getString(R.string.tvs_Headsetstatus, getString(R.string.tvs_connected)), true);
					if (Mode == 0) {
						chc.UpdateTextView(
								getView(),
								R.id.tv_HeadsetInstructions,
								Html.fromHtml(getString(R.string.tvs_html_HeadsetInserted)),
								true);
						chc.enableFragmentPassbutton(getActivity());
					}
					SetupHeadsetrequiredRoutines();
					break;
				default:
					break;
				}
			}
		}
	}
}
