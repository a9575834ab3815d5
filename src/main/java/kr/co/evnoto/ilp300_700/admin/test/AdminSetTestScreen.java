/*
 * Shows an administrator test menu of eight entries, four per page, on a wallpad screen and sends
 * the user to the chosen test screen. The constructor builds a background, a title, a guide and
 * four text rows. It then fills the rows for the starting page, which comes from
 * Global.nAdminSetPageNumber. Key presses move between pages or open a screen by ID, and the
 * current page is written back to that global first, so reopening this screen shows the same page.
 * A paging counter (nCurrentPage, from 1 to nTotalPage) is shared by the key handler, the paging
 * methods and SetPageScreen, which turns it into a slice of the menu array.
 */
package kr.co.evnoto.ilp300_700.admin.test;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

public class AdminSetTestScreen extends WpadScreen {

	String TAG = "AdminSetTestScreen"; 
	boolean bLOG = true;
	boolean bLOG_DEBUG = false;
	boolean bLOG_INFO = false;

	int nFontSize_Instruction = 28;
	int nFontSize_Guide = 14;	
	boolean bFontNonBold = false;
	boolean bFontBold = true;
	
	String strText_Title = "";
	String strText_Guide = " * : 이전 페이지 이동\n# : 다음 페이지 이동";
	String strText_Line_01 = "";
	String strText_Line_02 = "";
	String strText_Line_03 = "";
	String strText_Line_04 = "";
	String strTitle_AdminSetting = "시험기능";
	
	/**
	 * Menu labels in display order; the number shown on a row is the array index plus one, and
	 * onKeyDown routes digits 1 to 8 to these same entries.
	 */
	String[] AstrMenu_AdminTest = {
			"문열림", 
			"내부/외부 센서", 
			"카메라",
			"네트워크", 
			"카드리더",
			"통화시험모드",
			"Google Launcher",
			"RS-485 통신 시험"
			};	
	
	
	/**
	 * Page count, computed once in Initialize from nMenuCnt and nMenuPerPage; PageUp and PageDown
	 * use it as the wrap point.
	 */
	int nTotalPage = 0;
	/**
	 * One-based page number; SetPageScreen works out the first menu index from it, so page 1
	 * starts at index 0.
	 */
	int nCurrentPage = 0;
	int nMenuCnt = 0;
	int nMenuPerPage = 4;

	Context mContext;
	
	WpadImageView Image_Background;
	WpadTextView Text_Title;
	WpadTextView Text_Guide;
	WpadTextView Text_Line_01;
	WpadTextView Text_Line_02;
	WpadTextView Text_Line_03;
	WpadTextView Text_Line_04;
	
