/*
 * Shows the admin settings menu as numbered pages of four entries on a 480x272 layout and turns
 * remote key presses into screen changes. The constructor runs Initialize to read the saved page
 * and count pages, builds the background, title, guide and four line views, then calls
 * UpdateScreen, which fills the lines through SetPageScreen. onKeyDown either pages with
 * PageUp/PageDown or maps a digit, or a two-digit number entered within two seconds, to a target
 * screen ID. The first digit of a two-digit number sets one of the bMenuNumOver flags and starts
 * KeyTimer, whose finish clears them. Before each menu jump the current page is written to
 * Global.nAdminSetPageNumber, which Initialize reads back.
 */
package kr.co.evnoto.ilp300_700.admin.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import kr.co.evnoto.ilp300_700.MainActivity;
import kr.co.evnoto.ilp300_700.R;
import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.DataClasses;
import kr.co.evnoto.ilp300_700.global.Declare;
import kr.co.evnoto.ilp300_700.global.Global;
import kr.co.evnoto.wallpadsupport.WpadImageView;
import kr.co.evnoto.wallpadsupport.WpadScreen;
import kr.co.evnoto.wallpadsupport.WpadTextView;

/**
 * Extends WpadScreen, whose ViewRegistration, setChangeScreen and lifecycle hooks this class
 * calls; each override here ends by calling the superclass version.
 */
public class AdminSetSettingScreen extends WpadScreen{
	final static String TAG = "AdminSetSettingScreen";
	/**
	 * Only bLOG is on, so LOG writes verbose entries while LOG_DEBUG and LOG_INFO stay silent.
	 */
	boolean bLOG = true;
	boolean bLOG_DEBUG = false;
	boolean bLOG_INFO = false;
	
	private void LOG(String strLog) { if (bLOG) Log.v(TAG, strLog); };
	private void LOG_DEBUG(String strLog) { if (bLOG_DEBUG) Log.d(TAG, strLog); };
	private void LOG_INFO(String strLog) { if (bLOG_INFO) Log.i(TAG, strLog); };
	
	/**
	 * The instruction size is used for the title and the four menu lines, the guide size only for
	 * the guide text.
	 */
	int nFontSize_Instruction = 28;
	int nFontSize_Guide = 14;
	boolean bFontNonBold = false;
	boolean bFontBold = true;
	
	// ================================ [Text] ================================ 
	String strText_Title = "";
	/**
	 * Tells the user that * goes to the previous page and # to the next, matching PageDown on key
	 * 29 and PageUp on key 30 in onKeyDown.
	 */
	String strText_Guide = " * : 이전 페이지 이동\n# : 다음 페이지 이동";
	/**
	 * These four hold the text of the visible menu lines; Initialize seeds them with the first
	 * four raw entries and SetPageScreen replaces them with numbered labels such as "1] ..." for
	 * the current page.
	 */
	String strText_Line_01 = "";
	String strText_Line_02 = "";
	String strText_Line_03 = "";
	String strText_Line_04 = "";
	
