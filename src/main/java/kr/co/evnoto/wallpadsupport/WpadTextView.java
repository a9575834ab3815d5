package kr.co.evnoto.wallpadsupport;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/** A TextView of a fixed size; the text size is in pixels of the device's screen. */
public class WpadTextView extends TextView {

	public WpadTextView(Context context, boolean bSingleLine, int w, int h, int nGravity, int nColor, int nSizePx, boolean bBold, int nID) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(w, h));
		setSingleLine(bSingleLine);
		setGravity(nGravity);
		setTextColor(nColor);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, nSizePx);
		setTypeface(null, bBold ? Typeface.BOLD : Typeface.NORMAL);
		setId(nID);
	}
}