	/**
	 * The context is later cast to MainActivity, so this screen expects to be created by that
	 * activity; any failure is caught and logged below.
	 */
	public AdminSetTestScreen(Context context, RelativeLayout relativelayout) {
		super(context, relativelayout);

		// Initialize must run first because it sets strText_Title and the page count. updateScreen
		// must run after all four row views exist, because SetPageScreen writes to them.
		try {
			LOG("------------------ [START - AdminSetTestScreen] -------------------");
			
			mContext = context;

			// Initialize
			Initialize();
			
			// Background
			ViewRegistration(relativelayout, Image_Background = new WpadImageView(context, 0, Declare.DeviceInfo.getScreenSizeFullW(Configure.ConfigValue.DEVICE_MODELTYPE), Declare.DeviceInfo.getScreenSizeFullH(Configure.ConfigValue.DEVICE_MODELTYPE), R.drawable.bg_back, View.VISIBLE, 131100), 0, 0);
			
			// Title
			ViewRegistration(relativelayout, Text_Title = new WpadTextView(context, false, getPosition(131200).W, getPosition(131200).H, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.WHITE, nFontSize_Instruction, bFontBold, 131200), getPosition(131200).X,getPosition(131200).Y);
			Text_Title.setText(strText_Title);
			
			// GUIDE
			ViewRegistration(relativelayout, Text_Guide = new WpadTextView(context, false, getPosition(131201).W, getPosition(131201).H, Gravity.LEFT, Color.parseColor("#7d7d7d"), nFontSize_Guide, bFontNonBold, 131201), getPosition(131201).X,getPosition(131201).Y);
			Text_Guide.setText(strText_Guide);
			
			// Line 01
			ViewRegistration(relativelayout, Text_Line_01 = new WpadTextView(context, false, getPosition(131202).W, getPosition(131202).H, Gravity.LEFT, Color.WHITE, nFontSize_Instruction, bFontNonBold, 131202), getPosition(131202).X,getPosition(131202).Y);
			Text_Line_01.setText(strText_Line_01);
			ViewRegistration(relativelayout, Text_Line_02 = new WpadTextView(context, false, getPosition(131203).W, getPosition(131203).H, Gravity.LEFT, Color.WHITE, nFontSize_Instruction, bFontNonBold, 131203), getPosition(131203).X,getPosition(131203).Y);
			Text_Line_02.setText(strText_Line_02);
			ViewRegistration(relativelayout, Text_Line_03 = new WpadTextView(context, false, getPosition(131204).W, getPosition(131204).H, Gravity.LEFT, Color.WHITE, nFontSize_Instruction, bFontNonBold, 131204), getPosition(131204).X,getPosition(131204).Y);
			Text_Line_03.setText(strText_Line_03);
			ViewRegistration(relativelayout, Text_Line_04 = new WpadTextView(context, false, getPosition(131205).W, getPosition(131205).H, Gravity.LEFT, Color.WHITE, nFontSize_Instruction, bFontNonBold, 131205), getPosition(131205).X,getPosition(131205).Y);
			// The rows set here are replaced at once by updateScreen, which adds numbers and picks
			// the entries for the current page.
			Text_Line_04.setText(strText_Line_04);
			
			// Update
			updateScreen();

			// Screen Auto Close Setting
			((MainActivity)mContext).setAutoScreenChange(101000, MainActivity.nAdminScreenTimeout);
		} catch (Exception e) {
			Log.e(TAG, "[Exception] AdminSetTestScreen(...) : " + e);
			e.printStackTrace();
		}
	}

	private void LOG(String strMsg) {
		if (bLOG == true)
		Log.v(TAG, strMsg);
	}
	
	private void LOG_DEBUG(String strMsg) {
		if (bLOG_DEBUG == true)
		Log.d(TAG, strMsg);
	}
	
	private void LOG_INFO(String strMsg) {
		if (bLOG_INFO == true)
		Log.i(TAG, strMsg);
	}
	
	/**
	 * Loads the saved page and sets the title. It also computes the page count, so it must run
	 * before paging or SetPageScreen is used.
	 */
	protected void Initialize() {
		try {

			// PageNum Setting
			nCurrentPage = Global.nAdminSetPageNumber;
			
			// String Setting
			strText_Title = strTitle_AdminSetting;
			// These unnumbered first-page labels are only starting values; SetPageScreen
			// overwrites all four rows.
			strText_Line_01 = AstrMenu_AdminTest[0];
			strText_Line_02 = AstrMenu_AdminTest[1];
			strText_Line_03 = AstrMenu_AdminTest[2];
			strText_Line_04 = AstrMenu_AdminTest[3];
			
			// Menu Count Setting
			nMenuCnt = AstrMenu_AdminTest.length;
			Log.d(TAG, "[Initialize] nMenuCnt = " + nMenuCnt);
			
			// Total Page Number Setting
			if(nMenuCnt % nMenuPerPage != 0) {
				// Ceiling division: with 8 entries and 4 per page the remainder is 0, giving 2
				// pages; 9 entries would give 8/4 + 1 = 3.
				nTotalPage = (nMenuCnt / nMenuPerPage) + 1;
			}else {
				nTotalPage = (nMenuCnt / nMenuPerPage);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "[Exception] Initialize() : " + e);
			e.printStackTrace();
		}
    }

    @Override
    protected void onClose() {
		try {
			LOG("------------------ [onClose - AdminSetTestScreen] -------------------");
		} catch (Exception e) {
			Log.e(TAG, "[Exception] onClose() : " + e);
			e.printStackTrace();
		}
	    super.onClose();
    }

