package kr.co.evnoto.ilp300_700.global;

public class DataClasses {

	/** The residence (or guard) a visitor is calling or entering. */
	public static class RemoteIDInfo {
		public static String strDong = "";
		public static String strHo = "";
		public static int nDong = 0;
		public static int nHo = 0;
		public static boolean bRentRoomSelected = false;
		public static int nHo_Extension = 0;
		public static boolean bAutoCall = false;
		public static String strIP = "";

		public static void InitVariables() {
			strDong = "";
			strHo = "";
			nDong = 0;
			nHo = 0;
			bRentRoomSelected = false;
			nHo_Extension = 0;
			bAutoCall = false;
			strIP = "";
		}
	}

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
