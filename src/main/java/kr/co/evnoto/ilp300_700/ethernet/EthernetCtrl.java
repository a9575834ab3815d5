package kr.co.evnoto.ilp300_700.ethernet;

import kr.co.evnoto.ilp300_700.global.Declare;

public class EthernetCtrl {

	/**
	 * The device's address on the block's network: the first part tells the device type (10 a
	 * residence, 11 a rent room, 12 a guard station), then the dong and the ho's floor and unit.
	 * Only sent to the server as a field; nothing connects to it.
	 */
	public static String makeIPAddress(Declare.DeviceType eType, String strDong, String strHo) {
		int nDong = Integer.parseInt(strDong);
		int nHo = Integer.parseInt(strHo);
		return (10 + eType.ordinal()) + "." + (nDong % 256) + "." + (nHo / 100 % 256) + "." + (nHo % 100);
	}
}