	// ================================ [Menu] ================================
	String strTitle_AdminSetting = "\uc124\uc815\uae30\ub2a5";
	/**
	 * An entry's position in this array is its shown menu number minus one, and onKeyDown's digit
	 * map is written against these positions, so inserting or reordering entries needs the same
	 * change in the key map. The 38 entries give ten pages, the last one half full.
	 */
	String[] AstrMenu_AdminSetting = {
			"\ub85c\ube44\ud3f0 \uae30\ubcf8\uc815\ubcf4 \uc124\uc815",
			"\uacbd\ube44\uc2e4\uae30 ID \uc124\uc815",
			"\ub77c\uc778\uc815\ubcf4 \uc124\uc815",
			"\uba54\uc778/\uc11c\ube0c \uc124\uc815",
			"\ucd9c\uc785 \ube44\ubc00\ubc88\ud638 \uc120\ud0dd",
			"\uacf5\uc6a9 \ucd9c\uc785 \ube44\ubc00\ubc88\ud638 \uc124\uc815",
			"\uad00\ub9ac\uc790 \ucd9c\uc785 \ube44\ubc00\ubc88\ud638 \uc124\uc815",
			"\uad00\ub9ac\uc790 \ube44\ubc00\ubc88\ud638 \uc124\uc815",
			"\uc138\ub300 \ud638\ucd9c\ubc94\uc704 \uc124\uc815",
			"\uce74\ub4dc \ucd9c\uc785\ubc94\uc704 \uc124\uc815",
			"\ucd9c\uc785\uce74\ub4dc \ubc1c\uae09\ud69f\uc218",
			"\ud638\ucd9c\uc74c \uc124\uc815",
			"\uc74c\ub7c9 \uc870\uc808",
			"\ubb38\uc5f4\ub9bc \uc2dc\uac04 \uc124\uc815",
			"\ud654\uc7ac \ubb38\uc5f4\ub9bc \uc9c0\uc5f0\uc2dc\uac04 \uc124\uc815",
			"\uc2dc\uac04 \uc124\uc815",
			"\uc808\uc804\ubaa8\ub4dc \uc124\uc815",
			"HeartBeat \uc804\uc1a1",
			"\ub85c\uadf8\uc815\ubcf4 \uc804\uc1a1",
			"\uc2dc\uc2a4\ud15c \ucd08\uae30\ud654",
			"\ub85c\ube44\ud3f0 \uc5ed\ud560 \uc124\uc815",
			"\ucd9c\uc785\ud1b5\uc81c \uc5f0\ub3d9",
			"\ud0dd\ubc30 \uc5f0\ub3d9",
			"\ub2e8\uc9c0\uad00\ub9ac \uc2dc\uc2a4\ud15c \uc120\ud0dd",
			"\uce74\ub4dc\ub9ac\ub354 \uc120\ud0dd",
			"Elev. \ube44\uc5f0\ub3d9\uce35 \uc124\uc815",
			"IP \ub300\uc5ed \ud655\uc7a5 \uc124\uc815",
			"\uc138\ub300 \ubd84\ub9ac \uc124\uc815",
			"IP \uc218\ub3d9 \uc124\uc815",
			"\uc2a4\ub9c8\ud2b8 \uc790\ub3d9\ubb38 \uc5f0\ub3d9",
			"\ub0b4\ubd80\uc13c\uc11c \uc5f0\ub3d9 \uc124\uc815",
			"ZigBee \uc2e0\ud638 \uac10\ub3c4 \uc124\uc815",
			"\uc9c0\ubb38\uc778\uc2dd \uc5f0\ub3d9 \uc124\uc815",
			"BLE \ucd9c\ub825 \uc124\uc815",
			"\uc6d0\ud328\uc2a4 RSSI \ud14c\uc774\ube14",
			"\uc6d0\ud328\uc2a4 \ud658\uacbd\uc124\uc815",
			"\uc2a4\ub9c8\ud2b8\ud0a4 \ud658\uacbd\uc124\uc815",
			"\ud0c0\uc0ac \uc6d0\ud328\uc2a4 \uc5f0\ub3d9"
	};
	
	// ================================ [Value] ================================
	int nTotalPage = 0;
	/**
	 * Runs from 1 to nTotalPage; SetPageScreen uses it to pick the first entry shown.
	 */
	int nCurrentPage = 0;
	/**
	 * Set from the array length in Initialize; SetPageScreen blanks any line whose index reaches
	 * it.
	 */
	int nMenuCnt = 0;
	/**
	 * Must match the four line views, and the onKeyDown digit map also assumes four items per
	 * page.
	 */
	int nMenuPerPage = 4; // 한 페이지당 메뉴를 4개 뿌려주겠다.
	
