/*
 * Runs the admin-settings password screen, where the user types a PIN and sees one filled box per
 * digit entered. Digit keys append to the shared Global.strInputPW, and UpdateScreen redraws four
 * filled boxes over four blank ones after every key. Key 31 checks the input with Global.ComparePW
 * for ADMINSETPW. A match plays the OK sound and switches to screen 108000; a mismatch clears the
 * input, plays the retry sound and switches to 101000. Keys 33 and 35 go to 101000 without a
 * check, and the screen also returns to 101000 on the default timeout.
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
import kr.co.evnoto.ilp300_700.global.Enumeration;
import kr.co.evnoto.ilp300_700.global.Global;
import kr.co.evnoto.wallpadsupport.WpadImageView;
import kr.co.evnoto.wallpadsupport.WpadScreen;
import kr.co.evnoto.wallpadsupport.WpadTextView;

public class AdminSetAdminPW extends WpadScreen {
	String TAG = "AdminSetAdminPW";
	boolean bLOG = true;
	boolean bLOG_DEBUG = true;
	boolean bLOG_INFO = true;
		
	Context mContext;
	
	WpadImageView Image_Background;		
	WpadImageView Image_AdminPWInput_01;
	WpadImageView Image_AdminPWInput_02;
	WpadImageView Image_AdminPWInput_03;
	WpadImageView Image_AdminPWInput_04;	
	WpadImageView Image_PW_01;
	WpadImageView Image_PW_02;
	WpadImageView Image_PW_03;
	WpadImageView Image_PW_04;

	WpadTextView Text_Instruction;

	/**
	 * Font size for Text_Instruction, the only text view on this screen.
	 */
	int nFontSize = 26;
	String strText_Instruction = "관리자설정 비밀번호를 입력하세요.";
	
	
	public AdminSetAdminPW(Context context, RelativeLayout rootlayout) {
		super(context, rootlayout);
		try {
			LOG("------------------ [START - AdminSetAdminPW] -------------------");	
			
			// Clears the shared input before any view is built, so the UpdateScreen call at the
			// end of the constructor hides all four filled boxes.
			Initialize();
			
			mContext = context;
			
			// The background takes its full-screen size from Declare for the model type rather
			// than from getPosition, so case 127100 is never used here.
			this.ViewRegistration(rootlayout, Image_Background = new WpadImageView(
					context, 0, Declare.DeviceInfo.getScreenSizeFullW(Configure.ConfigValue.DEVICE_MODELTYPE),
					Declare.DeviceInfo.getScreenSizeFullH(Configure.ConfigValue.DEVICE_MODELTYPE), R.drawable.bg_black, View.VISIBLE, 127100), 0,	0);

			// Blank boxes are 74x94 at y 65 and x 68, 158, 248 and 338, a 90 pixel step that
			// leaves 16 pixels between boxes.
			this.ViewRegistration(rootlayout, Image_AdminPWInput_01 = new WpadImageView(
					context, 0, getPosition(127101).W, getPosition(127101).H, R.drawable.box_blank, View.VISIBLE, 127101),	getPosition(127101).X, getPosition(127101).Y);
			this.ViewRegistration(rootlayout, Image_AdminPWInput_02 = new WpadImageView(
					context, 0, getPosition(127102).W, getPosition(127102).H, R.drawable.box_blank, View.VISIBLE, 127102),	getPosition(127102).X, getPosition(127102).Y);
			this.ViewRegistration(rootlayout, Image_AdminPWInput_03 = new WpadImageView(
					context, 0, getPosition(127103).W, getPosition(127103).H, R.drawable.box_blank, View.VISIBLE, 127103),	getPosition(127103).X, getPosition(127103).Y);
			this.ViewRegistration(rootlayout, Image_AdminPWInput_04 = new WpadImageView(
					context, 0, getPosition(127104).W, getPosition(127104).H, R.drawable.box_blank, View.VISIBLE, 127104),	getPosition(127104).X, getPosition(127104).Y);
			
			// Filled boxes use the same rectangles as the blank ones and are registered after
			// them, so they draw on top. They are created VISIBLE, and UpdateScreen hides the ones
			// not yet reached.
			this.ViewRegistration(rootlayout, Image_PW_01 = new WpadImageView(
					context, 0, getPosition(127105).W, getPosition(127105).H, R.drawable.box_pw, View.VISIBLE, 127105),	getPosition(127105).X, getPosition(127105).Y);
			this.ViewRegistration(rootlayout, Image_PW_02 = new WpadImageView(
					context, 0, getPosition(127106).W, getPosition(127106).H, R.drawable.box_pw, View.VISIBLE, 127106),	getPosition(127106).X, getPosition(127106).Y);
			this.ViewRegistration(rootlayout, Image_PW_03 = new WpadImageView(
					context, 0, getPosition(127107).W, getPosition(127107).H, R.drawable.box_pw, View.VISIBLE, 127107),	getPosition(127107).X, getPosition(127107).Y);
			this.ViewRegistration(rootlayout, Image_PW_04 = new WpadImageView(
					context, 0, getPosition(127108).W, getPosition(127108).H, R.drawable.box_pw, View.VISIBLE, 127108),	getPosition(127108).X, getPosition(127108).Y);
		
			
			// Instruction text fills a 480x56 strip from y 216 to the bottom edge at 272.
			this.ViewRegistration(rootlayout, Text_Instruction = new WpadTextView(
					context, false, getPosition(127200).W, getPosition(127200).H, Gravity.CENTER, Color.WHITE, nFontSize, false, 127200), 
				getPosition(127200).X, getPosition(127200).Y);				
			Text_Instruction.setText(strText_Instruction);	

			
			// Must run after the four Image_PW views exist, or their setVisibility calls fail
			// inside UpdateScreen's catch.
			UpdateScreen();			
			((MainActivity	) mContext).setAutoScreenChange(101000, MainActivity.nDefaultScreenTimeout); 
		
		} catch (Exception e) {
			Log.e(TAG, "[Exception] AdminSetAdminPW(...) : " + e);e.printStackTrace();
		}
	}

	private void LOG(String msg) {if (bLOG) {Log.v(TAG, msg);}}
	private void LOG_DEBUG(String msg) {if (bLOG_DEBUG) {Log.d(TAG, msg);}}
	private void LOG_INFO(String msg) {if (bLOG_INFO) {Log.i(TAG, msg);}}

	/**
	 * Empties the shared PIN buffer; the constructor and a failed confirm both call this.
	 */
	protected void Initialize() {
		try {
			Global.strInputPW = "";			
		} catch (Exception e) {
			Log.e(TAG, "[Exception] Initialize() : " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the input when the screen closes, so digits typed here do not stay in the shared
	 * field afterwards.
	 */
	protected void onClose() {
		LOG("------------------ [onClose - AdminSetAdminPW] -------------------");
		try {
			Global.strInputPW = "";			
		} catch (Exception e) {
			Log.e(TAG, "[Exception] onClose(...) : " + e);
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

	/**
	 * A digit key maps to its value by offset from KEYCODE_0. For example, KEYCODE_7 minus
	 * KEYCODE_0 gives 7, and "7" is appended. The length is not capped, so a fifth digit is still
	 * appended.
	 */
	protected void onKeyDown(int keyCode, KeyEvent event) {
		try {	
						
			if(KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9)
			{				
				Global.strInputPW += Integer.toString(keyCode - KeyEvent.KEYCODE_0);			
				Log.d(TAG, "[onKeyDown] Global.strInputPW length [" + Global.strInputPW.length() + "]");				
			}
			else
			{
				switch(keyCode){				
				case 31: // confirm
					// The whole accumulated string goes to ComparePW, whatever its length.
					if( Global.ComparePW(Enumeration.PWTYPE.ADMINSETPW, Global.strInputPW) == true )
					{ 
						LOG("[onKeyDown] Password OK!!");						
						MainActivity.mSound.PlayMent_lobby(R.raw.resultok);
						super.setChangeScreen(108000);
					}					
					else		
					{ 
						LOG("[onKeyDown] Password different!!");	
						// Clears the input before switching away, so a failed attempt leaves no
						// digits behind.
						Initialize();
						MainActivity.mSound.PlayMent_lobby(R.raw.retryinput);
						super.setChangeScreen(101000);
					}
					break;				
		
				// Keys 33 and 35 leave for 101000 without checking or clearing the input; onClose
				// clears it afterwards.
				case 33:
				case 35:
					super.setChangeScreen(101000);
					break;										
				}
			}
			
			// Runs after every key, including keys no branch handles, so the boxes always match
			// the current input length.
			UpdateScreen();
			
		} catch (Exception e) {
			Log.e(TAG, "[Exception] onKeyDown(...) : " + e);
			e.printStackTrace();
		}
		// The base class gets every key, even after a screen change or an exception.
		super.onKeyDown(keyCode, event);
	}

	public void UpdateScreen(){		
		try {			
			// The null check here guards only this log line; the length test below does not repeat
			// it.
			LOG("[updateScreen] Global.strInputPW length = " + (Global.strInputPW == null ? 0 : Global.strInputPW.length()));
			
			int len = 0;			
			if(Global.strInputPW != "")
				len = Global.strInputPW.length();			
			
			// Each branch shows the first len filled boxes and hides the rest. A length above 4
			// matches no branch, so the four boxes stay as the last update left them.
			if(len == 0)
			{
				Image_PW_01.setVisibility(View.INVISIBLE);
				Image_PW_02.setVisibility(View.INVISIBLE);
				Image_PW_03.setVisibility(View.INVISIBLE);
				Image_PW_04.setVisibility(View.INVISIBLE);
			}
			else if(len == 1)
			{
				Image_PW_01.setVisibility(View.VISIBLE);
				Image_PW_02.setVisibility(View.INVISIBLE);
				Image_PW_03.setVisibility(View.INVISIBLE);
				Image_PW_04.setVisibility(View.INVISIBLE);
			}
			else if(len == 2)
			{
				Image_PW_01.setVisibility(View.VISIBLE);
				Image_PW_02.setVisibility(View.VISIBLE);
				Image_PW_03.setVisibility(View.INVISIBLE);
				Image_PW_04.setVisibility(View.INVISIBLE);
			}
			else if(len == 3)
			{
				Image_PW_01.setVisibility(View.VISIBLE);
				Image_PW_02.setVisibility(View.VISIBLE);
				Image_PW_03.setVisibility(View.VISIBLE);
				Image_PW_04.setVisibility(View.INVISIBLE);
			}
			else if(len == 4)
			{
				Image_PW_01.setVisibility(View.VISIBLE);
				Image_PW_02.setVisibility(View.VISIBLE);
				Image_PW_03.setVisibility(View.VISIBLE);
				Image_PW_04.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			Log.e(TAG, "[Exception] updateScreen() : " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a new rectangle for a view ID. IDs not listed keep the default 0,0,480,272. On
	 * MODEL_ILP_700 every listed ID gets a zero-sized rectangle at 0,0. Example: on another model,
	 * 127103 gives x 248, y 65, w 74, h 94.
	 */
	public DataClasses.POSITION getPosition(int nID){
		DataClasses.POSITION Pos = new DataClasses.POSITION();
		Pos.SetPosition(0, 0, 480, 272);
		
		try {			
			switch(nID){
		
			case 127100:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(0, 0, 480, 272);
				break;							
				
			case 127101:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(68, 65, 74, 94);
	
				break;
			case 127102:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(158, 65, 74, 94);
				break;
				
			case 127103:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(248, 65, 74, 94);
				break;
				
			case 127104:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(338, 65, 74, 94);
				break;
				
			// IDs 127105 to 127108 repeat the rectangles of 127101 to 127104, which keeps each
			// filled box exactly over its blank box.
			case 127105:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(68, 65, 74, 94);
				break;
				
			case 127106:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(158, 65, 74, 94);
				break;
			
			case 127107:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(248, 65, 74, 94);
				break;
				
			case 127108:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(338, 65, 74, 94);
				break;
								
			case 127200:
				if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
					Pos.SetPosition(0, 0, 0, 0);
				else
					Pos.SetPosition(0, 216, 480, 56);
				break;									
			}
			
		} catch (Exception e) {
			Log.e(TAG, "[Exception] getPosition() : " + e);
			e.printStackTrace();
		}	
		
		return Pos;
	}
}
