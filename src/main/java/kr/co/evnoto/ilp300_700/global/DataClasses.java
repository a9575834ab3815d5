package kr.co.evnoto.ilp300_700.global;

public class DataClasses {

	/** A view's box on the screen: x, y, width, height. */
	public static class POSITION {
		public int X = 0;
		public int Y = 0;
		public int W = 0;
		public int H = 0;

		public void SetPosition(int x, int y, int w, int h) {
			X = x;
			Y = y;
			W = w;
			H = h;
		}
	}
}
