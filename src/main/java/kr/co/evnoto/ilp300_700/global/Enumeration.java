package kr.co.evnoto.ilp300_700.global;

public class Enumeration {

	/** Which stored password Global.ComparePW checks against. */
	public enum PWTYPE {
		ADMINSETPW
	}
}
