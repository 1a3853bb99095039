/*
 * Robolectric tests for the audio checks. Each screen is started by id through TestHost.startTest
 * and driven by clicks, key presses and headset-plug broadcasts, while TestHost.idle advances the
 * main looper's clock. The @Before step maps each tone asset to its file name so a player's data
 * source shows which tone it holds. It also gives every source a 1000 ms length and records every
 * MediaPlayer in creation order, and the tests treat the last one as the player the fragment just
 * made. The shared helpers check a five-second recording that is then played back in a loop, and
 * check that a given tone is playing.
 */
package com.garrobex.bbve;

import static com.garrobex.bbve.TestHost.idle;
import static com.garrobex.bbve.TestHost.passEnabled;
import static com.garrobex.bbve.TestHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * The order in which the tones are expected to cycle, starting at 1000 Hz.
     */
    private static final String[] TONES = {"1000hz.wav", "1500hz.wav", "2500hz.wav", "3500hz.wav", "5000hz.wav"};
    /**
     * Every MediaPlayer created during a test, in creation order, so the last entry is the newest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final AudioManager audio = (AudioManager) TestHost.app().getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void mediaHost() throws IOException {
        Map<Long, String> toneAt = new HashMap<>();
        for (String tone : TONES) {
            try (AssetFileDescriptor fd = TestHost.app().getAssets().openFd(tone)) {
                // The map is keyed by start offset because the player receives the asset's file
                // descriptor, and the offset inside the package is what tells the assets apart.
                toneAt.put(fd.getStartOffset(), tone);
            }
        }
        // Names each tone asset by its place in the package, so the player's source shows which tone plays.
        DataSource.setFileDescriptorTransform((fd, offset) -> toneAt.getOrDefault(offset, "fd@" + offset));
        // Every source reports a duration of 1000 ms and no preparation delay, so prepare
        // completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // A device's player starts on the music stream; the shadow's starts at 0, the voice-call stream.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            players.add(player);
        });
        // Each test starts with the music stream at 7. The headset tests take this level as loud
        // enough, while 2 is refused.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    }

    @Test
    public void loudspeakerAndReceiverPlayTheTonesOnTheirStreamThenRestoreTheVolume() {
        // Each row gives a test id, its stream, and the volume expected while playing. The stream
        // starts at 1, reads 7 or 2 during playback and reads 1 again after pause, which shows
        // that the screen restores the tester's level.
        int[][] cases = {{111, AudioManager.STREAM_MUSIC, 7}, {112, AudioManager.STREAM_VOICE_CALL, 2}};
        for (int[] c : cases) {
            audio.setStreamVolume(c[1], 1, 0);
            ActivityController<BaseTestActivity> test = TestHost.startTest(c[0]);
            BaseTestActivity a = test.get();
            click(a, R.id.btn_LS_Audio);
            // The tone player the click has just created.
            MediaPlayer player = players.get(players.size() - 1);
            assertPlaying(player, "1000hz.wav");
            assertEquals(c[2], audio.getStreamVolume(c[1]));
            assertEquals(a.getString(R.string.btns_PauseAudiotone), text(a, R.id.btn_LS_Audio));
            assertTrue(passEnabled(a));
            // One second later the same player object has moved on to the second tone.
            idle(1000);
            assertPlaying(player, "1500hz.wav");
            // The create listener set every player to the music stream, so reading the voice-call
            // stream in the second case shows that the fragment set the stream itself.
            assertEquals(c[1], shadowOf(player).getTheAudioStreamType());
            test.pause();
            assertEquals(1, audio.getStreamVolume(c[1]));
        }
    }

    @Test
    public void tonesCycleInOrderPauseHoldsTheToneAndAHeadsetBlocksPlayback() {
        BaseTestActivity a = TestHost.startTest(111).get();
        click(a, R.id.btn_LS_Audio);
        MediaPlayer player = players.get(players.size() - 1);
        // After the fifth tone the cycle wraps: 5000 Hz is followed by 1000 Hz, then 1500 Hz.
        for (String tone : new String[]{"1500hz.wav", "2500hz.wav", "3500hz.wav", "5000hz.wav", "1000hz.wav", "1500hz.wav"}) {
            idle(1000);
            assertPlaying(player, tone);
        }
        click(a, R.id.btn_LS_Audio);
        // Three seconds with no tone change shows that pause holds the player stopped. The next
        // click resumes on 1500 Hz, the tone it held.
        idle(3000);
        assertFalse(player.isPlaying());
        assertEquals(a.getString(R.string.btns_PlayAudiotone), text(a, R.id.btn_LS_Audio));
        click(a, R.id.btn_LS_Audio);
        assertPlaying(player, "1500hz.wav");

        click(a, R.id.btn_LS_Audio);
        // With a headset plugged in, the next play is refused with a prompt to remove the headset.
        plug(1);
        click(a, R.id.btn_LS_Audio);
        assertFalse(player.isPlaying());
        assertEquals(a.getString(R.string.tvs_HeadsetRemoveDetectPrompt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void micsRecordFiveSecondsFromTheirSourceThenPlayBackAndTheThirdMicIsUnsupported() {
        int[][] cases = {{113, MediaRecorder.AudioSource.CAMCORDER}, {114, MediaRecorder.AudioSource.MIC}};
        for (int[] c : cases) {
            BaseTestActivity a = TestHost.startTest(c[0], Manifest.permission.RECORD_AUDIO).get();
            // Opening a mic test raises the music stream to its maximum for playback.
            assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            recordsFiveSecondsThenLoops(a, R.id.btn_record, c[1]);
            assertEquals(a.getString(R.string.tvs_RecordComplete_loudspkrplay), text(a, R.id.tv_recordtimerlbl));
        }
        // The third mic test, 115, ends at once with result code 66.
        BaseTestActivity third = TestHost.startTest(115, Manifest.permission.RECORD_AUDIO).get();
        assertEquals(66, shadowOf(third).getResultCode());
    }

    @Test
    public void headsetIsDetectedOnPlugItsButtonPassesAndRemovalPasses() {
        // Unplugged before the start, so detection begins with no headset present.
        plug(0);
        BaseTestActivity detect = TestHost.startTest(116).get();
        assertFalse(passEnabled(detect));
        plug(1);
        assertEquals(detect.getString(R.string.tvs_Headsetstatus, detect.getString(R.string.tvs_connected)),
                text(detect, R.id.tv_headset_status));
        assertTrue(passEnabled(detect));

        BaseTestActivity removal = TestHost.startTest(120).get();
        assertFalse(passEnabled(removal));
        plug(0);
        assertEquals(removal.getString(R.string.tvs_Headsetstatus, removal.getString(R.string.tvs_disconnected)),
                text(removal, R.id.tv_headset_status));
        assertTrue(passEnabled(removal));

        // Plugged in before the button test starts, so its instructions show the media-button
        // prompt.
        plug(1);
        BaseTestActivity button = TestHost.startTest(119).get();
        assertEquals(button.getString(R.string.tvs_HeadsetMediaButton), text(button, R.id.tv_HeadsetInstructions));
        // A volume key leaves pass off; only HEADSETHOOK passes.
        press(button, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(passEnabled(button));
        press(button, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(button.getString(R.string.tvs_HeadsetMediaButtonSuccess), text(button, R.id.tv_HeadsetInstructions));
        assertTrue(passEnabled(button));
    }

    @Test
    public void headsetPlaysLeftRightToTheTrackAndItsMicRecordsThenPlaysBack() throws IOException {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects every byte the fragment writes to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> written.write(bytes, 0, bytes.length));
        plug(1);
        BaseTestActivity stereo = TestHost.startTest(117).get();
        click(stereo, R.id.btn_Headset);
        assertFalse(passEnabled(stereo));
        idle(500);
        byte[] clip;
        try (InputStream in = stereo.getResources().openRawResource(R.raw.left_right)) {
            clip = in.readAllBytes();
        }
        // The written bytes match the raw clip minus its first 512 bytes, all delivered within 500
        // ms.
        assertArrayEquals(Arrays.copyOfRange(clip, 512, clip.length), written.toByteArray());
        assertTrue(passEnabled(stereo));

        BaseTestActivity mic = TestHost.startTest(118, Manifest.permission.RECORD_AUDIO).get();
        recordsFiveSecondsThenLoops(mic, R.id.btn_Headset, MediaRecorder.AudioSource.DEFAULT);
    }

    @Test
    public void headsetTestsWaitForAHeadsetAndAudibleVolumeAndUnplugStopsTheRecording() {
        BaseTestActivity stereo = TestHost.startTest(117).get();
        assertEquals(stereo.getString(R.string.tvs_headsetrequired), text(stereo, R.id.tv_HeadsetInstructions));
        // Without a headset the play button stays hidden until one is plugged in.
        assertEquals(View.INVISIBLE, stereo.findViewById(R.id.btn_Headset).getVisibility());
        plug(1);
        assertEquals(View.VISIBLE, stereo.findViewById(R.id.btn_Headset).getVisibility());
        assertEquals(stereo.getString(R.string.btns_Play_stereo), text(stereo, R.id.btn_Headset));

        // At level 2 the play click is refused with a toast, and the label stays on play.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        click(stereo, R.id.btn_Headset);
        assertEquals(stereo.getString(R.string.toast_volumetoolow), ShadowToast.getTextOfLatestToast());
        assertEquals(stereo.getString(R.string.btns_Play_stereo), text(stereo, R.id.btn_Headset));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        BaseTestActivity mic = TestHost.startTest(118, Manifest.permission.RECORD_AUDIO).get();
        click(mic, R.id.btn_Headset);
        // Reads the fragment's private recorder by field name, so renaming that field breaks this
        // test.
        MediaRecorder recorder = ReflectionHelpers.getField(testFragment(mic), "mprecorder");
        // Unplugging mid-recording releases the recorder, and no playback player appears in the
        // five seconds after.
        plug(0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        int before = players.size();
        idle(5000);
        assertEquals(before, players.size());
        assertFalse(passEnabled(mic));
    }

    /**
     * Starts a recording from button and checks its source, a 16000 bit rate and an output file in
     * the cache. When the recording ends, a new player must loop that same file, with the button
     * back on and offering stop.
     */
    private void recordsFiveSecondsThenLoops(BaseTestActivity a, int button, int source) {
        click(a, button);
        MediaRecorder recorder = ReflectionHelpers.getField(testFragment(a), "mprecorder");
        ShadowMediaRecorder rec = shadowOf(recorder);
        assertEquals(source, rec.getAudioSource());
        assertEquals(16000, rec.getAudioEncodingBitRate());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        assertTrue(rec.getOutputPath().startsWith(a.getCacheDir().getPath()));
        assertFalse(a.findViewById(button).isEnabled());
        // The time is split into 4900 ms and 100 ms so the test proves the recording lasts the
        // full 5000 ms and no less.
        idle(4900);
        assertFalse(passEnabled(a));
        idle(100);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(rec.getOutputPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(a.getString(R.string.btns_StopAudiotone), text(a, button));
        assertTrue(a.findViewById(button).isEnabled());
        assertTrue(passEnabled(a));
    }

    private static void assertPlaying(MediaPlayer player, String tone) {
        assertEquals(DataSource.toDataSource(tone), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    /**
     * Sets the wired-headset flag and sends a sticky ACTION_HEADSET_PLUG with the matching state.
     * Because the broadcast is sticky, a screen started later still receives the current plug
     * state when it registers.
     */
    private void plug(int state) {
        audio.setWiredHeadsetOn(state == 1);
        TestHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle(0);
    }

    /**
     * idle(0) runs any work the click posted before the assertions that follow.
     */
    private static void click(BaseTestActivity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    private static void press(BaseTestActivity a, int keyCode) {
        // Calls onKeyDown directly, so the activity's own key handling is what gets tested.
        a.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle(0);
    }

    /**
     * The current test fragment, looked up in the activity's test container.
     */
    private static android.app.Fragment testFragment(BaseTestActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.TestFragmentContainer);
    }
}
