/*
 * Builds one root layout in onCreate, creates the shared LobbySound, CallController and
 * IOInterface, opens the idle screen and starts the devices that Configure enables. Screens are
 * built in changeScreen and closed when the next one opens, and keys and the private broadcasts go
 * to whichever screen is current. Delayed screen changes and posted events all run on the main
 * looper through mHandler, so they never overlap a screen's own handler. The guard chat's TTS and
 * speech recognizer exist only between a 180 and a 190 message, and their events reach the
 * TTSEventListener on the main thread.
 */
package kr.co.evnoto.ilp300_700;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.evnoto.ilp300_700.admin.setting.AdminSetSettingScreen;
import kr.co.evnoto.ilp300_700.admin.test.AdminSetTestScreen;
import kr.co.evnoto.ilp300_700.fingerprint.FingerprintScanService;
import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.Declare;
import kr.co.evnoto.ilp300_700.ifconverter.SmartAutoDoorIFManager;
import kr.co.evnoto.ilp300_700.rfreader.RFReaderManager;
import kr.co.evnoto.ilp300_700.screen.AccessResidencePW;
import kr.co.evnoto.ilp300_700.screen.AdminSetAdminPW;
import kr.co.evnoto.ilp300_700.screen.AdminSetMain;
import kr.co.evnoto.ilp300_700.screen.Reboot;
import kr.co.evnoto.ilp300_700.call.CallController;
import kr.co.evnoto.ilp300_700.global.Enumeration;
import kr.co.evnoto.ilp300_700.screen.TalkGuard;
import kr.co.evnoto.wallpadsupport.WpadActivity;
import kr.co.evnoto.wallpadsupport.WpadScreen;
import lobbyio.IOInterface;

/**
 * The lobby phone's only activity. It holds the root layout the screens draw on, changes between
 * the screens, and hands keys to the current screen. Screen 101000 is the idle state: no screen
 * object, an empty root layout, and keys that open the entry screens.
 */
public class MainActivity extends WpadActivity {
	static final String TAG = "MainActivity";

	// Seconds a screen may be left alone before it changes by itself
	public static int nDefaultScreenTimeout = 30;
	public static int nAdminScreenTimeout = 60;

	/**
	 * Static so Global and the screens reach the one sound player and IO board without the
	 * activity; both are null until onCreate has run.
	 */
	public static LobbySound mSound;
	public static IOInterface mIOInterface;

	RelativeLayout mRootLayout;
	WpadScreen mCurrentScreen;
	/**
	 * 101000 is the idle screen: it passes the allowed IDs in changeScreen but builds no screen
	 * object.
	 */
	int nCurrentScreenID = 101000;

	final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The single pending auto change, or null when none; cancelAutoScreenChange depends on it
	 * being cleared.
	 */
	Runnable mAutoScreenChange;

	// The app's private broadcasts (Declare.PrivateBR) go to the current screen; at idle there is none
	final BroadcastReceiver mPrivateBrReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// At idle there is no screen, so a card or fingerprint broadcast is dropped.
			if (mCurrentScreen != null)
				screenBrReceive(mCurrentScreen, intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRootLayout = new RelativeLayout(this);
		setContentView(mRootLayout);
		mSound = new LobbySound(this);
		mCallController = new CallController(this);
		mIOInterface = new IOInterface();
		setChangeScreen(101000, true);

		IntentFilter filter = new IntentFilter(Declare.PrivateBR.RFCARD_DETECTED);
		filter.addAction(Declare.PrivateBR.FINGERPRINT_DETECTED);
		// From API 33 receivers registered at runtime take an export flag; RECEIVER_NOT_EXPORTED
		// refuses broadcasts sent by other apps.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(mPrivateBrReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mPrivateBrReceiver, filter);
		// The devices that Configure enables
		if (Configure.ConfigValue.eCardReader != Configure.CardReader.NONE)
			new RFReaderManager(this).startRFReaderManager();
		if (Configure.ConfigValue.eFingerprintLink == Configure.SetValue.TRUE)
			startService(new Intent(this, FingerprintScanService.class));
		if (Configure.ConfigValue.eSmartAutoDoorLink == Configure.SetValue.TRUE)
			new SmartAutoDoorIFManager(this).startSmartAutoDoorManager();
	}

