package kr.co.evnoto.ilp300_700.global;

public class Enumeration {

	/** Which stored password Global.ComparePW checks against. */
	public enum PWTYPE {
		ADMINSETPW
	}

	/** What the digits typed on the residence screens go to. */
	public enum TARGETINFOINPUTSTEP {
		DONG, HO, DONE
	}

	/** What speech output (TTS) and speech recognition (STT) tell MainActivity's TTSEventListener. */
	public enum TTSEVENT {
		TTS_SPEECH_END, TTS_ERROR, STT_READY, STT_SUCCESS, STT_ERROR
	}
}
