package kr.co.evnoto.ilp300_700;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives MainActivity under Robolectric as a user does: keys in; the screen id, what the screen
 * shows and the sounds played come out.
 */
public class LobbyPhoneDriver {
	public final MainActivity activity;
	final List<ShadowMediaPlayer> players = new ArrayList<>();

	public LobbyPhoneDriver() {
		// Every raw sound is taken as a clip of 100 ms
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// An animation (the calling ring) moves only as simulated time passes: frames wait for the
		// clock, and the activity isn't made visible, so no drawing waits for a frame
		ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
	}

	public void press(int... keys) {
		for (int key : keys) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets simulated time pass on the main looper. */
	public void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until the condition holds; false after 5 s. */
	public boolean waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}

	public int screen() {
		return activity.nCurrentScreenID;
	}

	/** Names of the raw sounds played so far, oldest first; the list is emptied. */
	public List<String> takeSounds() {
		List<String> names = new ArrayList<>();
		for (ShadowMediaPlayer player : players)
			names.add(activity.getResources().getResourceEntryName(player.getSourceResId()));
		players.clear();
		return names;
	}

	public List<View> views() {
		List<View> list = new ArrayList<>();
		ViewGroup root = activity.mRootLayout;
		for (int i = 0; i < root.getChildCount(); i++)
			list.add(root.getChildAt(i));
		return list;
	}

	public List<String> texts() {
		List<String> list = new ArrayList<>();
		for (View view : views())
			if (view instanceof TextView)
				list.add(((TextView) view).getText().toString());
		return list;
	}

	/** Resource names of the images shown, hidden ones left out. */
	public List<String> images() {
		List<String> list = new ArrayList<>();
		for (View view : views())
			if (view instanceof ImageView && view.getVisibility() == View.VISIBLE)
				list.add(imageName((ImageView) view));
		return list;
	}

	String imageName(ImageView view) {
		int id = shadowOf(view.getDrawable()).getCreatedFromResId();
		return id == -1 ? "?" : activity.getResources().getResourceEntryName(id);
	}

	/** One line: the screen id, each view (text or image name, and whether hidden) and the sounds played. */
	public String describe() {
		StringBuilder line = new StringBuilder("screen " + screen() + ":");
		for (View view : views()) {
			String what = view instanceof TextView ? "text \"" + ((TextView) view).getText().toString().replace("\n", "\\n") + "\""
					: view instanceof ImageView ? "image " + imageName((ImageView) view) : view.getClass().getSimpleName();
			line.append(" [").append(what).append(view.getVisibility() == View.VISIBLE ? "" : " hidden").append("]");
		}
		if (MainActivity.mIOInterface.getDoorRelay())
			line.append(" door OPEN");
		if (MainActivity.mIOInterface.getAnalogCameraPower())
			line.append(" camera ON");
		if (MainActivity.mIOInterface.getVolumeCtl() != 0)
			line.append(" volume ").append(MainActivity.mIOInterface.getVolumeCtl());
		List<String> sounds = takeSounds();
		if (!sounds.isEmpty())
			line.append(" sounds ").append(sounds);
		return line.toString();
	}
}