	@Override
	protected void onDestroy() {
		// Unregistering and cancelling first keeps a late broadcast or a timed change from
		// reaching a screen while it is being closed.
		unregisterReceiver(mPrivateBrReceiver);
		cancelAutoScreenChange();
		if (mCurrentScreen != null)
			closeScreen(mCurrentScreen);
		mCurrentScreen = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(TAG, "[onKeyDown] screen [" + nCurrentScreenID + "] key [" + keyCode + "]");
		// An open screen takes every key, and returning true keeps the key from any default
		// handling.
		if (mCurrentScreen != null) {
			screenKeyDown(mCurrentScreen, keyCode, event);
			return true;
		}
		switch (keyCode) {
		case 29: // *
			setChangeScreen(107000, false);
			return true;
		case 30: // #
			setChangeScreen(105000, false);
			return true;
		case 34: // guard: TalkGuard calls the guard at once
			// The extra travels as the screen intent, so TalkGuard opens with KEYCODE 34 and
			// places the guard call at once.
			changeScreen(103000, new Intent().putExtra("KEYCODE", 34), false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setChangeScreen(int nScreenID, boolean bNow) {
		changeScreen(nScreenID, new Intent(), bNow);
	}

	/** Changes screen; the new screen is opened with intent. bNow false waits for the running handler to end. */
	void changeScreen(final int nScreenID, final Intent intent, boolean bNow) {
		// A deferred change is posted and comes back with bNow true, so the old screen is closed
		// only after the handler now running, such as its key handler, has returned.
		if (!bNow) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					changeScreen(nScreenID, intent, true);
				}
			});
			return;
		}
		switch (nScreenID) {
		// An unknown ID changes nothing: the current screen and any pending auto change stay as
		// they are.
		case 100000: case 101000: case 103000: case 105000: case 107000: case 108000: case 109000: case 111000:
			break;
		default:
			Log.w(TAG, "[setChangeScreen] screen [" + nScreenID + "] is not in this program, stays on [" + nCurrentScreenID + "]");
			return;
		}
		Log.i(TAG, "[setChangeScreen] [" + nCurrentScreenID + "] -> [" + nScreenID + "]");
		// Cancelled before closing, so a timer set by the old screen cannot fire on the new one.
		cancelAutoScreenChange();
		if (mCurrentScreen != null)
			closeScreen(mCurrentScreen);
		mCurrentScreen = null;
		nCurrentScreenID = nScreenID;
		// Stored before the screen is built, so it is already in place when the new screen opens.
		mScreenIntent = intent;
		switch (nScreenID) {
		case 100000:
			mCurrentScreen = new Reboot(this, mRootLayout);
			break;
		case 103000:
			mCurrentScreen = new TalkGuard(this, mRootLayout);
			break;
		case 105000:
			mCurrentScreen = new AccessResidencePW(this, mRootLayout);
			break;
		case 107000:
			mCurrentScreen = new AdminSetAdminPW(this, mRootLayout);
			break;
		case 108000:
			mCurrentScreen = new AdminSetMain(this, mRootLayout);
			break;
		case 109000:
			mCurrentScreen = new AdminSetSettingScreen(this, mRootLayout);
			break;
		case 111000:
			mCurrentScreen = new AdminSetTestScreen(this, mRootLayout);
			break;
		}
	}

	/** Changes to nScreenID after nSeconds unless the screen changes first; replaces a pending one. */
	public void setAutoScreenChange(final int nScreenID, int nSeconds) {
		// Only one auto change is pending at a time; a new call replaces the older one.
		cancelAutoScreenChange();
		mAutoScreenChange = new Runnable() {
			@Override
			public void run() {
				// Cleared first, since this runnable is the pending one and has already run.
				mAutoScreenChange = null;
				setChangeScreen(nScreenID, true);
			}
		};
		// For example, 30 seconds becomes 30000 ms; the long multiplication cannot overflow int.
		mHandler.postDelayed(mAutoScreenChange, nSeconds * 1000L);
	}

	public void cancelAutoScreenChange() {
		if (mAutoScreenChange != null)
			mHandler.removeCallbacks(mAutoScreenChange);
		mAutoScreenChange = null;
	}

	public void startSystemReboot() {
		try {
			Log.w(TAG, "[startSystemReboot]");
			((PowerManager) getSystemService(Context.POWER_SERVICE)).reboot(null);
		} catch (Exception e) {
			Log.e(TAG, "[Exception] startSystemReboot() : " + e);
		}
	}

	// ----- The guard call: its controller, the guard's chat (TTS and STT), the video surface -----

	public static CallController mCallController;

	/** Told on the main thread when speech output ends or fails, and what speech recognition hears. */
	public interface TTSEventListener {
		void onTTSEvent(Enumeration.TTSEVENT eTTSEvent, String strMessage);
	}

	TTSEventListener mTTSEventListener;
	/**
	 * Null outside a guard chat; built by message 180 and released by 190.
	 */
	TextToSpeech mTextToSpeech;
	SpeechRecognizer mSpeechRecognizer;
	SurfaceView mVideoSurface;

	public void setTTSEventListener(TTSEventListener listener) {
		mTTSEventListener = listener;
	}

	public void releaseTTSEventListener() {
		mTTSEventListener = null;
	}

	void sendTTSEvent(final Enumeration.TTSEVENT eTTSEvent, final String strMessage) {
		// TTS and recognition callbacks may come on other threads; posting moves them to the main
		// thread, and the listener is read only on delivery, so one released in the meantime gets
		// nothing.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "[sendTTSEvent] " + eTTSEvent + " [" + strMessage + "]");
				if (mTTSEventListener != null)
					mTTSEventListener.onTTSEvent(eTTSEvent, strMessage);
			}
		});
	}

	/** Speaks strText; its end gives TTS_SPEECH_END. */
	public void playTTS(String strText) {
		try {
			// QUEUE_FLUSH cuts off anything still being spoken; the id "chat" comes back as the
			// message of TTS_SPEECH_END. Before message 180 the engine is null and the exception
			// is only logged.
			mTextToSpeech.speak(strText, TextToSpeech.QUEUE_FLUSH, null, "chat");
		} catch (Exception e) {
			Log.e(TAG, "[Exception] playTTS(...) : " + e);
		}
	}

	/** Listens for the visitor's reply: STT_READY, then STT_SUCCESS with the text heard, or STT_ERROR. */
	public void startSTT() {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.KOREA.toLanguageTag());
			// SpeechRecognizer must be used on the main thread; callers reach it there through the
			// screens.
			mSpeechRecognizer.startListening(intent);
		} catch (Exception e) {
			Log.e(TAG, "[Exception] startSTT() : " + e);
		}
	}

	/**
	 * 180: prepares TTS and STT for a chat with the guard; 190: releases them. Handled before what
	 * is already waiting on the main thread, such as the chat's first message.
	 */
	public void sendHandlerMsg(int nWhat, int nArg1, int nArg2) {
		// Going to the front puts this message ahead of anything already queued, so the engines
		// exist before a posted chat message tries to use them.
		mChatHandler.sendMessageAtFrontOfQueue(mChatHandler.obtainMessage(nWhat, nArg1, nArg2));
	}

	final Handler mChatHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "[mChatHandler] what [" + msg.what + "]");
			try {
				if (msg.what == 180) {
					if (mTextToSpeech == null) {
						// TextToSpeech starts up asynchronously: the language is set only when
						// onInit reports SUCCESS, and speech asked for earlier may fail.
						mTextToSpeech = new TextToSpeech(MainActivity.this, new TextToSpeech.OnInitListener() {
							@Override
							public void onInit(int nStatus) {
								if (nStatus == TextToSpeech.SUCCESS)
									mTextToSpeech.setLanguage(Locale.KOREA);
							}
						});
						// Without this listener, the end of speech would never produce
						// TTS_SPEECH_END or TTS_ERROR.
						mTextToSpeech.setOnUtteranceProgressListener(mUtteranceListener);
					}
					if (mSpeechRecognizer == null) {
						mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
						mSpeechRecognizer.setRecognitionListener(mRecognitionListener);
					}
				} else if (msg.what == 190) {
					// Nulling after shutdown and destroy lets the next 180 build fresh engines
					// instead of reusing dead ones.
					if (mTextToSpeech != null)
						mTextToSpeech.shutdown();
					mTextToSpeech = null;
					if (mSpeechRecognizer != null)
						mSpeechRecognizer.destroy();
					mSpeechRecognizer = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "[Exception] mChatHandler : " + e);
			}
		}
	};

	final UtteranceProgressListener mUtteranceListener = new UtteranceProgressListener() {
		@Override
		public void onStart(String strUtteranceID) {
		}

		@Override
		public void onDone(String strUtteranceID) {
			sendTTSEvent(Enumeration.TTSEVENT.TTS_SPEECH_END, strUtteranceID);
		}

		@Override
		public void onError(String strUtteranceID) {
			sendTTSEvent(Enumeration.TTSEVENT.TTS_ERROR, strUtteranceID);
		}
	};

	final RecognitionListener mRecognitionListener = new RecognitionListener() {
		@Override
		public void onReadyForSpeech(Bundle params) {
			sendTTSEvent(Enumeration.TTSEVENT.STT_READY, "");
		}

		@Override
		public void onResults(Bundle results) {
			ArrayList<String> astrTexts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// The recognizer lists its guesses best first; a missing or empty list is reported as
			// STT_ERROR with an empty message.
			if (astrTexts == null || astrTexts.isEmpty())
				sendTTSEvent(Enumeration.TTSEVENT.STT_ERROR, "");
			else
				sendTTSEvent(Enumeration.TTSEVENT.STT_SUCCESS, astrTexts.get(0));
		}

		@Override
		public void onError(int nError) {
			// The recognizer's error code is passed on as text in the message.
			sendTTSEvent(Enumeration.TTSEVENT.STT_ERROR, String.valueOf(nError));
		}

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onRmsChanged(float fRms) {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onPartialResults(Bundle results) {
		}

		@Override
		public void onEvent(int nEventType, Bundle params) {
		}
	};

	/** Logs the heap in use. */
	public void checkMemoryUsage() {
		Runtime runtime = Runtime.getRuntime();
		// Bytes are divided by 1024 in integer math, so 1536 bytes logs as 1 KB.
		Log.i(TAG, "[checkMemoryUsage] heap used [" + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KB], total ["
				+ runtime.totalMemory() / 1024 + " KB], max [" + runtime.maxMemory() / 1024 + " KB]");
	}

	/** Powers the analog camera and shows its video surface (behind the screen's views), or the reverse. */
	public void ctrlVideoSurface(boolean bShow) {
		try {
			// The camera power follows bShow on every call, even when the surface is already in
			// that state.
			mIOInterface.setAnalogCameraPower(bShow);
			// The surface is created once and added at index 0 of the root layout's parent, so it
			// draws under the screens; its size comes from the model table, 480x272 for model 0.
			if (mVideoSurface == null) {
				mVideoSurface = new SurfaceView(this);
				((ViewGroup) mRootLayout.getParent()).addView(mVideoSurface, 0, new ViewGroup.LayoutParams(
						Declare.DeviceInfo.getScreenSizeFullW(Configure.ConfigValue.DEVICE_MODELTYPE), Declare.DeviceInfo.getScreenSizeFullH(Configure.ConfigValue.DEVICE_MODELTYPE)));
			}
			// GONE hides the surface but keeps it, so the next show reuses it.
			mVideoSurface.setVisibility(bShow ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			Log.e(TAG, "[Exception] ctrlVideoSurface(...) : " + e);
		}
	}
}
