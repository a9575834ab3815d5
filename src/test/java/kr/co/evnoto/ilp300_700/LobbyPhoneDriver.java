package kr.co.evnoto.ilp300_700;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import kr.co.evnoto.ilp300_700.global.Global;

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
		startServices();
	}

	/** Creates and starts the services the app asked for, as the system does. */
	@SuppressWarnings("unchecked")
	void startServices() {
		for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
			try {
				Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets real time pass, the main looper running, until done or millis are over; whether done. */
	public static boolean runUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The broadcasts the app sent with this action, oldest first. */
	public List<Intent> broadcasts(String action) {
		List<Intent> list = new ArrayList<>();
		for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				list.add(intent);
		return list;
	}

	/** Whether the screen logging under tag got a broadcast with this action in its onBrReceive. */
	public static boolean screenGot(String tag, String action) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains("[onBrReceive]") && item.msg.contains(action))
				return true;
		return false;
	}

	int nBroadcastsShown;

	/** The broadcasts sent since the last call: the action's last part and the bytes it carries. */
	public List<String> takeBroadcasts() {
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		List<String> list = new ArrayList<>();
		for (Intent intent : sent.subList(nBroadcastsShown, sent.size())) {
			StringBuilder line = new StringBuilder(intent.getAction().replaceAll(".*\\.", ""));
			if (intent.getExtras() != null)
				for (String key : intent.getExtras().keySet())
					if (intent.getExtras().get(key) instanceof byte[])
						line.append(' ').append(Global.printHexs((byte[]) intent.getExtras().get(key)));
			list.add(line.toString());
		}
		nBroadcastsShown = sent.size();
		return list;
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
	public boolean waitFor(BooleanSupplier condition) {
		return runUntil(condition, 5000);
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
		List<String> broadcasts = takeBroadcasts();
		if (!broadcasts.isEmpty())
			line.append(" broadcasts ").append(broadcasts);
		return line.toString();
	}
}
