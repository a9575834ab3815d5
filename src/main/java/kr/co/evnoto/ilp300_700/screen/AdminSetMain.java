/*
 * Shows the admin menu as a title and three numbered lines, and routes number keys to the
 * sub-screens. Initialize fills the text fields and resets Global.nAdminSetPageNumber to 1 before
 * the views are built, because each view's setText reads those fields. Keys 1, 2 and 3 switch to
 * screens 109000, 110000 and 111000. Keys 33 and 35, and the default timeout, return to 101000.
 * Closing the screen clears the shared Global.strInputPW.
 */
package kr.co.evnoto.ilp300_700.screen;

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

public class AdminSetMain extends WpadScreen {
	String TAG = "AdminSetMain";
	boolean bLOG = true;
	boolean bLOG_DEBUG = false;
	boolean bLOG_INFO = true;
	
	Context mContext;

	WpadTextView Text_Title; 
	WpadTextView Text_Line_01;
	WpadTextView Text_Line_02;
	WpadTextView Text_Line_03; 
	WpadImageView Image_Background;
	
	/**
	 * Title and all three menu lines share this size; only the bold flag differs.
	 */
	int nFontSize_Instruction = 28;
	
	boolean bFontNonBold = false;
	boolean bFontBold = true;
	
	/**
	 * These stay empty until Initialize copies the strTitle_ constants in.
	 */
	String strText_Title = "";
	String strText_Line_01 = "";
	String strText_Line_02 = "";
	String strText_Line_03 = "";
	
	String strTitle_AdminMain   = "관리자 메뉴";
	String strTitle_AdminSetting = "1] 설정기능";
	String strTitle_AdminInquiry = "2] 조회기능";
	String strTitle_AdminTest	 = "3] 시험기능";		
	
	public AdminSetMain(Context context, RelativeLayout rootlayout) {
		super(context, rootlayout);
		try {
			LOG("------------------ [START - AdminSetMain] -------------------");
			
			// Must come before the views are built, or the setText calls below would show the
			// empty strings set in the fields' declarations.
			Initialize();
			mContext = context;
			
			// The background is full screen for the model type, using bg_back rather than the
			// bg_black of the password screen.
			this.ViewRegistration(rootlayout, Image_Background = new WpadImageView(
					context, 0, Declare.DeviceInfo.getScreenSizeFullW(Configure.ConfigValue.DEVICE_MODELTYPE),
					Declare.DeviceInfo.getScreenSizeFullH(Configure.ConfigValue.DEVICE_MODELTYPE), R.drawable.bg_back, View.VISIBLE, 128100), 0, 0);

			// The title is centered and bold. The three lines are left-aligned and not bold, 420
			// wide at x 30, with tops at y 84, 134 and 184 (a 50 pixel step for 40 pixel rows).
			this.ViewRegistration(rootlayout, Text_Title = new WpadTextView(
				context, false, getPosition(128200).W, getPosition(128200).H, 
				Gravity.CENTER, Color.WHITE, nFontSize_Instruction, bFontBold, 128200), 
						  getPosition(128200).X, getPosition(128200).Y);	
			Text_Title.setText(strText_Title);
			
			this.ViewRegistration(rootlayout, Text_Line_01 = new WpadTextView(
				context, false, getPosition(128201).W, getPosition(128201).H, 
				Gravity.LEFT, Color.WHITE, nFontSize_Instruction, bFontNonBold, 128201), 
						  getPosition(128201).X, getPosition(128201).Y);
			Text_Line_01.setText(strText_Line_01);

			this.ViewRegistration(rootlayout, Text_Line_02 = new WpadTextView(
				context, false, getPosition(128202).W, getPosition(128202).H, 
				Gravity.LEFT, Color.WHITE, nFontSize_Instruction, bFontNonBold, 128202), 
						  getPosition(128202).X, getPosition(128202).Y);
			Text_Line_02.setText(strText_Line_02);
			
			this.ViewRegistration(rootlayout, Text_Line_03 = new WpadTextView(
				context, false, getPosition(128203).W, getPosition(128203).H, 
				Gravity.LEFT, Color.WHITE, nFontSize_Instruction, bFontNonBold, 128203), 
						  getPosition(128203).X, getPosition(128203).Y);
			Text_Line_03.setText(strText_Line_03);			
						
			((MainActivity	) mContext).setAutoScreenChange(101000, MainActivity.nDefaultScreenTimeout); 
		
		} catch (Exception e) {
			Log.e(TAG, "[Exception] AdminSetMain(...) : " + e);e.printStackTrace();
		}
	}

