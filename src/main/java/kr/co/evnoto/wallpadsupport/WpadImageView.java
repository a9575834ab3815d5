/*
 * Builds an ImageView with fixed width and height layout params, a background colour, one image
 * resource stretched to fill the box regardless of aspect ratio, a visibility and a view id.
 */
package kr.co.evnoto.wallpadsupport;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

/** An ImageView of a fixed size showing one drawable. */
public class WpadImageView extends ImageView {

	public WpadImageView(Context context, int nBackColor, int w, int h, int nResID, int nVisibility, int nID) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(w, h));
		setBackgroundColor(nBackColor);
		setScaleType(ScaleType.FIT_XY);
		setImageResource(nResID);
		setVisibility(nVisibility);
		setId(nID);
	}
}
