package kr.co.evnoto.wallpadsupport;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Base of every screen. A screen places its views on the host's root layout with
 * ViewRegistration; the host removes them when it changes screen.
 */
public class WpadScreen {

	Context mScreenContext;
	Intent mScreenIntent;
	final ArrayList<View> mViews = new ArrayList<View>();

	public WpadScreen(Context context, RelativeLayout rootlayout) {
		mScreenContext = context;
		if (context instanceof WpadActivity)
			mScreenIntent = ((WpadActivity) context).mScreenIntent;
	}

	/** Adds the view to the layout at x, y with the size it was built with. */
	public void ViewRegistration(RelativeLayout layout, View view, int x, int y) {
		ViewGroup.LayoutParams size = view.getLayoutParams();
		RelativeLayout.LayoutParams params = (size == null)
				? new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				: new RelativeLayout.LayoutParams(size.width, size.height);
		params.leftMargin = x;
		params.topMargin = y;
		layout.addView(view, params);
		mViews.add(view);
	}

	void removeViews() {
		for (View view : mViews) {
			if (view.getParent() instanceof ViewGroup)
				((ViewGroup) view.getParent()).removeView(view);
		}
		mViews.clear();
	}

	/** Asks the host to change to screen nScreenID once the current handler has finished. */
	protected void setChangeScreen(int nScreenID) {
		((WpadActivity) mScreenContext).setChangeScreen(nScreenID, false);
	}

	/** The Intent this screen was opened with. */
	protected Intent getScreenIntent() {
		return mScreenIntent;
	}

	protected void onClose() {
	}

	protected void onBrReceive(Intent intent) {
	}

	protected void onKeyDown(int keyCode, KeyEvent event) {
	}
}
