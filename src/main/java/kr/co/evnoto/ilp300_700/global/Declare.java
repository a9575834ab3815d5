package kr.co.evnoto.ilp300_700.global;

public class Declare {

	public enum DeviceType {
		RESIDENCE, RENTRESIDENCE, GUARD
	}

	public static class DeviceInfo {
		// Indexed by the model type: ILP-300, ILP-700
		static final int[] SCREEN_W = {480, 800};
		static final int[] SCREEN_H = {272, 480};

		public static int getScreenSizeFullW(int nModel) {
			return SCREEN_W[nModel];
		}

		public static int getScreenSizeFullH(int nModel) {
			return SCREEN_H[nModel];
		}
	}
}