	// ================================ [Flag] ================================
	// 두 자리 메뉴 번호: 첫 자리(1, 2, 3, 4) 입력 후 2초 안에 둘째 자리를 입력한다.
	boolean bMenuNumOver9 = false;
	/**
	 * bMenuNumOver9 above marks a first digit 1 (items 10 to 19, set on pages 3 to 5); this one
	 * marks a first digit 2 (items 20 to 29, set on pages 5 to 8).
	 */
	boolean bMenuNumOver19 = false;
	/**
	 * Marks a first digit 3 (items 30 to 39), set on pages 8 to 10.
	 */
	boolean bMenuNumOver29 = false;
	boolean bMenuNumOver39 = false;
	
	// ================================ [WpadTextView] ================================
	static WpadImageView Image_Background;
	/**
	 * The views are static, so they belong to the class rather than to one screen instance, and
	 * each new screen reassigns them in its constructor.
	 */
	static WpadTextView Text_Title;
	static WpadTextView Text_Guide;
	static WpadTextView Text_Line_01;
	static WpadTextView Text_Line_02;
	static WpadTextView Text_Line_03;
	static WpadTextView Text_Line_04;
	
	/**
	 * Created anew by KeyPressTimer for each first digit; it stays null until the first such
	 * press.
	 */
	CountDownTimer KeyTimer;
	
	Context mContext;
	//오버라이드 해야하는 생성자
	public AdminSetSettingScreen(Context context, RelativeLayout parent) {
		super(context, parent);
		// Initialize must run first: it sets strText_Title and the page count that the view setup
		// and UpdateScreen read.
		try {
			LOG("------------------ [START - AdminSetSettingScreen] -------------------");
			mContext = context;
			Initialize();
			
			// The background takes the full screen size from the device model rather than from
			// getPosition, and is placed at the origin.
			ViewRegistration(parent, Image_Background = new WpadImageView(context, 0, Declare.DeviceInfo.getScreenSizeFullW(Configure.ConfigValue.DEVICE_MODELTYPE), Declare.DeviceInfo.getScreenSizeFullH(Configure.ConfigValue.DEVICE_MODELTYPE), R.drawable.bg_back, View.VISIBLE, 129100),0,0);
			// ================================ [Text] ================================
			ViewRegistration(parent, Text_Title = new WpadTextView(context, false, getPosition(129200).W, getPosition(129200).H, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.WHITE, nFontSize_Instruction, bFontBold, 129200), getPosition(129200).X, getPosition(129200).Y);
			Text_Title.setText(strText_Title);
			
			ViewRegistration(parent, Text_Guide = new WpadTextView(context, false, getPosition(129201).W, getPosition(129201).H, Gravity.LEFT, Color.parseColor("#7d7d7d"), nFontSize_Guide, bFontNonBold, 129201), getPosition(129201).X, getPosition(129201).Y);
			Text_Guide.setText(strText_Guide);
			
			// The line views first get the raw entries set in Initialize; UpdateScreen right after
			// replaces them with the numbered labels of the current page.
			ViewRegistration(parent, Text_Line_01 = new WpadTextView(context, false, getPosition(129202).W, getPosition(129202).H, Gravity.LEFT, Color.WHITE, nFontSize_Instruction, bFontNonBold, 129202), getPosition(129202).X, getPosition(129202).Y);
			Text_Line_01.setText(strText_Line_01);
			
			ViewRegistration(parent, Text_Line_02 = new WpadTextView(context, false, getPosition(129203).W, getPosition(129203).H, Gravity.LEFT, Color.WHITE, nFontSize_Instruction, bFontNonBold, 129203), getPosition(129203).X, getPosition(129203).Y);
			Text_Line_02.setText(strText_Line_02);
			
			ViewRegistration(parent, Text_Line_03 = new WpadTextView(context, false, getPosition(129204).W, getPosition(129204).H, Gravity.LEFT, Color.WHITE, nFontSize_Instruction, bFontNonBold, 129204), getPosition(129204).X, getPosition(129204).Y);
			Text_Line_03.setText(strText_Line_03);
			
			ViewRegistration(parent, Text_Line_04 = new WpadTextView(context, false, getPosition(129205).W, getPosition(129205).H, Gravity.LEFT, Color.WHITE, nFontSize_Instruction, bFontNonBold, 129205), getPosition(129205).X, getPosition(129205).Y);
			Text_Line_04.setText(strText_Line_04);

			// Must follow the view setup, because SetPageScreen writes to the line views directly.
			UpdateScreen();
			
			// ================================ [AUTO CHANGE SCREEN] ================================
			((MainActivity)mContext).setAutoScreenChange(101000, MainActivity.nAdminScreenTimeout);
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so construction always completes even if a
			// view could not be set up.
			Log.e(TAG, "[Exception] AdminSetSettingScreen(Context context, RelativeLayout layout)");
			e.printStackTrace();
		}
	}

