package kr.co.evnoto.ilp300_700;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays the lobby phone's voice prompts and sounds from res/raw.
 */
public class LobbySound {
	static final String TAG = "LobbySound";

	Context mContext;
	// The voice prompt playing, if any
	MediaPlayer mMentPlayer;
	// The sound repeating, if any
	MediaPlayer mRepeatPlayer;

	public LobbySound(Context context) {
		mContext = context;
	}

	/** Plays a voice prompt; a prompt still playing is stopped first. */
	public void PlayMent_lobby(int nRawID) {
		if (mMentPlayer != null) {
			mMentPlayer.release();
		}
		mMentPlayer = play(nRawID);
	}

	/** Plays a sound alongside whatever else is playing. */
	public void Play_lobby(int nRawID) {
		play(nRawID);
	}

	/** Plays a sound over and over until StopRepeat_lobby; one repeating at a time. */
	public void PlayRepeat_lobby(int nRawID) {
		StopRepeat_lobby();
		mRepeatPlayer = play(nRawID);
		if (mRepeatPlayer == null)
			return;
		mRepeatPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.start();
			}
		});
	}

	public void StopRepeat_lobby() {
		if (mRepeatPlayer != null)
			mRepeatPlayer.release();
		mRepeatPlayer = null;
	}

	MediaPlayer play(int nRawID) {
		MediaPlayer player = MediaPlayer.create(mContext, nRawID);
		if (player == null) {
			Log.e(TAG, "[play] can't play raw resource [" + nRawID + "]");
			return null;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				if (mMentPlayer == mp)
					mMentPlayer = null;
			}
		});
		player.start();
		return player;
	}
}
