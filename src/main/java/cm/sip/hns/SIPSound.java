/*
 * Captures 8 kHz mono 16-bit microphone audio, encodes it with G.711 µ-law or A-law, and queues
 * the encoded bytes in a static ring buffer that readers drain through getLineardata,
 * getEncodeddata or getBulkdata. It also plays received audio through an AudioTrack on the
 * voice-call stream. captureAudio starts a thread whose recorder fires a periodic callback, and
 * each callback reads a block and hands it to bufferring, which writes the ring under the SIPSound
 * class lock. Playback writes only go through once prepareAudioTrack has built a track and set
 * playStarted and bActive. The audio mode follows the current call's remote owner, and a Handler
 * polls until that owner is known.
 */
package cm.sip.hns;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import bssoft.stack.sip.SIPG711;
import bssoft.stack.sip.SIPStack;

import java.util.Date;

import kr.co.evnoto.ilp300_700.MainActivity;
import kr.co.evnoto.ilp300_700.call.CallManager;

/**
 * Most state is static and shared by every instance, and the constructor resets it, so building
 * another SIPSound empties the ring and clears the recorder and track references.
 */
public class SIPSound {

    static String TAG = "SIPSound";

    /**
     * Records the last speakerphone choice made by setSpeakerRoute.
     */
    static public boolean bSpeaker = false;
    /**
     * Set while the route switches, and playAudio drops data while it is set; it is cleared at the
     * end of setSpeakerRoute, resetAudioTrack and prepareAudioTrack.
     */
    static public boolean bSpeakerLock = false;

    /**
     * Set once a track is built and gates playAudio; while it is set, prepareAudioTrack and
     * resetAudioTrack return without doing anything. resetDevice, closeAudioDevice and the end of
     * capture clear it.
     */
    static public boolean playStarted = false;

    public static int BULK_SIZE = 384;

    static int SOUND_TYPE_DEFAULT =  AudioManager.STREAM_VOICE_CALL;
    static int SOUND_TYPE_TELEPHONE =  1;
    static int SOUND_TYPE_MUSIC =  2;

    static int BUFFER_COUNT = 3;
    /**
     * Replaced in the constructor by the recorder's minimum buffer size in bytes; it is the
     * capacity of captureBuffer and the modulus of every ring index.
     */
    static int BUFFER_SIZE = 8000;
    /**
     * Also set to the minimum buffer size in bytes; it is the recorder's buffer size and, halved,
     * the number of samples read per callback.
     */
    static int DMA_SIZE = 800;
    static int PTIME = 20;

    /**
     * Read position in captureBuffer, kept in [0, BUFFER_SIZE); the write position is
     * (BUFFER_PLAY_INDEX + BUFFER_BUFFERREDSIZE) % BUFFER_SIZE.
     */
    static int BUFFER_PLAY_INDEX;
    /**
     * Count of queued bytes not yet read, between 0 and BUFFER_SIZE; writers add to it and readers
     * subtract from it.
     */
    static int BUFFER_BUFFERREDSIZE;

    /**
     * Copied from SIPStack.codecAtCurrentCall on each captureAudio call, even one that finds
     * capture already running; it picks the G.711 law, and any other value means nothing is
     * queued.
     */
    static int remotePayloadType = SIPStack.SIP_CODEC_NONE;

    public static AudioManager amAudioManager;
    static AudioTrack track = null;
    static AudioRecord recorder = null;
    /**
     * Run flag polled by the capture callback and by the idle loop; clearing it is how capture
     * stops.
     */
    static boolean recorderStarted = false;

    static byte[] dmaBuffer;
    static byte[] captureBuffer;
    /**
     * Filled once in the constructor with BUFFER_SIZE bytes; it is played in send-only calls and
     * handed out by getLineardata when the ring runs short.
     */
    static byte[] comportableNoise;

    /**
     * Holds DMA_SIZE/2 samples, one 16-bit sample for every two bytes of the recorder buffer.
     */
    protected static short[] dmaShortBuffer;
    static boolean CAPTURE_DATA_TYPE_IS_BYTE = false;

    boolean running = false;
    /**
     * Second gate for playAudio. Only prepareAudioTrack and the rebuild branch of playAudio set
     * it; resetAudioTrack and the end of capture clear it.
     */
    static boolean bActive = false;

    /**
     * The close methods interrupt it to cut short its one-second sleep.
     */
    Thread captureThread = null;