	@Override
	protected void onClose() {
		// Only logs; the superclass call sits outside the try, so it runs even if logging throws.
		try {
			LOG("------------------ [onClose - AdminSetSettingScreen] -------------------");
		} catch (Exception e) {
			Log.e(TAG, "[Exception] onClose() : " + e);
			e.printStackTrace();
		}
		super.onClose();
	}
	
	@Override
	protected void onBrReceive(Intent intent) {
		// Broadcasts are only logged here; the superclass still receives every intent.
		try {
			LOG("[onBrReceive] Intent : "+intent);
			
		} catch (Exception e) {
			Log.e(TAG, "[Exception] onBrReceive(...) : "+e);
			e.printStackTrace();
		}
		super.onBrReceive(intent);
	}
	
	//리모콘 키 이벤트가 발생한면 동작한다.
	@Override
	protected void onKeyDown(int key, KeyEvent event) {
		// Keys 7 to 16 are the digits 0 to 9 (key = digit + 7). Each page accepts only the menu
		// numbers it shows: page 1 takes digits 1 to 4 (keys 8 to 11) and page 2 takes digits 5 to
		// 8 (keys 12 to 15). From page 3 on, two-digit numbers need a first digit that sets a flag
		// and starts KeyTimer, then a second digit within two seconds. A key that matches no
		// branch only triggers a redraw.
		try {
			if(7 <= key && key <= 16) { // Key_0 ~ Key_9
				if(nCurrentPage == 1) {
					if(key == 8) {
						// Saving the page lets Initialize start on this page when the screen is
						// built again.
						Global.nAdminSetPageNumber = nCurrentPage;
						super.setChangeScreen(112000);
					} else if(key == 9) {
						Global.nAdminSetPageNumber = nCurrentPage;
						super.setChangeScreen(113000);
					} else if(key == 10) {
						Global.nAdminSetPageNumber = nCurrentPage;
						super.setChangeScreen(114000);
					} else if(key == 11) {
						Global.nAdminSetPageNumber = nCurrentPage;
						super.setChangeScreen(115000);
					}
				} else if(nCurrentPage == 2) {
					if(key == 12) {
						Global.nAdminSetPageNumber = nCurrentPage;
						super.setChangeScreen(117000);
					} else if(key == 13) {
						Global.nAdminSetPageNumber = nCurrentPage;
						super.setChangeScreen(118000);
					} else if(key == 14) {
						Global.nAdminSetPageNumber = nCurrentPage;
						super.setChangeScreen(119000);
					} else if(key == 15) {
						Global.nAdminSetPageNumber = nCurrentPage;
						super.setChangeScreen(121000);
					}
				} else if(nCurrentPage == 3) {
					// Page 3 shows items 9 to 12: a single 9 (key 16) opens item 9 at once, while
					// 1 (key 8) arms bMenuNumOver9 and the next 0, 1 or 2 gives 10, 11 or 12.
					if(bMenuNumOver9) {
						// Cancelling stops the pending onFinish for this two-second window.
						if(key == 7) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(123000);
						} else if(key == 8) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(124000);
						} else if(key == 9) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(128000);
						}
					} else {
						if(key == 8) {
							// Dropping any running timer first means a repeated first digit
							// restarts the full two-second window, instead of leaving an older
							// timer to clear the flag early.
							if(KeyTimer != null) {
								KeyTimer.cancel();
								KeyTimer = null;
							}
							KeyPressTimer();
							KeyTimer.start();
							bMenuNumOver9 = true;
						} else if(key == 16) {
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(122000);
						}
					}			
				} else if(nCurrentPage == 4) {
					// Page 4 shows items 13 to 16: after 1 (key 8), digits 3 to 6 (keys 10 to 13)
					// open them.
					if(bMenuNumOver9) {
						if(key == 10) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(129000);
						} else if(key == 11) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(130000);
						} else if(key == 12) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(131000);
						} else if(key == 13) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(132000);
						}
					} else {
						if(key == 8) {
							if(KeyTimer != null) {
								KeyTimer.cancel();
								KeyTimer = null;
							}
							KeyPressTimer();
							KeyTimer.start();
							bMenuNumOver9 = true;
						}
					}							
				} else if(nCurrentPage == 5) {
					// Page 5 shows items 17 to 20, so it accepts two first digits: after 1, digits
					// 7 to 9 (keys 14 to 16) give 17 to 19; after 2 (key 9, bMenuNumOver19), 0
					// gives 20. The bMenuNumOver9 test comes first, so it wins if both flags are
					// set.
					if(bMenuNumOver9) {
						if(key == 14) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(133000);
						} else if(key == 15) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(134000);
						} else if(key == 16) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(135000);
						}
					} else if (bMenuNumOver19) {
						 if (key == 7) {
							 KeyTimer.cancel();
							 Global.nAdminSetPageNumber = nCurrentPage;
							 super.setChangeScreen(137000);
						 }
					} else {
						if(key == 8) {
							if(KeyTimer != null) {
								KeyTimer.cancel();
								KeyTimer = null;
							}
							KeyPressTimer();
							KeyTimer.start();
							bMenuNumOver9 = true;
						} else if(key == 9) {
							if(KeyTimer != null) {
								KeyTimer.cancel();
								KeyTimer = null;
							}
							KeyPressTimer();
							KeyTimer.start();
							bMenuNumOver19 = true;
						}
					}							
				} else if(nCurrentPage == 6) {
					// Page 6 shows items 21 to 24: after 2, digits 1 to 4 (keys 8 to 11).
					if(bMenuNumOver19) {
						if(key == 8) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(140000);
						} else if(key == 9) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(141000);
						} else if(key == 10) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(142000);
						} else if(key == 11) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(143000);
						}
					} 
					else {
						if(key == 9) {
							if(KeyTimer != null) {
								KeyTimer.cancel();
								KeyTimer = null;
							}
							KeyPressTimer();
							KeyTimer.start();
							bMenuNumOver19 = true;
						}
					}							
				} else if(nCurrentPage == 7) {
					// Page 7 shows items 25 to 28: after 2, digits 5 to 8 (keys 12 to 15).
					if(bMenuNumOver19) {
						if(key == 12) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(144000);
						} else if(key == 13) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(145000);
						} else if(key == 14) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(146000);
						} else if(key == 15) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(147000);
						}
					} else {
						if(key == 9) {
							if(KeyTimer != null) {
								KeyTimer.cancel();
								KeyTimer = null;
							}
							KeyPressTimer();
							KeyTimer.start();
							bMenuNumOver19 = true;
						}
					}							
				} else if(nCurrentPage == 8) {
					// Page 8 straddles two decades: item 29 is 2 then 9 (key 16), and items 30 to
					// 32 are 3 (key 10, bMenuNumOver29) then 0, 1 or 2. For example, 3 then 1 is
					// keys 10 and 8, which opens 149000.
					if (bMenuNumOver19) {
						if (key == 16) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(136000);
						}
					} else if (bMenuNumOver29) {		
						if(key == 7) {
								KeyTimer.cancel();
								Global.nAdminSetPageNumber = nCurrentPage;
								super.setChangeScreen(148000);
							}
						else if(key == 8) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(149000);	
						}
						else if(key == 9) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(150000);	
						}
					} else {
						if (key == 9) {
							if(KeyTimer != null) {
								KeyTimer.cancel();
								KeyTimer = null;
							}
							KeyPressTimer();
							KeyTimer.start();
							bMenuNumOver19 = true;
						} 
						else if (key == 10) { 
							if(KeyTimer != null) {
								KeyTimer.cancel();
								KeyTimer = null;
							}
							KeyPressTimer();
							KeyTimer.start();
							bMenuNumOver29 = true;
						} 
					}							
				} else if(nCurrentPage == 9) {
					// Page 9 shows items 33 to 36: after 3, digits 3 to 6 (keys 10 to 13).
					if(bMenuNumOver29) {
						if(key == 10) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(151000);	
						}
						else if(key == 11) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(152000);
						}
						else if(key == 12) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(153000);
						}
						else if(key == 13) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(154000);
						}
					} else {
						if(key == 10) {
							if(KeyTimer != null) {
								KeyTimer.cancel();
								KeyTimer = null;
							}
							KeyPressTimer();
							KeyTimer.start();
							bMenuNumOver29 = true;
						}
					}							
				} else if(nCurrentPage == 10) {
					// Page 10 holds only items 37 and 38: after 3, digits 7 and 8 (keys 14 and
					// 15).
					if(bMenuNumOver29) {
						if(key == 14) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(155000);	
						}
						else if(key == 15) {
							KeyTimer.cancel();
							Global.nAdminSetPageNumber = nCurrentPage;
							super.setChangeScreen(156000);
						}
					} else if (bMenuNumOver39) {
						
					} else {
						if(key == 10) {
							if(KeyTimer != null) {
								KeyTimer.cancel();
								KeyTimer = null;
							}
							KeyPressTimer();
							KeyTimer.start();
							bMenuNumOver29 = true;
						} else if(key == 11) {
							if(KeyTimer != null) {
								KeyTimer.cancel();
								KeyTimer = null;
							}
							KeyPressTimer();
							KeyTimer.start();
							bMenuNumOver39 = true;
						}
					}							
				}
			} else if(key == 29) {	// " * " 
				// Key 29 is handled as * and steps back a page, key 30 as # and steps forward;
				// both wrap around.
				PageDown();
			} else if(key == 30) {	// " # "
				PageUp();
			} else if(key == 33) {
				// Keys 33 and 35 both reset the saved page to 1 before switching to screen 108000,
				// so a later Initialize starts on page 1.
				Global.nAdminSetPageNumber = 1;
				super.setChangeScreen(108000);
			} else if(key == 35) {
				Global.nAdminSetPageNumber = 1;
				super.setChangeScreen(108000);
			}
			// Runs after every key, so the lines match nCurrentPage once paging has changed it.
			UpdateScreen();
		} catch (Exception e) {
			Log.e(TAG, "[Exception] onKeyDown(...) : "+e);
			e.printStackTrace();
		}
		// Called outside the try, so WpadScreen sees every key even when the handling above
		// throws.
		super.onKeyDown(key, event);
	}
	
	// 초기화
	protected void Initialize() {
		try {
			// SetPageScreen reads entries starting at (nCurrentPage - 1) * 4, so a page above
			// nTotalPage yields four blank lines, and page 0 gives a negative index whose
			// exception SetPageScreen's catch swallows.
			nCurrentPage = Global.nAdminSetPageNumber;
			
			strText_Title = strTitle_AdminSetting;								// Page Title
			// These raw entries serve only the first layout pass; UpdateScreen later overwrites
			// them.
			strText_Line_01 = AstrMenu_AdminSetting[0];
			strText_Line_02 = AstrMenu_AdminSetting[1];
			strText_Line_03 = AstrMenu_AdminSetting[2];
			strText_Line_04 = AstrMenu_AdminSetting[3];
			
			nMenuCnt = AstrMenu_AdminSetting.length;
			
			LOG("[Initialize] nMenuCnt = " + nMenuCnt);
			
			// Ceiling division: 38 entries at 4 per page leave a remainder of 2, so nTotalPage =
			// 38 / 4 + 1 = 10.
			if(nMenuCnt % nMenuPerPage != 0) {
				nTotalPage = nMenuCnt / nMenuPerPage + 1;
			} else {
				nTotalPage = nMenuCnt / nMenuPerPage;
			}
		} catch (Exception e) {
			Log.e(TAG, "[Exception] Initialize() : "+e);
			e.printStackTrace();
		}
	}
	
	// ui를 업데이트 해준다.
	protected void UpdateScreen() {
		// Only delegates to SetPageScreen and is the redraw entry point used by the constructor
		// and onKeyDown.
		LOG("[updateScreen] Start!!");
		try {
		// ================================ [메뉴 설정] ================================
			SetPageScreen();
		} catch (Exception e) {
			Log.e(TAG, "[Exception] updateScreen() : "+e);
			e.printStackTrace();
		}
	}
	
	// 페이지업 버튼 이벤트
	protected void PageUp() {
		LOG("[PageUp] Start!!");
		try {
			LOG("[PageUp] nCurrentPage = " + nCurrentPage);
			LOG("[PageUp] nTotalPage = " + nTotalPage);
			// Wraps from the last page back to page 1, so with 10 pages, 10 becomes 1. Only
			// nCurrentPage changes here; the caller's UpdateScreen redraws.
			if(nCurrentPage < nTotalPage) {
				nCurrentPage++;
			} else {
				nCurrentPage = 1;
			}
		} catch (Exception e) {
			Log.e(TAG, "[Exception] PageUp() : "+e);
			e.printStackTrace();
		}
	}
	
	// 페이지다운 버튼 이벤트
	protected void PageDown() {
		LOG("[PageDown] Start!!");
		try {
			LOG("[PageDown] nCurrentPage = " + nCurrentPage);
			LOG("[PageDown] nTotalPage = " + nTotalPage);
			// Wraps from page 1 to the last page and, like PageUp, relies on the caller's
			// UpdateScreen to redraw.
			if(nCurrentPage > 1) {
				nCurrentPage--;
			} else {
				nCurrentPage = nTotalPage;
			}
		} catch (Exception e) {
			Log.e(TAG, "[Exception] PageDown() : "+e);
			e.printStackTrace();
		}
	}
	
	// 페이지를 설정해 준다. (1번 화면, 2번 화면)
	protected void SetPageScreen() {
		try {
			// Index of the first entry on the page, (page - 1) * 4; page 3 gives 8, which is menu
			// numbers 9 to 12.
			int nMenuIndex = nCurrentPage * nMenuPerPage - nMenuPerPage;
			
			LOG("[SetPageScreen] nCurrentPage = " + nCurrentPage);
			LOG("[SetPageScreen] nMenuIndex = " + nMenuIndex);
			LOG("[SetPageScreen] nMenuCnt = " + nMenuCnt);
			
			if(nMenuIndex < nMenuCnt) {
				// The pre-increment turns the 0-based index into the 1-based number shown and
				// advances to the next entry, so the lookup uses nMenuIndex - 1. On page 10 the
				// index starts at 36, giving "37] " and "38] "; then 38 is no longer below
				// nMenuCnt, so Text_Line_03 and Text_Line_04 go blank.
				strText_Line_01 = ++nMenuIndex + "] " +AstrMenu_AdminSetting[nMenuIndex-1];
			} else {
				strText_Line_01 = "";
			}
			if(nMenuIndex < nMenuCnt) {
				strText_Line_02 = ++nMenuIndex + "] " +AstrMenu_AdminSetting[nMenuIndex-1];
			} else {
				strText_Line_02 = "";
			}
			if(nMenuIndex < nMenuCnt) {
				strText_Line_03 = ++nMenuIndex + "] " +AstrMenu_AdminSetting[nMenuIndex-1];
			} else {
				strText_Line_03 = "";
			}
			if(nMenuIndex < nMenuCnt) {
				strText_Line_04 = ++nMenuIndex + "] " +AstrMenu_AdminSetting[nMenuIndex-1];
			} else {
				strText_Line_04 = "";
			}
			
			// Pushing all four strings, blanks included, clears text left over from a fuller page.
			Text_Line_01.setText(strText_Line_01);
			Text_Line_02.setText(strText_Line_02);
			Text_Line_03.setText(strText_Line_03);
			Text_Line_04.setText(strText_Line_04);
			
		} catch (Exception e) {
			Log.e(TAG, "[Exception] SetPageScreen() : "+e);
			e.printStackTrace();
		}
	}
	
	// 키 입력 2초 제한
	protected void KeyPressTimer() {
		// Uses Log.d directly, so it logs whatever bLOG_DEBUG says.
		Log.d(TAG, "[KeyPressTimer] Start!!");
		try {
			// A 2000 ms countdown with a 2000 ms interval acts as a single two-second timeout; it
			// starts only when the caller calls start().
			KeyTimer = new CountDownTimer(2000, 2000) {
				@Override
				public void onTick(long millisUntilFinished) {
					Log.d(TAG, "[KeyPressTimer] onTick!!");
				}
				
				@Override
				public void onFinish() {
					Log.d(TAG, "[KeyPressTimer] onFinish!!");
					// Clearing every flag, not just the one that was set, returns onKeyDown to
					// first-digit mode on any page.
					bMenuNumOver9 = false;
					bMenuNumOver19 = false;
					bMenuNumOver29 = false;
					bMenuNumOver39 = false;
					KeyTimer.cancel();
				}
			};
		} catch (Exception e) {
			Log.e(TAG, "[Exception] KeyPressTimer() : "+e);
			e.printStackTrace();
		}
	}
	
	// position 구하기 메소드
	protected DataClasses.POSITION getPosition(int nID) {
		DataClasses.POSITION position = new DataClasses.POSITION();
		// Unknown IDs fall back to the full 480x272 area.
		position.SetPosition(0, 0, 480, 272);
		try {

			switch (nID) {
			// ================================ [Back] ================================
			case 129100:
				position.SetPosition(0, 0, 480, 272);											// Background
				break;
			// ================================ [Text] ================================
			case 129200:
				position.SetPosition(0, 24, 480, 40);											// Page Title
				break;
			case 129201:
				// The guide occupies the right 130 px of the title band, ending at x = 480.
				position.SetPosition(350, 25, 130, 40);											// Guide
				break;
			case 129202:
				// The menu lines sit 49 px apart (73, 122, 171, 220), each 40 px high, so the last
				// ends at 260 within the 272 px height.
				position.SetPosition(30, 73, 450, 40);											// Line_01
				break;
			case 129203:
				position.SetPosition(30, 122, 450, 40);											// Line_02
				break;
			case 129204:
				position.SetPosition(30, 171, 450, 40);											// Line_03
				break;
			case 129205:
				position.SetPosition(30, 220, 450, 40);											// Line_04
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "[Exception] getPosition(int nID)");
			e.printStackTrace();
		}
		return position;
	}
}