    @Override
    protected void onBrReceive(Intent intent) {

    	try {

    		LOG("[onBrReceive] Intent : " + intent); 
    		
	    } catch (Exception e) {
	      Log.e(TAG, "[Exception] onBrReceive(...) : " + e);
	      e.printStackTrace();
	    }
	    super.onBrReceive(intent);
    }

	@Override
	protected void onKeyDown(int keyCode, KeyEvent event) {
		try {

			LOG("[onKeyDown] keyCode [" + keyCode + "], event [" + event + "]");
			
			// Digit keys are checked against the current page, so each page accepts only the
			// numbers it shows: 1 to 4 on page 1 and 5 to 8 on page 2. Other digits, or a page
			// outside 1 and 2, do nothing.
			if ((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9)) {
				
				switch(nCurrentPage) {
				case 1:
					switch (keyCode) {
						case KeyEvent.KEYCODE_1:
							{
								// Saves the page before leaving, so Initialize restores it when
								// this screen is built again.
								Global.nAdminSetPageNumber = nCurrentPage;
								super.setChangeScreen(300000);
								break;
							}
						case KeyEvent.KEYCODE_2:
							{
								Global.nAdminSetPageNumber = nCurrentPage;
								super.setChangeScreen(302000);
								break;
							}
						case KeyEvent.KEYCODE_3:
							{
								Global.nAdminSetPageNumber = nCurrentPage;
								super.setChangeScreen(303000);
								break;
							}
						case KeyEvent.KEYCODE_4:
							{
								Global.nAdminSetPageNumber = nCurrentPage;
								super.setChangeScreen(304000);
								break;
							}
					}
					break;
				case 2:
					switch (keyCode) {	
						case KeyEvent.KEYCODE_5:
							{
								Global.nAdminSetPageNumber = nCurrentPage;
								super.setChangeScreen(306000);
								break;
							}
						case KeyEvent.KEYCODE_6:
							{
								Global.nAdminSetPageNumber = nCurrentPage;
								super.setChangeScreen(308000);
								break;
							}
						
						case KeyEvent.KEYCODE_7:
							{
								Global.nAdminSetPageNumber = nCurrentPage;
								super.setChangeScreen(309000);
								break;
							}
						case KeyEvent.KEYCODE_8:
							{
								Global.nAdminSetPageNumber = nCurrentPage;
								super.setChangeScreen(310000);
								break;
							}
							
					}
					break;
				}				

			} 
			else if (keyCode == KeyEvent.KEYCODE_A) { 
				// KEYCODE_A moves to the previous page and KEYCODE_B to the next; both wrap
				// around.
				PageDown();
			}		
			else if (keyCode == KeyEvent.KEYCODE_B) { 				
				PageUp();
			}			
			else {

				// E or G leaves the test menu for screen 108000 without saving the page.
				if(keyCode == KeyEvent.KEYCODE_E || keyCode == KeyEvent.KEYCODE_G) { 
					{
						super.setChangeScreen(108000);
					}
				}
			}
			
			// Runs after every key, including non-paging ones and those that have just asked for a
			// screen change, so the rows always match nCurrentPage.
			updateScreen();
    	} catch (Exception e) {
    		Log.e(TAG, "[Exception] onKeyDown(...) : " + e);
    		e.printStackTrace();
    	}
		// Called outside the try, so the base class gets every key even when handling here threw.
		super.onKeyDown(keyCode, event);
	}
	
	protected void updateScreen() {
		try {
			
			// 페이지 범위를 기반으로 현재 페이지에 해당하는 String 설정
			SetPageScreen();
		} catch (Exception e) {
			Log.e(TAG, "[Exception] updateScreen()");
			e.printStackTrace();
		}
	}

	// 다음 페이지 함수
	protected void PageUp() {
		
		try {
			
			LOG("[PageUp] nCurrentPage [" + nCurrentPage + "], nTotalPage [" + nTotalPage + "]");
			
			// Wraps forward: on page 2 of 2 the counter returns to 1 instead of going past the
			// last page.
			if(nCurrentPage < nTotalPage) {
				nCurrentPage++;
			}
			else {
				nCurrentPage = 1;
			}
			
		} catch (Exception e) {
			Log.e(TAG, "[Exception] PageUp() : " + e);
			e.printStackTrace();
		}
	}
	
