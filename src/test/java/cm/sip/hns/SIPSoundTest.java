package cm.sip.hns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.evnoto.ilp300_700.LobbyPhoneDriver;
import kr.co.evnoto.ilp300_700.MainActivity;
import kr.co.evnoto.ilp300_700.call.CallController;

@RunWith(RobolectricTestRunner.class)
public class SIPSoundTest {

	static byte[] data(int nLength, int nSeed) {
		byte[] data = new byte[nLength];
		for (int i = 0; i < nLength; i++)
			data[i] = (byte) (i * 7 + nSeed);
		return data;
	}

	@Test
	public void ringBufferWrapsAtItsEndAndAnOverflowDropsWhatWasUnread() {
		SIPSound sound = new SIPSound();
		int size = SIPSound.BUFFER_SIZE;
		byte[] first = data(size - 100, 1);
		byte[] read = new byte[size];
		sound.bufferring(first, first.length);
		assertTrue(sound.getEncodeddata(read, size - 200, 0));
		// 100 bytes unread at the end; the next 300 fill the end and go on at the start
		byte[] second = data(300, 2);
		sound.bufferring(second, second.length);
		assertTrue(sound.getEncodeddata(read, 400, 0));
		byte[] expected = Arrays.copyOf(Arrays.copyOfRange(first, size - 200, size - 100), 400);
		System.arraycopy(second, 0, expected, 100, 300);
		assertArrayEquals(expected, Arrays.copyOf(read, 400));
		assertEquals(200, SIPSound.BUFFER_PLAY_INDEX);
		// What doesn't fit drops all that is unread, and is kept alone
		sound.bufferring(data(size - 50, 3), size - 50);
		byte[] last = data(100, 4);
		sound.bufferring(last, last.length);
		assertFalse(sound.getEncodeddata(read, 101, 0));
		assertTrue(sound.getEncodeddata(read, 100, 0));
		assertArrayEquals(last, Arrays.copyOf(read, 100));
	}

	@Test
	public void aFailedCaptureATrackPreparedAgainAndAResetLeaveNoDeviceUnreleased() throws Exception {
		MainActivity.mCallController = new CallController(RuntimeEnvironment.getApplication());
		SIPSound sound = new SIPSound();
		sound.prepareAudioTrack();
		AudioTrack first = SIPSound.track;
		// The microphone can't be had: the recorder stays uninitialized and its start fails
		AudioRecord failed = SIPSound.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, SIPSound.DMA_SIZE);
		failed.release();
		sound.captureAudio();
		sound.captureThread.join(5000);
		assertFalse(SIPSound.playStarted);
		// The next capture makes a recorder of its own and records
		sound.captureAudio();
		assertTrue(LobbyPhoneDriver.runUntil(() -> SIPSound.recorder != null && SIPSound.recorder != failed
				&& SIPSound.recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING, 5000));
		// The track left open when capture stopped is released when the next one is prepared
		sound.prepareAudioTrack();
		assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
		AudioTrack track = SIPSound.track;
		AudioRecord recorder = SIPSound.recorder;
		assertEquals(AudioTrack.STATE_INITIALIZED, track.getState());
		SIPSound.resetDevice();
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
	}
}
