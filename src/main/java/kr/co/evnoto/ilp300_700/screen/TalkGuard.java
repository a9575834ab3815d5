/*
 * Runs the lobby screen for calling the guard room over a SIP-based intercom: it draws the guard
 * image, a rotating ring while the call rings, and an instruction line that follows the guard call
 * status. A call starts from the call key, from a start key code passed in the screen intent, or
 * from a preset auto-call destination. Each path first sends a SIP activation check and only
 * places the call from that request's result callback. Call progress then arrives through
 * onCallEvent, which drives timers, melodies, volume polling and the return to screen 101000.
 * While talking, incoming chat text is spoken by TTS, and speech recognized afterwards is sent
 * back to the chat sender.
 */
package kr.co.evnoto.ilp300_700.screen;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import cm.sip.hns.SIPSound;

import kr.co.evnoto.ilp300_700.MainActivity;
import kr.co.evnoto.ilp300_700.R;
import kr.co.evnoto.ilp300_700.call.CallController;
import kr.co.evnoto.ilp300_700.call.CallManager;
import kr.co.evnoto.ilp300_700.call.CallManager.CALLSTATUS;
import kr.co.evnoto.ilp300_700.call.CallManager.CALLTYPE;
import kr.co.evnoto.ilp300_700.call.CallManager.CHATEVENT;
import kr.co.evnoto.ilp300_700.ethernet.EthernetCtrl;
import kr.co.evnoto.ilp300_700.ethernet.iMAPCommon;
import kr.co.evnoto.ilp300_700.ethernet.iMAPCommon.iMAPResult;
import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.DataClasses;
import kr.co.evnoto.ilp300_700.global.DataClasses.POSITION;
import kr.co.evnoto.ilp300_700.global.Declare;
import kr.co.evnoto.ilp300_700.global.Enumeration;
import kr.co.evnoto.ilp300_700.global.Enumeration.TARGETINFOINPUTSTEP;
import kr.co.evnoto.ilp300_700.global.Enumeration.TTSEVENT;
import kr.co.evnoto.ilp300_700.global.Global;
import kr.co.evnoto.ilp300_700.imap.Request_chat_message;
import kr.co.evnoto.ilp300_700.imap.Request_check_sip_activation;
import kr.co.evnoto.ilp300_700.imap.iMAPResultCtrl;
import kr.co.evnoto.wallpadsupport.WpadImageView;
import kr.co.evnoto.wallpadsupport.WpadScreen;
import kr.co.evnoto.wallpadsupport.WpadTextView;

/**
 * Registers itself as the call event listener in Initialize and as the TTS listener only after a
 * chat TRY event, and releases both in onClose.
 */
public class TalkGuard extends WpadScreen implements CallController.CallEventListener , MainActivity.TTSEventListener{
	String TAG = "TalkGuard";
	
	/**
	 * Each LOG helper checks its own flag, so verbose, info and warning output are on and debug
	 * output is off.
	 */
	boolean bLOG = true;	// bLOG Default : true
	boolean bLOG_DEBUG = false;
	boolean bLOG_INFO = true;
	boolean bLOG_WARN = true;
	
	/**
	 * Cast to MainActivity everywhere it is used, so the screen must be built with a MainActivity
	 * context.
	 */
	Context mContext = null;

	WpadImageView Image_Background;
	WpadImageView Image_Guard;
	WpadImageView Image_Call_Anim;
	WpadTextView Text_Instruction;
	WpadTextView Text_ChatMessage;

	/**
	 * While true, onKeyDown drops every key, cancel keys included, and returns before calling
	 * super.onKeyDown.
	 */
	boolean bInputDelay = false;

	Animation mAnimation;
	
	/**
	 * These tables are indexed by Configure.ConfigValue.DEVICE_MODELTYPE, so only model values 0
	 * and 1 are in range.
	 */
	int[] BGImages = { R.drawable.bg_black, R.drawable.bg_black_700 };
	int[] GuardImages = { R.drawable.cir_guard, R.drawable.image_guard };
	int[] GuardCirImages = { R.drawable.cir_white_quarter, R.drawable.cir_white_quarter_700 };
	int[] nFontSize = { 26, 46 };
	
	/**
	 * Set as soon as an activation request is sent and cleared only on its failure paths, so after
	 * a successful send the call key does nothing more than restart the input delay.
	 */
	boolean bFUNCBlock = false;
	String strText_Instruction = "";
	String strText_ChatMessage = "";	
	/**
	 * Chat partner address stored by onChatEvent and used as the destination when recognized
	 * speech is sent back.
	 */
	String strChatTargetIP = "";
	
	/**
	 * These let a REJECT event tell whether a cancel or busy event already reset the status and
	 * left the screen, so it does not play a second prompt or change screens again.
	 */
	boolean bRcvCancel = false;
	boolean bRcvBusy = false;
	/**
	 * Allows only one forward attempt per screen instance, because nothing in this class sets it
	 * back to false.
	 */
	boolean bAutoCallRun = false;
	/**
	 * True for about 3 seconds after a FORWARD event, and the return and cancel keys are ignored
	 * during that window.
	 */
	boolean bForwarding = false;
	
	/**
	 * Talk volume step used in talk test mode; changeTalkVol keeps it between 1 and 10 and uses it
	 * as an index into the guard volume table.
	 */
	int nTalkVolume = Global.getMoIPoVolume();
	
	CountDownTimer InputDelayTimer;
	/**
	 * Set from the intent in doTactGuardCall; true only when the screen was opened with KEYCODE
	 * extra 34.
	 */
	boolean bTactGuardCall = false;
	
    /**
     * Holds the running ForwardTimer, or null when none is running.
     */
    CountDownTimer mCountDownTimer;
    
    /**
     * Bound to the main looper, so callers on any thread can pass chat text here and the view
     * update still runs on the UI thread.
     */
    private Handler TalkGuardHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			LOG_INFO( "[handleMessage] TalkGuardHandler : what [" + msg.what + "], arg1 [" + msg.arg1 + "], arg2 [" + msg.arg2 + "]" );
			
