package bssoft.stack.sip;

/**
 * Stand-in for the G.711 codec of the SIP library the lobby phone was built with (package
 * bssoft.stack.sip), which can't be had: ITU-T G.711 mu-law and A-law between 16-bit linear
 * samples and one byte a sample, and the low comfort noise played and sent when there is no
 * sound. Plain Java, so the guard station stand-in uses it too.
 */
public class SIPG711 {
	static final int ULAW_BIAS = 0x84;
	static final int ULAW_CLIP = 32635;

	/** Encodes n samples of src to mu-law at dst[nOffset...]; gives the bytes written. */
	public static int encode2ULaw(short[] src, int n, byte[] dst, int nOffset) {
		for (int i = 0; i < n; i++)
			dst[nOffset + i] = linear2ulaw(src[i]);
		return n;
	}

	/** Encodes n samples of src to A-law at dst[nOffset...]; gives the bytes written. */
	public static int encode2ALaw(short[] src, int n, byte[] dst, int nOffset) {
		for (int i = 0; i < n; i++)
			dst[nOffset + i] = linear2alaw(src[i]);
		return n;
	}

	public static byte linear2ulaw(int nSample) {
		int nSign = (nSample >> 8) & 0x80;
		if (nSign != 0)
			nSample = -nSample;
		if (nSample > ULAW_CLIP)
			nSample = ULAW_CLIP;
		nSample += ULAW_BIAS;
		int nExponent = 7;
		for (int nMask = 0x4000; (nSample & nMask) == 0 && nExponent > 0; nMask >>= 1)
			nExponent--;
		int nMantissa = (nSample >> (nExponent + 3)) & 0x0F;
		return (byte) ~(nSign | (nExponent << 4) | nMantissa);
	}

	public static byte linear2alaw(int nSample) {
		int nMask;
		nSample >>= 3;
		if (nSample >= 0) {
			nMask = 0xD5;
		} else {
			nMask = 0x55;
			nSample = -nSample - 1;
		}
		int nSegment = 0;
		while (nSegment < 8 && nSample >= (0x20 << nSegment))
			nSegment++;
		if (nSegment >= 8)
			return (byte) (0x7F ^ nMask);
		int nValue = nSegment << 4;
		nValue |= (nSegment < 2) ? (nSample >> 1) & 0x0F : (nSample >> nSegment) & 0x0F;
		return (byte) (nValue ^ nMask);
	}

	public static short ulaw2linear(byte bCode) {
		int nCode = ~bCode & 0xFF;
		int nSample = (((nCode & 0x0F) << 3) + ULAW_BIAS) << ((nCode & 0x70) >> 4);
		return (short) ((nCode & 0x80) != 0 ? ULAW_BIAS - nSample : nSample - ULAW_BIAS);
	}

	public static short alaw2linear(byte bCode) {
		int nCode = (bCode ^ 0x55) & 0xFF;
		int nSample = (nCode & 0x0F) << 4;
		int nSegment = (nCode & 0x70) >> 4;
		if (nSegment == 0)
			nSample += 8;
		else if (nSegment == 1)
			nSample += 0x108;
		else
			nSample = (nSample + 0x108) << (nSegment - 1);
		return (short) ((nCode & 0x80) != 0 ? nSample : -nSample);
	}

	/**
	 * Decodes n G.711 bytes of src (mu-law when bULaw, else A-law) to 16-bit little-endian linear
	 * samples in dst; gives the bytes written.
	 */
	public static int decode2Linear(boolean bULaw, byte[] src, int nOffset, int n, byte[] dst) {
		for (int i = 0; i < n; i++) {
			short nSample = bULaw ? ulaw2linear(src[nOffset + i]) : alaw2linear(src[nOffset + i]);
			dst[2 * i] = (byte) nSample;
			dst[2 * i + 1] = (byte) (nSample >> 8);
		}
		return 2 * n;
	}

	/** Fills nSize bytes of buffer with comfort noise: 16-bit little-endian samples within +-16. */
	public static void getPCMLinearComportableNoise(byte[] buffer, int nSize) {
		int nSeed = 12345;
		for (int i = 0; i + 1 < nSize; i += 2) {
			nSeed = nSeed * 1103515245 + 12345;
			int nSample = ((nSeed >> 16) & 0x1F) - 16;
			buffer[i] = (byte) nSample;
			buffer[i + 1] = (byte) (nSample >> 8);
		}
	}
}
