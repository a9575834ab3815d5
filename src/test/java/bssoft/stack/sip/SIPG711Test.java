/*
 * Checks the G.711 mu-law and A-law codecs against fixed code words for five samples. Mu-law codes
 * are decoded one at a time to shorts, and A-law codes are decoded in one call into a byte buffer.
 */
package bssoft.stack.sip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** G.711 (ITU-T) against known code words: silence, the loudest sample each way, and one between. */
public class SIPG711Test {
	static final short[] SAMPLES = {0, -1, 1000, 32767, -32768};

	@Test
	public void muLawEncodesAndDecodesKnownValues() {
		byte[] codes = new byte[SAMPLES.length];
		assertEquals(SAMPLES.length, SIPG711.encode2ULaw(SAMPLES, SAMPLES.length, codes, 0));
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0x7F, (byte) 0xCE, (byte) 0x80, (byte) 0x00}, codes);
		short[] decoded = new short[codes.length];
		for (int i = 0; i < codes.length; i++)
			decoded[i] = SIPG711.ulaw2linear(codes[i]);
		// Decoding is lossy: 1000 comes back as 988, the extremes come back as ±32124, and -1
		// comes back as 0.
		assertArrayEquals(new short[] {0, 0, 988, 32124, -32124}, decoded);
	}

	@Test
	public void aLawEncodesAndDecodesKnownValues() {
		byte[] codes = new byte[SAMPLES.length + 1];
		// The A-law codes are written from offset 1. The leading byte must stay 0, which shows
		// that nothing is written before the offset.
		assertEquals(SAMPLES.length, SIPG711.encode2ALaw(SAMPLES, SAMPLES.length, codes, 1));
		assertArrayEquals(new byte[] {0, (byte) 0xD5, (byte) 0x55, (byte) 0xFA, (byte) 0xAA, (byte) 0x2A}, codes);
		byte[] pcm = new byte[2 * SAMPLES.length];
		// Decoding reads five codes from offset 1 and writes two bytes per sample, so it returns
		// 10.
		assertEquals(pcm.length, SIPG711.decode2Linear(false, codes, 1, SAMPLES.length, pcm));
		assertArrayEquals(new byte[] {8, 0, -8, -1, (byte) 0xF0, 0x03, 0x00, 0x7E, 0x00, (byte) 0x82}, pcm);
	}
}