    static private final int AUDIO_MODE_MOIP_RESIDENCE = 1;   //경비실 모드 정의
    static private final int AUDIO_MODE_MOIP_GUARD = 12;      //GW 모드 정의
    static private final int AUDIO_MODE_NORMAL = AudioManager.MODE_NORMAL;

    int databufferredSize = 0;
    /**
     * A plain flag the writer sets while copying into captureBuffer. Readers wait on it or give
     * up. The copies and the index updates themselves are made under the SIPSound class lock.
     */
    boolean bCaptureBufferLock = false;

    /**
     * Media direction copied per instance from SIPStack.mediaFlowAtCurrentCall; when it is
     * send-only, each captured block also triggers comfort-noise playback.
     */
    int flowIndicator = SIPStack.SIP_MEDIAFLOW_SENDRECV;

    /**
     * Scratch output of the G.711 encoder, one byte per sample; its 1024 bytes bound the size of a
     * captured block.
     */
    byte[] encodedData = new byte[1024];
    byte[] bulkdata = new byte[1024];

    /**
     * Sizes every buffer from AudioRecord.getMinBufferSize for 8000 Hz mono 16-bit PCM, so the
     * ring, the recorder buffer and the noise block all share one length. For example, a minimum
     * of 640 bytes gives a 640-byte ring and a 320-sample read buffer.
     */
    public SIPSound() {
        BUFFER_PLAY_INDEX = 0;
        BUFFER_BUFFERREDSIZE = 0;
        bActive = false;

        int minBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        DMA_SIZE = minBufSize;
        dmaBuffer = new byte[minBufSize];
        dmaShortBuffer = new short[minBufSize / 2];
        BUFFER_SIZE = minBufSize;
        captureBuffer = new byte[minBufSize];
        comportableNoise = new byte[minBufSize];
        Log.i(TAG, "BUFFER_SIZE : " + BUFFER_SIZE);
        SIPG711.getPCMLinearComportableNoise(comportableNoise, BUFFER_SIZE);

        recorder = null;
        track = null;
        recorderStarted = false;
        playStarted = false;
        bSpeaker = false;
        bSpeakerLock = false;
    }