	// 이전 페이지 함수
	protected void PageDown() {
		
		try {
			
			LOG("[PageDown] nCurrentPage [" + nCurrentPage + "], nTotalPage [" + nTotalPage + "]");
			
			// Wraps backward: from page 1 it jumps to nTotalPage, which is 2 for the current menu.
			if(nCurrentPage > 1) {
				nCurrentPage--;
			}
			else {
				nCurrentPage = nTotalPage;
			}
			
		} catch (Exception e) {
			Log.e(TAG, "[Exception] PageDown() : " + e);
			e.printStackTrace();
		}
	}
	
	// 페이지 내용 변경 함수
	protected void SetPageScreen() {
		
		try {
			
			// Menu String Setting
			int nMenuIndex = (nCurrentPage * nMenuPerPage) - nMenuPerPage;
			// Worked example: page 2 gives (2 * 4) - 4 = 4, so rows show "5] ", "6] ", "7] " and
			// "8] " with array entries 4 to 7.
			LOG("[SetPageScreen] nCurrentPage [" + nCurrentPage + ", nMenuIndex [" + nMenuIndex + "], nMenuCnt [" + nMenuCnt + "]");
			
			// Each of the four blocks moves the index forward by one only while entries remain,
			// then uses the new value as the shown number and index minus one as the array slot. A
			// short last page leaves its remaining rows blank.
			if(nMenuIndex < nMenuCnt) {
				nMenuIndex++;
				strText_Line_01 = nMenuIndex + "] " + AstrMenu_AdminTest[nMenuIndex - 1];
			}else {
				strText_Line_01 = "";
			}
			
			if(nMenuIndex < nMenuCnt) {
				nMenuIndex++;
				strText_Line_02 = nMenuIndex + "] " + AstrMenu_AdminTest[nMenuIndex - 1];
			}else {
				strText_Line_02 = "";
			}
			
			if(nMenuIndex < nMenuCnt) {
				nMenuIndex++;
				strText_Line_03 = nMenuIndex + "] " + AstrMenu_AdminTest[nMenuIndex - 1];
			}else {
				strText_Line_03 = "";
			}
			
			if(nMenuIndex < nMenuCnt) {
				nMenuIndex++;
				strText_Line_04 = nMenuIndex + "] " + AstrMenu_AdminTest[nMenuIndex - 1];
			}else {
				strText_Line_04 = "";
			}
			
			// 현재 페이지의 메뉴 String을 화면에 적용
			Text_Line_01.setText(strText_Line_01);
			Text_Line_02.setText(strText_Line_02);
			Text_Line_03.setText(strText_Line_03);
			Text_Line_04.setText(strText_Line_04);
			
		} catch (Exception e) {
			Log.e(TAG, "[Exception] SetPageScreen() : " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the layout box for a view ID; any ID not listed gets the full 480 by 272 area set
	 * before the switch.
	 */
	protected DataClasses.POSITION getPosition(int id) {
		
		DataClasses.POSITION Res = new DataClasses.POSITION();
		Res.SetPosition(0, 0, 480, 272);
		
		try{
			switch(id){
				case 131100 : {
					Res.SetPosition(0, 0, 480, 272);
				}break;
				case 131200 : {
					Res.SetPosition(0, 24, 480, 40);
				}break;
				case 131201 : {
					Res.SetPosition(350, 25, 130, 40);
				}break;
				case 131202 : {
					// The four menu rows are 40 pixels high and start 49 pixels apart (73, 122,
					// 171, 220), so they stack evenly below the title.
					Res.SetPosition(30, 73, 450, 40);
				}break;
				case 131203 : {
					Res.SetPosition(30, 122, 450, 40);
				}break;
				case 131204 : {
					Res.SetPosition(30, 171, 450, 40);
				}break;
				case 131205 : {
					Res.SetPosition(30, 220, 450, 40);
				}break;
			}	
		}catch(Exception e){
			Log.e(TAG, "[Exception] getPosition() : " + e);
			e.printStackTrace();
		}
		
		return Res;
	}
}