			switch( msg.what ){
			// The text comes in msg.obj, which sendHandlerMsg fills with the chat string.
			case TALKGUARD_HD_MSG.DISPLAY_CHATMESSAGE:
				strText_ChatMessage = (String)msg.obj;
				displayChatMessage(strText_ChatMessage);
				break;
			case TALKGUARD_HD_MSG.START_STT:
				((MainActivity)mContext).startSTT();
				break;
			case TALKGUARD_HD_MSG.PLAYSOUND_STT_START:
				MainActivity.mSound.Play_lobby(R.raw.callstart);
				break;
			case TALKGUARD_HD_MSG.PLAYSOUND_STT_END:
				MainActivity.mSound.Play_lobby(R.raw.callend);
				break;
			default:
				break;
			}
		}
    };
    
	/**
	 * Registers the call listener first, then builds and registers the views from getPosition, and
	 * only then tries a start-key call and an auto call, so both can update views that already
	 * exist.
	 */
	public TalkGuard(Context context, RelativeLayout main_layout) {
		super(context, main_layout);
		
		try{
			LOG( "------------------ [START - TalkGuard] -------------------" );
			
			mContext = context;
			Initialize();
			
			// Width and height come from the device's full screen size, not from getPosition; only
			// X and Y are taken from entry 123100.
			Image_Background = new WpadImageView( context, 0, Declare.DeviceInfo.getScreenSizeFullW(Configure.ConfigValue.DEVICE_MODELTYPE), Declare.DeviceInfo.getScreenSizeFullH(Configure.ConfigValue.DEVICE_MODELTYPE), BGImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 123100 );
            ViewRegistration( main_layout, Image_Background, getPosition( 123100 ).X, getPosition( 123100 ).Y );
			
			Image_Guard = new WpadImageView( context, 0, getPosition( 123101 ).W, getPosition( 123101 ).H, GuardImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 123101 );
            ViewRegistration( main_layout, Image_Guard, getPosition( 123101 ).X, getPosition( 123101 ).Y );
			
			Image_Call_Anim = new WpadImageView( context, 0, getPosition( 123102 ).W, getPosition( 123102 ).H,
					GuardCirImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 123102 );
            ViewRegistration( main_layout, Image_Call_Anim, getPosition( 123102 ).X, getPosition( 123102 ).Y );
            // Kept hidden until UpdateScreen sees CALLING and starts the rotation.
            Image_Call_Anim.setVisibility(View.INVISIBLE);

            mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_call);
            // The linear interpolator keeps the ring turning at a constant speed instead of easing
            // in and out.
            mAnimation.setInterpolator(AnimationUtils.loadInterpolator(mContext,android.R.anim.linear_interpolator));
			
			Text_Instruction = new WpadTextView( context, false, getPosition( 123200 ).W, getPosition( 123200 ).H, 
					Gravity.CENTER, 0xFFFFFFFF, nFontSize[Configure.ConfigValue.DEVICE_MODELTYPE], false, 123200 );
            ViewRegistration( main_layout, Text_Instruction, getPosition( 123200 ).X, getPosition( 123200 ).Y );
			Text_Instruction.setText( strText_Instruction );
			
			Text_ChatMessage = new WpadTextView( context, false, getPosition( 123201 ).W, getPosition( 123201 ).H, 
					Gravity.CENTER, 0xFFFFFF00, nFontSize[Configure.ConfigValue.DEVICE_MODELTYPE], false, 123201 );
            ViewRegistration( main_layout, Text_ChatMessage, getPosition( 123201 ).X, getPosition( 123201 ).Y );
			Text_ChatMessage.setText( strText_ChatMessage );
			// A single line with MARQUEE ellipsizing and a repeat limit of -1 scrolls long chat
			// text without end; TextView only scrolls a marquee while the view has focus or
			// selection, which is why displayChatMessage makes it focusable.
			Text_ChatMessage.setSingleLine();
			Text_ChatMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			Text_ChatMessage.setMarqueeRepeatLimit(-1);
			
			// Fills the instruction line from the current guard status, for example the press-call
			// prompt when the status is IDLE.
			UpdateScreen();
			// Runs after the text view exists because it recolours it green in talk test mode.
			checkTalkTestMode();
			
            ((MainActivity) mContext).setAutoScreenChange(101000, MainActivity.nDefaultScreenTimeout);
            
            // The auto screen change armed just above stays in effect unless one of these two call
            // paths cancels it.
            doTactGuardCall();
            
            doAutoCall();
            
		}catch( Exception e ){
			Log.e(TAG, "[Exception] TalkGuard(Context context, RelativeLayout layout) : " + e);
			e.printStackTrace();
		}
	}

	private void LOG( String strLog ){
		if( bLOG ){
			Log.v( TAG, strLog );
		}
	}

	private void LOG_DEBUG( String strLog ){
		if( bLOG_DEBUG ){
			Log.d( TAG, strLog );
		}
	}

	private void LOG_INFO( String strLog ){
		if( bLOG_INFO ){
			Log.i( TAG, strLog );
		}
	}

	private void LOG_WARN( String strLog ){
		if( bLOG_WARN ){
			Log.w( TAG, strLog );
		}
	}

	/**
	 * Overrides the base hook and is also called directly by the constructor, before any view is
	 * created.
	 */
	protected void Initialize() {
		try{
			LOG( "[Initialize] ===== START =====" );
			MainActivity.mCallController.setCallEventListener(this);

            // Remote ID data is kept for an auto call because doAutoCall reads its IP, dong and ho
            // values; otherwise stale data is cleared.
            if( !DataClasses.RemoteIDInfo.bAutoCall ){
                DataClasses.RemoteIDInfo.InitVariables();
            }
		}catch( Exception e ){
			Log.e(TAG, "[Exception] Initialize() : " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Only changes the colour of the instruction text; the volume suffix is added separately in
	 * displayTalkVolume.
	 */
	private void checkTalkTestMode() {
		try{
			LOG( "[checkTalkTestMode] ===== START =====");
			if( MainActivity.mCallController.bTalkTestModeEnable ){
				Text_Instruction.setTextColor( 0xFF00FF00 );
			}
		}catch( Exception e ){
			Log.e(TAG, "[Exception] Initialize() : " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Stops the animation, drops pending path, volume and SIPSound handler messages so no delayed
	 * volume change runs after the screen is gone, and releases both listeners. super.onClose
	 * still runs when a step throws, because it sits outside the try block.
	 */
	@Override
	protected void onClose() {
		try{
			LOG( "------------------ [onClose - TalkGuard] -------------------" );

			Image_Call_Anim.clearAnimation();
			Image_Call_Anim.setVisibility(View.GONE);
			
            if( mPathCheckHandler != null ) {
				mPathCheckHandler.removeMessages(0);
            	mPathCheckHandler.removeMessages(1);
			}

			if( mVolumeCheckHandler != null ){
				mVolumeCheckHandler.removeMessages(0);
				mVolumeCheckHandler.removeMessages(1);
			}
            
            if( SIPSound.mHandler != null ){
            	SIPSound.mHandler.removeMessages(0);
            	SIPSound.mHandler.removeMessages(1);
            }
            
            ((MainActivity)mContext).sendHandlerMsg( 190, 0, 0 );
            ((MainActivity)mContext).releaseTTSEventListener();
            
            MainActivity.mCallController.releaseCallEventListener();
            // Switches the analog camera power off and returns the volume to the no-call mode
            // whatever state the call ended in.
            MainActivity.mIOInterface.setAnalogCameraPower(false);
            Global.changeVolumeMoIPMode( CallManager.CALLTYPE.NONE );
            
            MainActivity.mCallController.mCallInfo.setRemoteCallOwner(CallManager.REMOTECALLOWNER.NONE);

            // Same rule as in Initialize: auto-call data survives so the next screen can still use
            // it.
            if( !DataClasses.RemoteIDInfo.bAutoCall ) {
                DataClasses.RemoteIDInfo.InitVariables();
            }
			
		}catch( Exception e ){
			Log.e(TAG, "[Exception] onClose(...) : " + e);
			e.printStackTrace();
		}
		super.onClose();
	}

	@Override
	protected void onBrReceive(Intent intent) {
		try{
			LOG( "[onBrReceive] Intent : " + intent);
		}catch( Exception e ){
			Log.e(TAG, "[Exception] onBrReceive(...) : " + e);
			e.printStackTrace();
		}
		super.onBrReceive(intent);
	}

	/**
	 * The call key starts a guard call only when every call slot is idle. Return and cancel keys
	 * end an active call, or leave to screen 101000 when nothing is active. In talk test mode the
	 * volume keys step the talk volume, but only while talking.
	 */
	@Override
	protected void onKeyDown(int keyCode, KeyEvent event) {
		try{
			// Keys pressed within 3 seconds of a call key press land here and are dropped.
			if( bInputDelay ){
				LOG( "[onKeyDown] bInputDelay [" + bInputDelay + "], Ignore Key Input" );
				return;
			}

            if( keyCode == 32 ) {	// call key
            	
            	// The delay starts before the block check, so even a blocked call key press locks
            	// the keypad for 3 seconds.
            	startInputDelayTimer();
            	
				if( bFUNCBlock ){
					return;
				}else{

                    ((MainActivity) mContext).cancelAutoScreenChange();
                    
            		// Any idle count other than IDLECNT_MAX means some call is still active, so
            		// the press is refused with the input-fail prompt.
            		if( MainActivity.mCallController.mCallInfo.getIDLECnt() != MainActivity.mCallController.mCallInfo.IDLECNT_MAX ){
            			MainActivity.mSound.PlayMent_lobby(R.raw.inputfail);
            			MainActivity.mCallController.mCallInfo.printCallStatus();
            			LOG( "[onKeyDown] CallStatus is not idle!!" );
            			return;
            		}

                    LOG( "[onKeyDown] strGuard_Dong ["+ Configure.ConfigValue.strGuard_Dong + "], strGuard_ID ["+ Configure.ConfigValue.strGuard_ID +"]");
                    // The configured guard dong and ID are copied into the shared remote ID data
                    // so the result callback and later screens see the same target.
                    DataClasses.RemoteIDInfo.strDong = Configure.ConfigValue.strGuard_Dong;
                    DataClasses.RemoteIDInfo.strHo = Configure.ConfigValue.strGuard_ID;
					if( send_check_sip_activation_request( EthernetCtrl.makeIPAddress(Declare.DeviceType.GUARD, DataClasses.RemoteIDInfo.strDong, DataClasses.RemoteIDInfo.strHo)) ){
						// TRYING_CALL is set only once the activation request has gone out; the
						// call itself is placed later in the request's OK callback.
						MainActivity.mCallController.mCallInfo.setCallStatus(CallManager.CALLTYPE.GUARD, CallManager.CALLSTATUS.TRYING_CALL);
					}else{
						MainActivity.mSound.PlayMent_lobby(R.raw.trylater);
						return;
					}
                }
            }else if( keyCode == 33 || keyCode == 35 ){	// return / cancel keys
				// Cancelling is blocked while a forward is in progress, because tryAutoCall may be
				// switching to another screen.
				if( bForwarding ){
					LOG_WARN( "[onKeyDown] bForwarding [" + bForwarding + "], Disabled canceling!!" );
				}else{
                    // An active call is ended through the call controller, whose END event then
                    // resets the status and leaves the screen.
                    if( MainActivity.mCallController.mCallInfo.getIDLECnt() != MainActivity.mCallController.mCallInfo.IDLECNT_MAX ){
                    	MainActivity.mCallController.ui_callEnd();
                    }else{
                    	Image_Call_Anim.clearAnimation();
        				Image_Call_Anim.setVisibility(View.GONE);
                    	super.setChangeScreen(101000);
                	}
                }
            }else if( keyCode == 29 ){	// volume up key
            	if( MainActivity.mCallController.bTalkTestModeEnable ){
                	if( MainActivity.mCallController.mCallInfo.getGUARD() != CALLSTATUS.TALKING ){
                		return;
                	}
                	changeTalkVol( true );
                }else{
                	// Outside test mode, volume up only moves the shared target-entry step from
                	// DONG to HO and changes nothing on this screen.
                	if( Global.TargetInputStep == TARGETINFOINPUTSTEP.DONG ){
                		Global.TargetInputStep = TARGETINFOINPUTSTEP.HO;
                	}
                }
            }else if( keyCode == 30 ){	// volume down key
            	if( MainActivity.mCallController.bTalkTestModeEnable ){
                	if( MainActivity.mCallController.mCallInfo.getGUARD() != CALLSTATUS.TALKING ){
                		return;
                	}
                	changeTalkVol( false );
                }else{
                	// Returns early, so volume down outside test mode skips both UpdateScreen and
                	// super.onKeyDown.
                	return;
                }
            }

			// Called after every accepted key so the instruction line reflects any status change
			// made above.
			UpdateScreen();

		}catch( Exception e ){
			Log.e(TAG, "[Exception] onKeyDown(...) : " + e);
			e.printStackTrace();
		}
		super.onKeyDown(keyCode, event);
	}

	/**
	 * Maps the guard call status to the instruction text and the ring animation. TRYING_CALL and
	 * WAITNG_INVITE_ACK share the trying text; any status with no branch of its own clears the
	 * text and hides the ring.
	 */
	public void UpdateScreen() {
		try{
			LOG( "[updateScreen] MainActivity.mCallController.mCallInfo.getGUARD() =" + MainActivity.mCallController.mCallInfo.getGUARD() );

			if( MainActivity.mCallController.mCallInfo.getGUARD() == CALLSTATUS.IDLE ){
				strText_Instruction = TextResources.strPressCallButton;
			}else if( MainActivity.mCallController.mCallInfo.getGUARD() == CALLSTATUS.TRYING_CALL ){
				strText_Instruction = TextResources.strTryingGuard;
            }else if( MainActivity.mCallController.mCallInfo.getGUARD() == CALLSTATUS.WAITNG_INVITE_ACK ){
				strText_Instruction = TextResources.strTryingGuard;
            }else if( MainActivity.mCallController.mCallInfo.getGUARD() == CALLSTATUS.CALLING ){
				strText_Instruction = TextResources.strCallingGuard;
				
				// The CALLED entry of the call timer table is multiplied by 1000 because the
				// animation takes milliseconds, so an entry of 30 gives one 30000 ms turn.
				mAnimation.setDuration(MainActivity.mCallController.mCTT.CALLED*1000);
                mAnimation.setFillAfter(false);
                Image_Call_Anim.setVisibility(View.VISIBLE);
				Image_Call_Anim.startAnimation(mAnimation);

            }else if( MainActivity.mCallController.mCallInfo.getGUARD() == CALLSTATUS.TALKING ){
				strText_Instruction = TextResources.strTalkingGuard;
				
				// The ring is stopped once the guard answers.
				Image_Call_Anim.clearAnimation();
				Image_Call_Anim.setVisibility(View.GONE);
				
				// Must run before setText below, because it appends the volume to
				// strText_Instruction rather than setting the view.
				displayTalkVolume();
            }else{
				strText_Instruction = "";

				Image_Call_Anim.clearAnimation();
				Image_Call_Anim.setVisibility(View.GONE);
			}

			Text_Instruction.setText( strText_Instruction );

		}catch( Exception e ){
			Log.e(TAG, "[Exception] updateScreen() : " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Appends a volume suffix with the current step, for example level 5 becomes a suffix ending
	 * in 5, and only when talk test mode is on.
	 */
	private void displayTalkVolume() {
		try{
			if( !MainActivity.mCallController.bTalkTestModeEnable ){
				return;
			}

			strText_Instruction = strText_Instruction + " [음량 " + nTalkVolume +"]";
			
		}catch( Exception e ){
			Log.e(TAG, "[Exception] displayTalkVolume() : " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns X, Y, width and height for a view index; ILP_700 gets 800x480 coordinates and other
	 * models 480x272. An unknown index gets the full 480x272 default set before the switch.
	 */
	public POSITION getPosition(int nIDX) {
		POSITION ret = new POSITION();
		ret.SetPosition( 0, 0, 480, 272 );
        
		try {
	        switch( nIDX ) {
	        case 123100:	// background image
				if( Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700 ){
					ret.SetPosition( 0, 0, 800, 480 );
				}else{
					ret.SetPosition( 0, 0, 480, 272 );
				}
	            break;
				
	        case 123101:	// guard image
				if( Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700 ){
					ret.SetPosition( 280, 89, 240, 240 );
				}else{
					ret.SetPosition( 150, 21, 180, 180 );
				}
	            break;
				
	        case 123102:	// calling animation
				if( Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700 ){
					// The ring sits one pixel higher than the guard image on ILP_700 (Y 88 against
					// 89) and at the same spot on other models.
					ret.SetPosition( 280, 88, 240, 240 );
				}else{
					ret.SetPosition( 150, 21, 180, 180 );
				}
	            break;
                
	        case 123200:	// instruction text
				if( Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700 ){
					ret.SetPosition( 0, 381, 800, 99 );
				}else{
					ret.SetPosition( 0, 216, 480, 56 );
				}
	            break;
                
	        case 123201:	// chat message text
				if( Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700 ){
					ret.SetPosition( 80, 420, 600, 80 );
                }else{
					ret.SetPosition( 47, 170, 386, 50 );
				}
	            break;
	    
	        }
		}catch( Exception e ) {
	    	Log.e(TAG, "[Exception] getPosition() : " + e);
		    e.printStackTrace();
		}
        
        return ret;
    }

	/**
	 * Returns true when the activation check was sent, not when the guard is reachable; the real
	 * outcome arrives later in onResult. On OK the call is placed; on any other result the status
	 * goes back to IDLE, a try-later prompt plays and the screen changes to 101000.
	 */
	private boolean send_check_sip_activation_request(String strTargetIP) {
		try{
			Request_check_sip_activation check_sip_activation = new Request_check_sip_activation(mContext);
			// Set before sending so repeated call key presses cannot start a second request while
			// this one is open.
			bFUNCBlock = true;
			
			if( check_sip_activation.send_check_sip_activation_request(strTargetIP) ){
                // Response Handler : Result
				check_sip_activation.setResultCtrl(new iMAPResultCtrl() {
                    @Override
                    public void onResult(iMAPCommon.iMAPResult eResult) {
						LOG_INFO( "[send_check_sip_activation_request] (onResult) eResult =" + eResult);

                        ((MainActivity)mContext).checkMemoryUsage();
                        if( iMAPResult.OK == eResult ){
                        	// Auto calls dial the dong and ho already stored in the remote ID
                        	// data, while key-started calls dial the configured guard values.
                        	if( DataClasses.RemoteIDInfo.bAutoCall ){
                                MainActivity.mCallController.tryMoIPCall( CallManager.CALLTYPE.GUARD, DataClasses.RemoteIDInfo.strDong, DataClasses.RemoteIDInfo.strHo);
                            }else{
                                MainActivity.mCallController.tryMoIPCall( CallManager.CALLTYPE.GUARD, Configure.ConfigValue.strGuard_Dong, Configure.ConfigValue.strGuard_ID);
                            }
                            ((MainActivity)mContext).ctrlVideoSurface(true);
                        }else{
                        	// Unblocks the call key so the user can try again once the screen
                        	// comes back.
                        	bFUNCBlock = false;
                        	MainActivity.mSound.Play_lobby(R.raw.trylater);
            				MainActivity.mCallController.mCallInfo.setCallStatus(CallManager.CALLTYPE.GUARD, CallManager.CALLSTATUS.IDLE);
            				
            				Image_Call_Anim.clearAnimation();
            				Image_Call_Anim.setVisibility(View.GONE);
            				
            				((MainActivity)mContext).setChangeScreen(101000, false);
                        }
                    }
                });
            }else{
            	// A send failure unblocks at once, and callers play the try-later prompt.
            	bFUNCBlock = false;
            	return false;
            }
		}catch( Exception e ){
			Log.e(TAG, "[Exception] send_check_sip_activation_request(strTargetIP)");
			e.printStackTrace();
			bFUNCBlock = false;
			return false;
		}
		return true;
	}

	/**
	 * Sends recognized speech text as a chat message to the given address; the result is only
	 * logged, and the return value reports only whether the send started.
	 */
	private boolean send_chat_message_request(String strTargetIP, String strMessage) {
		try{
			Request_chat_message chat_message = new Request_chat_message(mContext);
			
			if( chat_message.send_chat_message_request(strTargetIP, strMessage) ){
                // Response Handler : Result
				chat_message.setResultCtrl(new iMAPResultCtrl() {
                    @Override
                    public void onResult(iMAPCommon.iMAPResult eResult) {
						LOG_INFO( "[send_chat_message_request] (onResult) eResult =" + eResult);
                    }
                });
            }else{
            	return false;
            }
		}catch( Exception e ){
			Log.e(TAG, "[Exception] send_check_sip_activation_request(strTargetIP)");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Handles only GUARD and NONE call types. Each terminal status (END, REJECT, BUSY, CANCEL,
	 * FORWARD) stops the melody, resets the volume mode, sets the guard status to IDLE and kills
	 * the call timer, and most of them also leave to screen 101000.
	 */
	@Override
	public void onCallEvent( CALLSTATUS eCallStatus, CALLTYPE eCallType, String strRemoteIP, String strRemoteSIPID, String strMessage ) {
		try{
            LOG_INFO( "[onCallEvent] eCallStatus ["+ eCallStatus +"], eCallType ["+ eCallType + "], strRemoteIP ["+ strRemoteIP + "], strRemoteSIPID ["+ strRemoteSIPID +"], strMessage [" + strMessage + "]" );

            if( CallManager.CALLTYPE.GUARD == eCallType || CallManager.CALLTYPE.NONE == eCallType ){
            	// Remote SIP ID and IP are recorded for every accepted event before the status
            	// branches run.
            	MainActivity.mCallController.setRemoteInfo(strRemoteSIPID, strRemoteIP);
            	
            	if( CALLSTATUS.TRYING_CALL == eCallStatus ){
					((MainActivity)mContext).cancelAutoScreenChange();
					// Each status arms the call timer with its own entry of the timer table, and
					// terminal statuses use KILLTIMER to stop it.
					MainActivity.mCallController.setCallTimer( MainActivity.mCallController.mCTT.WAITNG_INVITE_ACK );
            		UpdateScreen();
            	}else if( CALLSTATUS.CALLING == eCallStatus ){
                    // Clearing the cancel flag on each new ringing phase lets a later REJECT be
                    // handled as a fresh rejection.
                    bRcvCancel = false;
                    Global.playMelodyRepeat( Configure.ConfigValue.eCallMelody_Guard );
                    ((MainActivity)mContext).cancelAutoScreenChange();
                    MainActivity.mCallController.setCallTimer( MainActivity.mCallController.mCTT.CALLING );
                    UpdateScreen();
                }else if( CALLSTATUS.CALLED == eCallStatus ){
                	bRcvCancel = false;
                    Global.playMelodyRepeat( Configure.ConfigValue.eCallMelody_Guard );
                    ((MainActivity)mContext).cancelAutoScreenChange();
                    MainActivity.mCallController.setCallTimer( MainActivity.mCallController.mCTT.CALLED );
					UpdateScreen();
            	}else if( CALLSTATUS.TALKING == eCallStatus ){
                    // Marks the guard as remote call owner; onClose sets the owner back to NONE.
                    MainActivity.mCallController.mCallInfo.setRemoteCallOwner(CallManager.REMOTECALLOWNER.GUARD);
            		Global.stopMelodyRepeat();
                    MainActivity.mCallController.setCallTimer( MainActivity.mCallController.mCTT.LOBBYnGUARD );
					UpdateScreen();
					
					// Sleeps on the calling thread for half a second, then starts path polling,
					// which applies guard volume once the talk path is MOIP_GUARD.
					Thread.sleep(500);
					mPathCheckHandler.sendEmptyMessage(0);
            	}else if( CALLSTATUS.END == eCallStatus ){
            		Global.stopMelodyRepeat();
            		Global.changeVolumeMoIPMode( CallManager.CALLTYPE.NONE );
                    // The try-later prompt plays only when the end message contains this fixed
                    // phrase; other end reasons leave silently.
                    if( strMessage.contains("전화를 받지 않습니다.") ) {
                        MainActivity.mSound.PlayMent_lobby(R.raw.trylater);
                    }
            		MainActivity.mCallController.mCallInfo.setCallStatus(CallManager.CALLTYPE.GUARD, CallManager.CALLSTATUS.IDLE);
            		MainActivity.mCallController.setCallTimer( MainActivity.mCallController.mCTT.KILLTIMER );

					Image_Call_Anim.clearAnimation();
					Image_Call_Anim.setVisibility(View.GONE);
					
            		super.setChangeScreen(101000);
            	}else if( CALLSTATUS.REJECT == eCallStatus ){
                    
            		Global.changeVolumeMoIPMode( CallManager.CALLTYPE.NONE );
            		// When a cancel or busy event already came, that handler has already stopped
            		// the melody and left the screen, so only the status is reset here.
            		if( bRcvCancel || bRcvBusy ){
                        MainActivity.mCallController.mCallInfo.setCallStatus(CallManager.CALLTYPE.GUARD, CallManager.CALLSTATUS.IDLE);
                    }else{
                        Global.stopMelodyRepeat();
                        MainActivity.mSound.PlayMent_lobby(R.raw.trylater);
                        MainActivity.mCallController.mCallInfo.setCallStatus(CallManager.CALLTYPE.GUARD, CallManager.CALLSTATUS.IDLE);
                        MainActivity.mCallController.setCallTimer( MainActivity.mCallController.mCTT.KILLTIMER );

						Image_Call_Anim.clearAnimation();
						Image_Call_Anim.setVisibility(View.GONE);
						
                    	super.setChangeScreen(101000);
                    }

            	}else if( CALLSTATUS.BUSY == eCallStatus ){
                    // Recorded so a REJECT that follows the busy signal does not repeat the prompt
                    // or the screen change.
                    bRcvBusy = true;
                    Global.stopMelodyRepeat();
            		Global.changeVolumeMoIPMode( CallManager.CALLTYPE.NONE );
                    MainActivity.mSound.PlayMent_lobby(R.raw.busytrylater);
                    MainActivity.mCallController.mCallInfo.setCallStatus(CallManager.CALLTYPE.GUARD, CallManager.CALLSTATUS.IDLE);
                    MainActivity.mCallController.setCallTimer( MainActivity.mCallController.mCTT.KILLTIMER );

					Image_Call_Anim.clearAnimation();
					Image_Call_Anim.setVisibility(View.GONE);
					
					super.setChangeScreen(101000);

            	}else if( CALLSTATUS.CANCEL == eCallStatus ){
            		bRcvCancel = true;
            		Global.stopMelodyRepeat();
            		Global.changeVolumeMoIPMode( CallManager.CALLTYPE.NONE );
            		MainActivity.mCallController.mCallInfo.setCallStatus(CallManager.CALLTYPE.GUARD, CallManager.CALLSTATUS.IDLE);
            		MainActivity.mCallController.setCallTimer( MainActivity.mCallController.mCTT.KILLTIMER );

					Image_Call_Anim.clearAnimation();
					Image_Call_Anim.setVisibility(View.GONE);
					
            		super.setChangeScreen(101000);
            	}else if( CALLSTATUS.FORWARD == eCallStatus ){
                    // Starts the 3 second window in which the cancel keys are ignored.
                    startForwardTimer();
            		Global.stopMelodyRepeat();
            		Global.changeVolumeMoIPMode( CallManager.CALLTYPE.NONE );
            		MainActivity.mCallController.mCallInfo.setCallStatus(CallManager.CALLTYPE.GUARD, CallManager.CALLSTATUS.IDLE);
            		MainActivity.mCallController.setCallTimer( MainActivity.mCallController.mCTT.KILLTIMER );

					// strMessage carries the forward destination; if it cannot be parsed or
					// dialled, the screen falls back to 101000.
					if( !tryAutoCall(strMessage) ){
						Image_Call_Anim.clearAnimation();
						Image_Call_Anim.setVisibility(View.GONE);

						super.setChangeScreen(101000);
					}

            	}else{
					Log.w(TAG, "[onCallEvent] Incorrect eCallStatus!!! eCallStatus = " + eCallStatus );
				}
            }else{
            	Log.w(TAG, "[onCallEvent] Incorrect eCallType!!! eCallType = " + eCallType );
            }
		}catch( Exception e ){
			Log.e(TAG, "[Exception] onCallEvent(CALLSTATUS eCallStatus, CALLTYPE eCallType, String strRemoteIP, String strRemoteSIPID, String strMessage) : " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Only logs; video setup has no effect on this screen.
	 */
	@Override
	public void onVideoSet( boolean bSet ) {
		try{
			LOG_INFO( "[onVideoSet] bSet ["+ bSet +"]" );

		}catch( Exception e ){
			Log.e(TAG, "[Exception] onVideoSet(...) : " + e);
			e.printStackTrace();
		}
	}

	/**
	 * A TRY chat event sends message 180 to the activity, subscribes this screen to TTS events and
	 * remembers the sender address so recognized replies can be sent there; other event types are
	 * only logged.
	 */
	@Override
	public void onChatEvent(CHATEVENT eEventType, CALLTYPE eCallType, String strChatTargetIP, String strRemoteSIPID, String strMessage) {
		try{
            LOG( "[onChatEvent] eEventType [" + eEventType + "], eCallType ["+ eCallType + "], strRemoteIP ["+ strChatTargetIP + "], strRemoteSIPID ["+ strRemoteSIPID +"], strMessage ["+ strMessage +"]" );
            
            if( CallManager.CHATEVENT.TRY == eEventType ){
            	((MainActivity)mContext).sendHandlerMsg( 180, 0, 0 );
            	((MainActivity)mContext).setTTSEventListener(this);
            	this.strChatTargetIP = strChatTargetIP;
            }else{
            	LOG_WARN( "[CallScenarioManager] not acceptable eEventType!! [" + eEventType + "]" );
            }
		}catch( Exception e ){
			Log.e(TAG, "[Exception] onChatEvent(CHATEVENT eEventType, CALLTYPE eCallType, String strRemoteIP, String strRemoteSIPID, String strMessage)");
			e.printStackTrace();
		}
	}

	/**
	 * Incoming chat text is spoken and shown only while the guard call is TALKING; otherwise it is
	 * logged and dropped.
	 */
	@Override
	public void onChatMessage(String strMessage) {
		try{
			LOG_INFO( "[onChatMessage] strMessage ["+ strMessage +"]" );
			
            // Speaking the text through playTTS leads, on TTS_SPEECH_END in onTTSEvent, to speech
            // recognition for the reply.
            if( CALLSTATUS.TALKING == MainActivity.mCallController.mCallInfo.getGUARD() ){
    			strText_ChatMessage = strMessage;
    			((MainActivity)mContext).playTTS(strMessage);
    			sendHandlerMsg( TALKGUARD_HD_MSG.DISPLAY_CHATMESSAGE, 0, 0, strMessage );
            }else{
            	Log.w(TAG, "[onChatMessage] CallStatus is not talking!! ["+ MainActivity.mCallController.mCallInfo.getGUARD() + "]");
            }
		}catch( Exception e ){
			Log.e(TAG, "[Exception] onChatMessage(String strMessage) : " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Completes the chat loop: when speech output ends, recognition starts; a recognition result
	 * is sent to strChatTargetIP and shown. TTS and STT errors are ignored, so recognition is not
	 * restarted after a failure.
	 */
	@Override
	public void onTTSEvent(TTSEVENT eTTSEvent, String strMessage) {
		try{
            LOG( "[onTTSEvent] eTTSEvent [" + eTTSEvent + "], strMessage ["+ strMessage + "]" );
            
            if( Enumeration.TTSEVENT.TTS_SPEECH_END == eTTSEvent ){
            	startSTT();
            }else if( Enumeration.TTSEVENT.TTS_ERROR == eTTSEvent ){
            	// ignored
            }else if( Enumeration.TTSEVENT.STT_READY == eTTSEvent ){
            	// Shows the speak-now prompt in the chat line once the recognizer reports it is
            	// ready.
            	strText_ChatMessage = "말씀하세요.";
            	sendHandlerMsg( TALKGUARD_HD_MSG.DISPLAY_CHATMESSAGE, 0, 0, "말씀하세요." );
            }else if( Enumeration.TTSEVENT.STT_SUCCESS == eTTSEvent ){
            	strText_ChatMessage = strMessage;
            	
            	// Sends the reply even if strChatTargetIP is still empty, which happens when no
            	// TRY chat event came first.
            	send_chat_message_request(strChatTargetIP, strText_ChatMessage);
            	
            	sendHandlerMsg( TALKGUARD_HD_MSG.DISPLAY_CHATMESSAGE, 0, 0, strText_ChatMessage );
            }else if( Enumeration.TTSEVENT.STT_ERROR == eTTSEvent ){
            	// ignored
            }else{
            	LOG_INFO( "[onTTSEvent] eTTSEvent is not acceptable!! ["+ eTTSEvent + "]" );
            }
		}catch( Exception e ){
			Log.e(TAG, "[Exception] onChatMessage(String strMessage) : " + e);
			e.printStackTrace();
		}
	}

	private void startSTT() {
		try{
			((MainActivity)mContext).startSTT();
		}catch( Exception e ){
			Log.e(TAG, "[Exception] startSTT()");
			e.printStackTrace();
		}
	}

	/**
	 * Making the view focusable lets the single-line marquee scroll text longer than the view.
	 */
	private void displayChatMessage(String strText_ChatMessage) {
		try{
			Text_ChatMessage.setText(strText_ChatMessage);
			Text_ChatMessage.setFocusable(true);
		}catch( Exception e ){
			Log.e(TAG, "[Exception] displayChatMessage(String strMessage) : " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Steps the volume by one and clamps it: 10 plus one stays 10, 1 minus one stays 1. The table
	 * entry at that step is then applied, so nMoIPVolumeTable_Guard needs valid entries up to
	 * index 10.
	 */
	private void changeTalkVol(boolean bUp) {
		try{
			LOG( "[changeTalkVol] bUp = " + bUp );
			
			if( bUp ){
				if(++nTalkVolume > 10){
					nTalkVolume = 10;
				}
			}else{
				if(--nTalkVolume < 1){
					nTalkVolume = 1;
				}
			}
			LOG( "[changeTalkVol] nTalkVolume = " + nTalkVolume );
			
			Global.setMoIPVolume( Global.nMoIPVolumeTable_Guard[ nTalkVolume ] );
			
		}catch( Exception e ){
			Log.e(TAG, "[Exception] changeTalkVol(bUp) : " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the arguments in a message from TalkGuardHandler's pool so the handler receives what,
	 * both ints and the string in obj.
	 */
	private void sendHandlerMsg( int nHandlerMsg, int arg1, int arg2, String strMessage ){

		try{
			LOG( "[sendHandlerMsg] what [" + nHandlerMsg + "], arg1 ["+ arg1 + "], arg2 ["+ arg2 + "], strMessage ["+ strMessage +"]" );

			Message msg = TalkGuardHandler.obtainMessage();
			msg.what = nHandlerMsg;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = strMessage;
			TalkGuardHandler.sendMessage(msg);
		}catch( Exception e ){
			Log.e(TAG, "[Exception] sendHandlerMsg(int what, int arg1, int arg2, String strMessage)");
			e.printStackTrace();
		}
	}

    /**
     * Parses the forward target and asks the call controller to dial it. It returns true only when
     * the controller reports a GUARD or RESIDENCE call, after switching to screen 103000 or
     * 102000. FRONT, LOBBY, PSTN, NONE, a parse failure or a second attempt all return false.
     */
    private boolean tryAutoCall(String strAutoCall) {

        try{
        	// The flag is set before parsing, so even a failed first attempt uses up the single
        	// try.
        	if( bAutoCallRun ){
            	return false;
            }else{
            	bAutoCallRun = true;
            }

            LOG( "[tryAutoCall] strAutoCallInfo ["+ strAutoCall + "]" );
            
            // For a value shaped like prefix:id@host:port, the first split gives prefix, id@host
            // and port. Splitting the second part at @ gives id and host:port, or just host when
            // the port was already split off; the last split keeps only the host. A value without
            // a colon or an @ throws an index error, caught below.
            String[] destSplit = strAutoCall.split(":");    // strAutoCall ==>  target_sip:sip2@192.168.10.100:5080
            String[] destSplit2 = destSplit[1].split("@");
            String[] destSplit3 = destSplit2[1].split(":");

            String strSIPID = "";
            String strIP = "";

            strSIPID = destSplit2[0];
            strIP = destSplit3[0];

            // The controller, not this screen, decides which call type the address belongs to.
            CALLTYPE eCallType = MainActivity.mCallController.tryAutoMoIPCall(strIP, strSIPID);
            LOG( "[tryAutoCall] eCallType ["+ eCallType + "]" );
            if( CALLTYPE.FRONT == eCallType || CALLTYPE.LOBBY == eCallType || CALLTYPE.PSTN == eCallType || CALLTYPE.NONE == eCallType ){
                return false;
            }else if( CALLTYPE.GUARD == eCallType ){
            	((MainActivity)mContext).setChangeScreen(103000, false);
            	return true;
            }else if( CALLTYPE.RESIDENCE == eCallType ){
            	((MainActivity)mContext).setChangeScreen(102000, false);
            	return true;
            }
            
        }catch( Exception e ){
            Log.e(TAG, "[Exception] tryAutoCall(String strAutoCallInfo) : " + e);
            e.printStackTrace();
            return false;
        }
        
        return false;
    }

	/**
	 * Starts a guard call at once when the screen's intent carries KEYCODE 34, using the same idle
	 * check, target setup and activation request as the call key. Unlike the call key, it does not
	 * start the input delay timer.
	 */
	private void doTactGuardCall(){
		try{
			Intent intent = getScreenIntent();
			
            if( intent != null ){
            	// A missing extra defaults to -1, so only an explicit 34 counts as a start-key
            	// call.
            	bTactGuardCall = intent.getIntExtra("KEYCODE", -1) == 34;
				Log.w(TAG, "[doTactGuardCall] bTactGuardCall [" + bTactGuardCall + "]");

                if( bTactGuardCall ){
					((MainActivity)mContext).cancelAutoScreenChange();
					
					// Refused with the input-fail prompt when any call is active; the auto screen
					// change was already cancelled above, so this screen stays until the user
					// leaves.
					if( MainActivity.mCallController.mCallInfo.getIDLECnt() != MainActivity.mCallController.mCallInfo.IDLECNT_MAX ){
						MainActivity.mSound.PlayMent_lobby(R.raw.inputfail);
						MainActivity.mCallController.mCallInfo.printCallStatus();
						LOG( "[doTactGuardCall] CallStatus is not idle!!" );
						return;
					}
					
					LOG( "[doTactGuardCall] strGuard_Dong ["+ Configure.ConfigValue.strGuard_Dong + "], strGuard_ID ["+ Configure.ConfigValue.strGuard_ID +"]");
					DataClasses.RemoteIDInfo.strDong = Configure.ConfigValue.strGuard_Dong;
					DataClasses.RemoteIDInfo.strHo = Configure.ConfigValue.strGuard_ID;
					if( send_check_sip_activation_request( EthernetCtrl.makeIPAddress(Declare.DeviceType.GUARD, DataClasses.RemoteIDInfo.strDong, DataClasses.RemoteIDInfo.strHo)) ){
						MainActivity.mCallController.mCallInfo.setCallStatus(CallManager.CALLTYPE.GUARD, CallManager.CALLSTATUS.TRYING_CALL);
						UpdateScreen();
					}else{
						MainActivity.mSound.PlayMent_lobby(R.raw.trylater);
						return;
					}
					
				}else{
					Log.w(TAG, "[doTactGuardCall] bTactGuardCall [" + bTactGuardCall + "]");
				}
            }else{
            	Log.w(TAG, "[doTactGuardCall] intent is null!!!");
            }
			
		}catch( Exception e ){
			Log.e(TAG, "[Exception] doTactGuardCall()");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs only when the shared remote ID data marks an auto call, and sends the activation check
	 * to its stored IP rather than building one from dong and ho.
	 */
	private void doAutoCall() {
		try{
			if( DataClasses.RemoteIDInfo.bAutoCall ){
                LOG( "[doAutoCall] strDong ["+ DataClasses.RemoteIDInfo.strDong + "], strHo ["+ DataClasses.RemoteIDInfo.strHo +"], strIP ["+ DataClasses.RemoteIDInfo.strIP +"]");
				if( send_check_sip_activation_request( DataClasses.RemoteIDInfo.strIP )){
					MainActivity.mCallController.mCallInfo.setCallStatus(CallManager.CALLTYPE.GUARD, CallManager.CALLSTATUS.TRYING_CALL);
					UpdateScreen();
				}else{
                    // Clears the remote ID data and the auto-call state before the try-later
                    // prompt, so a failed auto call does not retry on the next screen.
                    initCallVariables();
					MainActivity.mSound.PlayMent_lobby(R.raw.trylater);
					UpdateScreen();
				}
            }else{
                LOG( "[doAutoCall] AutoCall is not activated!!");
            }
		}catch( Exception e ){
			Log.e(TAG, "[Exception] doAutoCall() : " + e);
			e.printStackTrace();
		}
	}

    /**
     * Resets the shared remote ID data, sets the guard call status to IDLE and moves target entry
     * back to the DONG step.
     */
    private void initCallVariables() {
		try{
			
			DataClasses.RemoteIDInfo.InitVariables();
            MainActivity.mCallController.mCallInfo.setCallStatus(CallManager.CALLTYPE.GUARD, CallManager.CALLSTATUS.IDLE);
            Global.TargetInputStep = TARGETINFOINPUTSTEP.DONG;

		}catch( Exception e ){
			Log.e(TAG, "[Exception] initCallVariables()");
			e.printStackTrace();
		}
	}

	/**
	 * Always cancels first, so the timer field is null and the null check below always passes; a
	 * second FORWARD restarts the full 3 second window.
	 */
	private void startForwardTimer() {
		try{
			LOG( "[startForwardTimer] ===== START =====");
			
			cancelForwardTimer();
			bForwarding = true;
			
            if(mCountDownTimer == null ){
				// With the interval equal to the duration, the timer mainly serves its onFinish
				// after 3000 ms.
				mCountDownTimer = new ForwardTimer( 3000, 3000 ).start();
			}
		}catch( Exception e ){
			Log.e(TAG, "[Exception] startForwardTimer() : " + e);
			e.printStackTrace();
		}
	}

	private void cancelForwardTimer() {
		try{
			LOG( "[cancelForwardTimer] ===== START =====");
            if(mCountDownTimer != null){
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
		}catch( Exception e ){
			Log.e(TAG, "[Exception] cancelForwardTimer() : " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Inner class so onFinish can clear the outer bForwarding flag and timer field.
	 */
	class ForwardTimer extends CountDownTimer{

		public ForwardTimer(long millisInfuture,  long countDownInterval) {
			super(millisInfuture, countDownInterval);

			LOG( "[ForwardTimer] millisInFuture ["+ millisInfuture + "], countDownInterval ["+ countDownInterval +"]" );
		}

		@Override
		public void onTick(long millisUntilFinished) {
			LOG( "[ForwardTimer] onTick!!" );
		}

		@Override
		public void onFinish() {
			// Ends the forwarding window so the return and cancel keys work again.
			LOG( "[ForwardTimer] onFinish!!" );
			cancelForwardTimer();
			bForwarding = false;
		}
	}
	
	/**
	 * Locks key input for 3 seconds; a timer that is already running is cancelled and replaced, so
	 * each call key press restarts the full window.
	 */
	private void startInputDelayTimer() {
		try{
			LOG("[startInputDelayTimer] ========== START ==========");

			bInputDelay = true;
			
			if( InputDelayTimer != null ){
            	InputDelayTimer.cancel();
            	InputDelayTimer = null;
            }
            
            // The one second ticks only log; the unlock happens in onFinish.
            InputDelayTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                	LOG( "[startInputDelayTimer] onTick!!" );
                }

                @Override
                public void onFinish() {
                	LOG( "[startInputDelayTimer] onFinish!!" );
                	// The flag is cleared before the timer field, which quitInputDelayTimer then
                	// sets to null.
                	bInputDelay = false;
                	quitInputDelayTimer();
                }
            }.start();
		}catch( Exception e ){
			Log.e(TAG, "[Exception] startInputDelayTimer()");
			e.printStackTrace();
		}
	}

	/**
	 * Safe to call with no timer running, because the field is checked before cancel and set to
	 * null either way.
	 */
	private void quitInputDelayTimer() {
		try{
			LOG("[quitInputDelayTimer] ========== START ==========");
			if( InputDelayTimer != null){
				InputDelayTimer.cancel();
			}
			InputDelayTimer = null;
		}catch( Exception e ){
			Log.e(TAG, "[Exception] quitInputDelayTimer()");
			e.printStackTrace();
		}
	}

	/**
	 * Built without a looper argument, so it uses the looper of the thread that constructs the
	 * screen. Message 0 polls every 10 ms until the talk path is MOIP_GUARD, then sends 1, which
	 * applies guard volume once and starts volume checking.
	 */
	private Handler mPathCheckHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if( msg.what == 0 ){
				// With no upper limit, polling goes on until the path changes or onClose removes
				// messages 0 and 1.
				if( MainActivity.mCallController.getTalkPath() != CallManager.CALLPATH.MOIP_GUARD ){
					sendEmptyMessageDelayed(0, 10);
				}else{
					sendEmptyMessageDelayed(1, 10);
				}
			}else if( msg.what == 1 ){
				Log.d( TAG, "[mPathCheckHandler.handleMessage] Handler finish!! CALLPATH [MOIP_GUARD] setMoIPVolume" );
				Global.changeVolumeMoIPMode( CALLTYPE.GUARD );
				mVolumeCheckHandler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * Message 0 compares the current guard volume with the configured talk level every 500 ms and
	 * re-applies guard volume mode while they differ; once they match it sends 1, which only logs
	 * and stops polling.
	 */
	private Handler mVolumeCheckHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if( msg.what == 0 ){
				if( Global.getCurrentGuardVolume(MainActivity.mIOInterface.getVolumeCtl()) != Configure.ConfigValue.nVolumeLevel_Talk ){
					Global.changeVolumeMoIPMode( CALLTYPE.GUARD );
					sendEmptyMessageDelayed(0, 500);
				}else{
					sendEmptyMessageDelayed(1, 500);
				}
			}else if( msg.what == 1 ){
				Log.d( TAG, "[mVolumeCheckHandler.handleMessage] Handler finish!!" );
			}
		}
	};
	
	/**
	 * The what codes accepted by TalkGuardHandler; any other code falls to its default branch and
	 * is ignored.
	 */
	private class TALKGUARD_HD_MSG{
		private static final int DISPLAY_CHATMESSAGE		=100;
		private static final int START_STT					=200;
		private static final int PLAYSOUND_STT_START		=300;
		private static final int PLAYSOUND_STT_END			=400;
	}
	
	/**
	 * Instruction texts chosen by UpdateScreen for the IDLE, trying, CALLING and TALKING guard
	 * states.
	 */
	class TextResources{
		final static String strPressCallButton		= "호출버튼을 누르세요.";
		final static String strTryingGuard			= "경비실을 호출합니다.";
		final static String strCallingGuard			= "경비실을 호출중입니다.";
		final static String strTalkingGuard			= "경비실과 통화중입니다.";
	}
}