    /**
     * Points routing for the current, normal, ringtone and in-call modes at the earpiece, unmutes
     * the microphone and sets the mode for the remote owner. It does nothing until amAudioManager
     * is assigned.
     */
    static public void initRoute() {
        if (amAudioManager == null) return;
        amAudioManager.setRouting(AudioManager.MODE_CURRENT, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
        amAudioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
        amAudioManager.setRouting(AudioManager.MODE_RINGTONE, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
        amAudioManager.setRouting(AudioManager.MODE_IN_CALL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
        if (amAudioManager != null) {
            amAudioManager.setMicrophoneMute(false);
            if (MainActivity.mCallController.mCallInfo != null) {
                if (MainActivity.mCallController.mCallInfo.geteRemoteCallOwner() == CallManager.REMOTECALLOWNER.GUARD) {   //GW와 전화연결 일 때
                    Log.w(TAG, "[initRoute] setMode(AUDIO_MODE_MOIP_GUARD) [" + AUDIO_MODE_MOIP_GUARD + "]");
                    amAudioManager.setMode(AUDIO_MODE_MOIP_GUARD);
                }
                else if (MainActivity.mCallController.mCallInfo.geteRemoteCallOwner() == CallManager.REMOTECALLOWNER.RESIDENCE) {   //경비실과 전화연결 일 때
                    Log.w(TAG, "[initRoute] setMode(AUDIO_MODE_MOIP_RESIDENCE) [" + AUDIO_MODE_MOIP_RESIDENCE + "]");
                    amAudioManager.setMode(AUDIO_MODE_MOIP_RESIDENCE);
                }
                else{
                    Log.w(TAG, "[initRoute] Invalid RemoteCallOwner [" + MainActivity.mCallController.mCallInfo.geteRemoteCallOwner() + "]");
                }
            }
            else {
                Log.w(TAG, "[initRoute] MainActivity.mCallController.mCallInfo is null!!");
            }
            // This final call leaves the mode at MODE_NORMAL, whichever owner branch ran above.
            Log.w(TAG, "[initRoute] setMode(AUDIO_MODE_NORMAL) [" + AudioManager.MODE_NORMAL + "]");
            amAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * The started flags are cleared before pause() and stop() so the capture callback and loop see
     * the stop. Both devices are then released.
     */
    static public void resetDevice() {

        if (track != null) {
            playStarted = false;
            track.pause();
            track.release();
            track = null;
        }

        if (recorder != null) {
            recorderStarted = false;
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Rebuilds the playback track under the remote owner's audio mode. It returns at once while
     * playStarted is set, so a rebuild happens only after that flag was cleared. The new track is
     * marked started but bActive stays false, so playAudio keeps dropping data until something
     * sets bActive again.
     */
    protected static void resetAudioTrack() {
        if(playStarted == true)
        {
            return;
        }
        if (track != null) {
            track.pause();
            track.release();
            track = null;
        }

        playStarted = false;
        bActive = false;

        if (MainActivity.mCallController.mCallInfo != null) {
            if (MainActivity.mCallController.mCallInfo.geteRemoteCallOwner() == CallManager.REMOTECALLOWNER.GUARD) {   //GW와 전화연결 일 때
                if (amAudioManager != null) {
                    Log.w(TAG, "[resetAudioTrack] setMode(AUDIO_MODE_MOIP_GUARD) [" + AUDIO_MODE_MOIP_GUARD + "]");
                    amAudioManager.setMode(AUDIO_MODE_MOIP_GUARD);
                }
            } else if (MainActivity.mCallController.mCallInfo.geteRemoteCallOwner() == CallManager.REMOTECALLOWNER.RESIDENCE) {   //경비실과 전화연결 일 때
                if (amAudioManager != null) {
                    Log.w(TAG, "[resetAudioTrack] setMode(AUDIO_MODE_MOIP_RESIDENCE) [" + AUDIO_MODE_MOIP_RESIDENCE + "]");
                    amAudioManager.setMode(AUDIO_MODE_MOIP_RESIDENCE);
                }
            } else {
                Log.w(TAG, "[resetAudioTrack] Invalid RemoteCallOwner [" + MainActivity.mCallController.mCallInfo.geteRemoteCallOwner() + "]");
                // An owner that is neither value is treated as not yet known: message 0 makes
                // mHandler poll every 10 ms and set the mode once the owner changes.
                mHandler.sendEmptyMessage(0);
            }
        }
        else {
            Log.w(TAG, "[resetAudioTrack] MainActivity.mCallController.mCallInfo is null");
        }

        if (track == null) {
            int minBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Streaming track on the voice-call stream at 8000 Hz mono 16-bit, with twice the
            // minimum buffer size.
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize * 2, AudioTrack.MODE_STREAM);
        }
        if (track != null) {
            playStarted = true;
        }

        // Clearing the lock here also ends a route switch that reached this method through
        // setSpeakerRoute.
        bSpeakerLock = false;

    }

    /**
     * Empties the ring by zeroing both indices, leaving the old bytes in place for later writes to
     * overwrite, and flushes any audio queued in the track. Errors are only logged.
     */
    public static void resetBufferInfo() {
        try {
            Log.i(TAG, "[resetBufferInfo] SIPSound::  resetBufferInfo");
            BUFFER_PLAY_INDEX = 0;
            BUFFER_BUFFERREDSIZE = 0;

            if (track != null) {
                track.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "[Exception] resetBufferInfo()");
        }
    }

    /**
     * Holds bSpeakerLock during the switch so that playAudio drops writes in the meantime. A null
     * amAudioManager throws inside the try, which is logged, and the lock is still cleared at the
     * end.
     */
    static public void setSpeakerRoute(boolean out) {
        bSpeakerLock = true;
        try {
            if (out) {
                amAudioManager.setSpeakerphoneOn(true);
                bSpeaker = true;
            } else {
                amAudioManager.setSpeakerphoneOn(false);
                bSpeaker = false;
            }
            // A playing track is handed to resetAudioTrack, which only rebuilds it when
            // playStarted is clear.
            if (track != null && track.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING)
                resetAudioTrack();
        } catch (Exception e) {
            Log.e(TAG, "[Exception] setSpeakerRoute(boolean out)");
        }
        bSpeakerLock = false;
    }

    /**
     * Starts capture on a new thread unless capture is already running. Codec and media flow are
     * refreshed first, so repeating the call during a running capture still changes what the
     * encoder uses.
     */
    public void captureAudio() {

        remotePayloadType = SIPStack.codecAtCurrentCall;
        flowIndicator = SIPStack.mediaFlowAtCurrentCall;
        if (recorderStarted == true) return;

        captureThread = new Thread() {
            public void run() {

                // A recorder left from an earlier capture is reused.
                if(recorder == null) {
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            8000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            DMA_SIZE);
                }

                if (recorder != null) {
                    try {

                        int bufferSizeHalf = DMA_SIZE / 2;

                        // The period is counted in frames, and one 16-bit mono frame is two bytes,
                        // so DMA_SIZE/2 frames fill exactly DMA_SIZE bytes. With a 640-byte
                        // buffer, a callback comes every 320 frames, which is 40 ms at 8000 Hz.
                        recorder.setPositionNotificationPeriod(bufferSizeHalf);
                        recorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {

                            public void onPeriodicNotification(AudioRecord recorder) {
                                try {

                                    // Once a close method has cleared recorderStarted, each later
                                    // callback drops the play flags and reads nothing.
                                    if(recorderStarted == false) {
                                        if(track != null && playStarted == true) playStarted = false;
                                        if(recorder != null && recorderStarted == true) recorderStarted = false;
                                        bActive = false;
                                        return;
                                    }

                                    // Reads one period of samples. The returned count, which
                                    // AudioRecord makes negative on error, is passed on, and
                                    // bufferring ignores counts of zero or less.
                                    int readBufferLen = recorder.read(dmaShortBuffer, 0, DMA_SIZE / 2);

                                    bufferring(dmaShortBuffer, readBufferLen);

                                } catch (Exception e) {
                                    Log.e(TAG , "[Exception] captureAudio().run().onPeriodicNotification  ===== 1 =====");
                                }
                            }

                            public void onMarkerReached(AudioRecord recorder) {}
                        });

                        // The flag is set before startRecording so that the first callback does
                        // not treat capture as stopped.
                        recorderStarted = true;
                        recorder.startRecording();

                        // This first block is read and discarded and never reaches bufferring.
                        recorder.read(dmaShortBuffer, 0, bufferSizeHalf);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "[IllegalStateException] captureAudio().run() ===== 2 =====");

                        // A failed start clears both started flags and bActive, so playback stops
                        // along with capture.
                        if(track != null && playStarted == true) playStarted = false;
                        if(recorder != null && recorderStarted == true) recorderStarted = false;
                        // A recorder that failed to start is released, so the next capture makes a new one
                        if(recorder != null) { recorder.release(); recorder = null; }
                        bActive = false;
                        return;
                    } catch (Exception e) {
                        Log.e(TAG, "[Exception] captureAudio().run() ===== 3 =====");

                        if(track != null && playStarted == true) playStarted = false;
                        if(recorder != null && recorderStarted == true) recorderStarted = false;
                        // A recorder that failed to start is released, so the next capture makes a new one
                        if(recorder != null) { recorder.release(); recorder = null; }
                        bActive = false;
                        return;
                    }

                    try {
                        // From here the thread only idles, checking the run flag once a second;
                        // all audio work happens in the callback.
                        while(recorderStarted == true) {
                            if(isInterrupted()) {
                                break;
                            }
                            sleep(1000);
                        }
                    } catch (Exception e) {
                        // An interrupt from a close method arrives here as an
                        // InterruptedException, so it also adds to the call's exception count.
                        SIPStack.exceptionCountAtCurrentCall++;
                        Log.e(TAG , "[Exception] captureAudio().run() ===== 4 =====");
                    }

                    // Leaving the loop clears playStarted and bActive, so playback stops once
                    // capture stops.
                    if(track != null && playStarted == true) playStarted = false;
                    if(recorder != null && recorderStarted == true) recorderStarted = false;
                    bActive = false;
                }
            }
        };

        captureThread.start();
        // Also set on the calling thread, so a second captureAudio call made before the thread
        // runs returns early.
        recorderStarted = true;
    }

    /**
     * Stops capture and playback and returns the audio mode to MODE_NORMAL. recorderStarted is
     * cleared before stop() so that callbacks still queued return without reading. Capture and
     * track teardown sit in separate try blocks, so a failure in one still lets the other run.
     */
    public void closeAudioDevice() {
        try {
            if(recorder != null) {
                recorderStarted = false;
                recorder.stop();
                if(captureThread == null) {
                    Log.w(TAG , "[closeAudioDevice] captureThread is null!!");
                } else {
                    Log.w(TAG , "[closeAudioDevice] captureThread.isAlive() = " + captureThread.isAlive());
                    Log.w(TAG , "[closeAudioDevice] captureThread.isInterrupted() = " + captureThread.isInterrupted());
                }
                if (captureThread != null && captureThread.isAlive() && !captureThread.isInterrupted()) {
                    // Wakes the capture thread from its one-second sleep so that it exits now
                    // rather than at its next check.
                    captureThread.interrupt();
                }

                if(recorder != null) {
                    recorder.release();
                }
                recorder = null;
            }
            if(amAudioManager != null) {
                Log.w(TAG , "[closeAudioDevice] setMode(AUDIO_MODE_NORMAL) [" + AudioManager.MODE_NORMAL + "]");
                amAudioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            Log.e(TAG , "[Exception] closeAudioDevice() -> CLOSEAUDIODEVICE CAPTURE");
            e.printStackTrace();
        }

        try {
            if (track != null) {
                // Clearing playStarted before the pause makes playAudio stop writing; the track is
                // then released and the reference dropped.
                playStarted = false;
                track.pause();
            } else if(track != null){
                track.pause();
            }
            if(track != null) {
                track.release();
            }
            track = null;
        } catch (Exception e) {
            Log.e(TAG , "[Exception] closeAudioDevice() -> CLOSEAUDIODEVICE TRACK");
            e.printStackTrace();
        }
    }

    /**
     * Does the same capture shutdown and mode reset as closeAudioDevice but leaves the playback
     * track open. playStarted is then cleared by the capture thread as it exits.
     */
    public void closeCaptureDevice() {
        try {
            Log.w(TAG , "[closeAudioDevice] ===== START =====");
            if(recorder != null) {
                recorderStarted = false;
                recorder.stop();

                if (captureThread != null && captureThread.isAlive() && !captureThread.isInterrupted()) {
                    captureThread.interrupt();
                }

                if(recorder != null) {
                    recorder.release();
                }
                recorder = null;
            }

            if(amAudioManager != null) {
                Log.w(TAG , "[closeCaptureDevice] setMode(AUDIO_MODE_NORMAL) [" + AudioManager.MODE_NORMAL + "]");
                amAudioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            Log.e(TAG , "[Exception] closeCaptureDevice() --> CLOSEAUDIODEVICE CAPTURE");
            e.printStackTrace();
        }
    }

    /**
     * Sets the audio mode for the remote owner and builds a new streaming track, setting both
     * playStarted and bActive so that playAudio starts writing. It does nothing while playStarted
     * is set. An exception is logged and leaves the flags as they were.
     */
    public void prepareAudioTrack() {
        try {

            if (playStarted == true) {
                return;
            }

            if (MainActivity.mCallController.mCallInfo != null) {
                if (MainActivity.mCallController.mCallInfo.geteRemoteCallOwner() == CallManager.REMOTECALLOWNER.GUARD) {   //GW와 전화연결 일 때
                    if (amAudioManager != null) {
                        Log.w(TAG, "[prepareAudioTrack] setMode(AUDIO_MODE_MOIP_GUARD) [" + AUDIO_MODE_MOIP_GUARD + "]");
                        amAudioManager.setMode(AUDIO_MODE_MOIP_GUARD);
                    }
                } else if (MainActivity.mCallController.mCallInfo.geteRemoteCallOwner() == CallManager.REMOTECALLOWNER.RESIDENCE) {   //경비실과 전화연결 일 때
                    if (amAudioManager != null) {
                        Log.w(TAG, "[prepareAudioTrack] setMode(AUDIO_MODE_MOIP_RESIDENCE) [" + AUDIO_MODE_MOIP_RESIDENCE + "]");
                        amAudioManager.setMode(AUDIO_MODE_MOIP_RESIDENCE);
                    }
                } else {
                    Log.w(TAG, "[prepareAudioTrack] Invalid RemoteCallOwner [" + MainActivity.mCallController.mCallInfo.geteRemoteCallOwner() + "]");
                    // This is the same deferred mode setting through mHandler as in
                    // resetAudioTrack.
                    mHandler.sendEmptyMessage(0);
                }
            }
            else {
                Log.w(TAG, "[prepareAudioTrack] MainActivity.mCallController.mCallInfo is null!!");
            }

            // The track gets twice this minimum, as resetAudioTrack does.
            int minBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // A track left open when capture stopped (playStarted cleared) is released, not dropped
            if (track != null) track.release();
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize * 2, AudioTrack.MODE_STREAM);
            if (track != null) {
                playStarted = true;
                bActive = true;
            }

            bSpeakerLock = false;
        } catch (Exception e) {
            Log.e(TAG, "[Exception] prepareAudioTrack() --> PREPAREAUDIOTRACK ++++++++++EXCEPTION");
        }
    }

    /**
     * Writes dataSize bytes of 16-bit PCM and calls play(), so the first write after preparation
     * starts playback. Data is dropped silently during a route switch, when there is no track, or
     * while playStarted or bActive is clear. In streaming mode write waits until the bytes are
     * queued, so the caller's thread is held by playback.
     */
    public void playAudio(byte[] data, int dataSize) {

        if(bSpeakerLock == true) return;

        if(track == null || playStarted == false) return;

        if (bActive == false) {
            return;
        }
        try {
            track.write(data, 0, dataSize);
            if(track != null) {
                track.play();
            } else {
                int minBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize * 2, AudioTrack.MODE_STREAM);
                if (track != null) {
                    playStarted = true;
                    bActive = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG , "[Exception] playAudio(byte[] data, int dataSize) --> BSS DEBUG: TRACK PLAY ERROR");
            e.printStackTrace();
        }

    }

    /**
     * Uses the same gating and write as the byte version, with dataSize counting 16-bit samples
     * instead of bytes.
     */
    public void playAudio(short[] data, int dataSize) {

        if(bSpeakerLock == true) return;
        if(track == null || playStarted == false) return;
        if (bActive == false) {
            return;
        }

        try {
            track.write(data, 0, dataSize);
            if(track != null) {
                track.play();
            } else {
                int minBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize * 2, AudioTrack.MODE_STREAM);
                if (track != null) {
                    playStarted = true;
                    bActive = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG , "[Exception] playAudio(short[] data, int dataSize) --> BSS DEBUG: TRACK PLAY ERROR");
            System.err.println(e);
        }
    }

    /**
     * Appends raw bytes to the shared ring. A block that would overflow empties the ring first,
     * discarding everything queued, instead of overwriting the oldest bytes. Example: with a
     * 640-byte ring, 600 bytes queued and 100 new, 700 > 640, so both indices go to 0 and the
     * block lands at index 0.
     */
    public void bufferring(byte[] data, int datasize) {

        // The flag is raised before the null check, and both branches lower it again.
        bCaptureBufferLock = true;

        if (data != null && datasize > 0) {
            synchronized (SIPSound.class) {
                if (BUFFER_BUFFERREDSIZE + datasize > BUFFER_SIZE) {
                    BUFFER_PLAY_INDEX = 0;
                    BUFFER_BUFFERREDSIZE = 0;
                }

                // With a 640-byte ring, read index 500 and 100 bytes queued, the write starts at
                // 600; only 40 bytes fit before the end, so the other 60 go to index 0.
                int bufferIndex = (BUFFER_PLAY_INDEX + BUFFER_BUFFERREDSIZE) % BUFFER_SIZE;
                int sizeFirstPart = BUFFER_SIZE - bufferIndex;

                if (sizeFirstPart < datasize) {
                    System.arraycopy(data, 0, captureBuffer, bufferIndex, sizeFirstPart);
                    System.arraycopy(data, sizeFirstPart, captureBuffer, 0, datasize - sizeFirstPart);
                } else {
                    System.arraycopy(data, 0, captureBuffer, bufferIndex, datasize);
                }
                BUFFER_BUFFERREDSIZE += datasize;
            }

            bCaptureBufferLock = false;

            if (flowIndicator == SIPStack.SIP_MEDIAFLOW_SENDONLY) {
                // In a send-only call nothing comes back from the far end, so each captured block
                // also plays as many bytes of comfort noise.
                playAudio(comportableNoise, datasize);
            }
        } else {
            bCaptureBufferLock = false;
            return;
        }
    }

    /**
     * Encodes 16-bit samples into encodedData with G.711, which gives one byte per sample, and
     * queues the encoded bytes. With any payload type other than µ-law or A-law, encodedSize is 0
     * and nothing is queued. encodedData holds 1024 bytes, so datasize must stay at or below 1024
     * samples.
     */
    public void bufferring(short[] data, int datasize) {

        bCaptureBufferLock = true;

        if (data != null && datasize > 0) {
            int encodedSize;
            if (remotePayloadType == SIPStack.SIP_CODEC_G711U) {
                encodedSize = SIPG711.encode2ULaw(data, datasize, encodedData, 0);
            } else if (remotePayloadType == SIPStack.SIP_CODEC_G711A) {
                encodedSize = SIPG711.encode2ALaw(data, datasize, encodedData, 0);
            } else {
                // An unsupported codec gives 0, so the copy below queues nothing, while the
                // send-only noise still plays.
                encodedSize = 0;
            }

            synchronized (SIPSound.class) {
                // Overflow is handled as in the byte version, by emptying the ring.
                if (BUFFER_BUFFERREDSIZE + encodedSize > BUFFER_SIZE) {
                    BUFFER_PLAY_INDEX = 0;
                    BUFFER_BUFFERREDSIZE = 0;
                }

                int bufferIndex = (BUFFER_PLAY_INDEX + BUFFER_BUFFERREDSIZE) % BUFFER_SIZE;
                int sizeFirstPart = BUFFER_SIZE - bufferIndex;

                if (sizeFirstPart < encodedSize) {
                    System.arraycopy(encodedData, 0, captureBuffer, bufferIndex, sizeFirstPart);
                    System.arraycopy(encodedData, sizeFirstPart, captureBuffer, 0, encodedSize - sizeFirstPart);
                } else {
                    System.arraycopy(encodedData, 0, captureBuffer, bufferIndex, encodedSize);
                }
                BUFFER_BUFFERREDSIZE += encodedSize;
            }

            bCaptureBufferLock = false;

            if (flowIndicator == SIPStack.SIP_MEDIAFLOW_SENDONLY) {
                playAudio(comportableNoise, datasize);
            }
        } else {
            bCaptureBufferLock = false;
        }
    }

    /**
     * Fills data with exactly datasize queued bytes, or with comfort noise when fewer are queued.
     * It returns false only for a null or empty request, a writer that holds the flag too long, or
     * an interrupt. Noise on underrun leaves the ring untouched, so the caller gets a full block.
     */
    public boolean getLineardata(byte[] data, int datasize) {

        // The flag belongs to this instance while the ring is static, so this wait only sees a
        // writer using the same instance; the class lock below guards the copy either way.
        if (bCaptureBufferLock) {
            // wait a few milliseconds for the capture side to release the buffer
            Date d1 = new Date();
            Date d2 = null;
            int nDiffMs = 0;
            boolean flag = true;

            try {
                // Polls about every millisecond and gives up once more than 2 ms have passed since
                // the start. flag ends true on timeout and false when the writer has finished.
                while (flag) {
                    if (!bCaptureBufferLock) {
                        flag = false;
                        break;
                    }
                    Thread.sleep(1, 1);
                    d2 = new Date();
                    nDiffMs = (int) (d2.getTime() - d1.getTime());

                    if (nDiffMs > 2) {
                        flag = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG , "[Exception] getLineardata(byte[] data, int datasize)");
                return false;
            }

            if (flag)
                return false;
        }

        synchronized (SIPSound.class) {
            if (data != null && datasize > 0) {
                int bufferIndex = BUFFER_PLAY_INDEX;

                if (datasize > BUFFER_BUFFERREDSIZE) {
                    // comportableNoise holds BUFFER_SIZE bytes, so datasize must not exceed
                    // BUFFER_SIZE here.
                    System.arraycopy(comportableNoise, 0, data, 0, datasize);
                    return true;
                }

                int sizeFirstPart = BUFFER_SIZE - bufferIndex;

                // Ring 640, read index 620, request 160: 20 bytes come from the end and 140 from
                // the start, and the index moves to (620 + 160) % 640 = 140.
                if (sizeFirstPart < datasize) {
                    System.arraycopy(captureBuffer, bufferIndex, data, 0, sizeFirstPart);
                    System.arraycopy(captureBuffer, 0, data, sizeFirstPart, datasize - sizeFirstPart);
                } else {
                    System.arraycopy(captureBuffer, bufferIndex, data, 0, datasize);
                }

                BUFFER_PLAY_INDEX = (BUFFER_PLAY_INDEX + datasize) % BUFFER_SIZE;
                BUFFER_BUFFERREDSIZE -= datasize;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Works like getLineardata, but writes at offset pos in data.
     */
    public boolean getEncodeddata(byte[] data, int datasize, int pos) {

        if (bCaptureBufferLock) {
            // wait a few milliseconds for the capture side to release the buffer
            Date d1 = new Date();
            Date d2 = null;
            int nDiffMs = 0;
            boolean flag = true;

            try {
                while (flag) {
                    if (!bCaptureBufferLock) {
                        flag = false;
                        break;
                    }
                    Thread.sleep(1, 1);
                    d2 = new Date();
                    nDiffMs = (int) (d2.getTime() - d1.getTime());
                    if (nDiffMs > 2) {
                        flag = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG , "[Exception] getEncodeddata(byte[] data,int datasize,int pos)");
                return false;
            }

            if (flag)
                return false;
        }

        synchronized (SIPSound.class) {
            if (data != null && datasize > 0) {
                // On underrun it fails instead of supplying noise, leaving both data and the ring
                // unchanged.
                if (datasize > BUFFER_BUFFERREDSIZE) {
                    return false;
                }

                int bufferIndex = BUFFER_PLAY_INDEX;

                int sizeFirstPart = BUFFER_SIZE - bufferIndex;

                if (sizeFirstPart < datasize) {
                    System.arraycopy(captureBuffer, bufferIndex, data, pos, sizeFirstPart);
                    System.arraycopy(captureBuffer, 0, data, pos + sizeFirstPart, datasize - sizeFirstPart);
                } else {
                    System.arraycopy(captureBuffer, bufferIndex, data, pos, datasize);
                }

                BUFFER_PLAY_INDEX = (BUFFER_PLAY_INDEX + datasize) % BUFFER_SIZE;
                BUFFER_BUFFERREDSIZE -= datasize;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Does the same copy as getEncodeddata but never waits: a raised writer flag means an
     * immediate false.
     */
    public boolean getBulkdata(byte[] data, int datasize, int pos) {

        if (bCaptureBufferLock)
            return false;

        synchronized (SIPSound.class) {
            if (data != null && datasize > 0) {
                if (datasize > BUFFER_BUFFERREDSIZE) {
                    return false;
                }

                int bufferIndex = BUFFER_PLAY_INDEX;

                int sizeFirstPart = BUFFER_SIZE - bufferIndex;

                if (sizeFirstPart < datasize) {
                    System.arraycopy(captureBuffer, bufferIndex, data, pos, sizeFirstPart);
                    System.arraycopy(captureBuffer, 0, data, pos + sizeFirstPart, datasize - sizeFirstPart);
                } else {
                    System.arraycopy(captureBuffer, bufferIndex, data, pos, datasize);
                }

                BUFFER_PLAY_INDEX = (BUFFER_PLAY_INDEX + datasize) % BUFFER_SIZE;
                BUFFER_BUFFERREDSIZE -= datasize;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that first
     * initializes SIPSound. Message 0 polls every 10 ms, with no limit, until the remote owner is
     * something other than NONE. Message 1 then sets the mode for GUARD or RESIDENCE, and any
     * other owner leaves the mode as it is.
     */
    public static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (MainActivity.mCallController.mCallInfo.geteRemoteCallOwner() != CallManager.REMOTECALLOWNER.NONE) {
                    mHandler.sendEmptyMessageDelayed(1, 10);
                } else {
                    mHandler.sendEmptyMessageDelayed(0, 10);
                }
            }
            else if (msg.what == 1) {
                Log.d(TAG, "[mHandler.handleMessage] Handler finish!! REMOTECALLOWNER ["+MainActivity.mCallController.mCallInfo.geteRemoteCallOwner()+"]");
                // Clears polls from any other chain started by a repeated sendEmptyMessage(0), so
                // they do not set the mode again later.
                mHandler.removeMessages(0);
                if (MainActivity.mCallController.mCallInfo.geteRemoteCallOwner() == CallManager.REMOTECALLOWNER.GUARD) {   //GW와 전화연결 일 때
                    Log.w(TAG, "[mHandler] setMode(AUDIO_MODE_MOIP_GUARD) [" + AUDIO_MODE_MOIP_GUARD + "]");
                    amAudioManager.setMode(AUDIO_MODE_MOIP_GUARD);
                } else if (MainActivity.mCallController.mCallInfo.geteRemoteCallOwner() == CallManager.REMOTECALLOWNER.RESIDENCE) {   //경비실과 전화연결 일 때
                    Log.w(TAG, "[mHandler] setMode(AUDIO_MODE_MOIP_RESIDENCE) [" + AUDIO_MODE_MOIP_RESIDENCE + "]");
                    amAudioManager.setMode(AUDIO_MODE_MOIP_RESIDENCE);
                }
            }
        }
    };



}