	private void LOG(String msg) {if (bLOG) {Log.v(TAG, msg);}}
	private void LOG_DEBUG(String msg) {if (bLOG_DEBUG) {Log.d(TAG, msg);}}
	private void LOG_INFO(String msg) {if (bLOG_INFO) {Log.i(TAG, msg);}}

	protected void Initialize() {
		try {
			// Resets the shared page number to 1 each time this menu is built.
			Global.nAdminSetPageNumber = 1;
			strText_Title = strTitle_AdminMain;
			strText_Line_01 = strTitle_AdminSetting;
			strText_Line_02 = strTitle_AdminInquiry;
			strText_Line_03 = strTitle_AdminTest;
			
		} catch (Exception e) {
			Log.e(TAG, "[Exception] Initialize() : " + e);e.printStackTrace();
		}
	}
	
	protected void onClose() {
		try {
			LOG("------------------ [onClose - AdminSetMain] -------------------");
			// Empties the shared password buffer when leaving the menu.
			Global.strInputPW = "";						
		} catch (Exception e) {
			Log.e(TAG, "[Exception] onClose() : " + e);
			e.printStackTrace();
		}
		super.onClose();
	}

	protected void onBrReceive(Intent intent) {
		try {
			LOG("[onBrReceive] Intent : " + intent);
		} catch (Exception e) {
			Log.e(TAG, "[Exception] onBrReceive(...) : " + e);
			e.printStackTrace();
		}
		super.onBrReceive(intent);
	}

	protected void onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Any other key is ignored. The menu text never changes, so no redraw follows a key.
			switch (keyCode) {
			case KeyEvent.KEYCODE_1: // 설정기능
				super.setChangeScreen(109000);
				break;
			case KeyEvent.KEYCODE_2: // 조회기능
				super.setChangeScreen(110000);
				break;
			case KeyEvent.KEYCODE_3: // 시험기능
				super.setChangeScreen(111000);
				break;			
			case 33:
			case 35:
				super.setChangeScreen(101000);
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "[Exception] onKeyDown(...) : " + e);
			e.printStackTrace();
		}
		// The base class receives every key, whether or not a screen change was requested above.
		super.onKeyDown(keyCode, event);
	}

	/**
	 * Works like the password screen's lookup: IDs not listed keep the default 0,0,480,272, and
	 * MODEL_ILP_700 gets zero rectangles for every listed ID. For example, 128202 on another model
	 * gives 30, 134, 420, 40.
	 */
	public DataClasses.POSITION getPosition(int nID){
		DataClasses.POSITION Pos = new DataClasses.POSITION();
		Pos.SetPosition(0, 0, 480, 272);
		
		try {			
			switch(nID){
		
			case 128100:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(0, 0, 480, 272);
				break;							

			case 128200:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else				
					Pos.SetPosition(0, 24, 480, 40);
				break;				
			case 128201:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(30, 84, 420, 40);
				break;
			case 128202:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(30, 134, 420, 40);
				break;
			case 128203:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(30, 184, 420, 40);
				break;				
			}
			
		} catch (Exception e) {
			Log.e(TAG, "[Exception] getPosition() : " + e);
			e.printStackTrace();
		}	
		
		return Pos;
	}
}
