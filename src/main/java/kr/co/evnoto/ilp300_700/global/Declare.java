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

	/** Packet header of the fingerprint reader: start code, then the reader's address. */
	public static class FPReaderPacket {
		public static final byte[] STX = {(byte) 0xEF, (byte) 0x01};
		public static final byte[] ID_READER = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
	}

	/** The app's private broadcasts (sent to this package only) and the extras they carry. */
	public static class PrivateBR {
		public static final String FINGERPRINT_DETECTED = "kr.co.evnoto.ilp300_700.FINGERPRINT_DETECTED";
		public static final String FINGERPRINT_DATA = "FINGERPRINT_DATA";
		public static final String RFCARD_DETECTED = "kr.co.evnoto.ilp300_700.RFCARD_DETECTED";
		public static final String RFCARD_DATA = "RFCARD_DATA";
	}
}
