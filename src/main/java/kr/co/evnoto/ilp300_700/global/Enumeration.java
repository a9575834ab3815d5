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
}
