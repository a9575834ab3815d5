/*
 * Runs the lobby panel screen where a visitor keys in a dong and ho, or gets the dong preset by
 * call level, and then a four-digit household entry password, drawing entry boxes, dong and ho
 * text and masked digit markers for either of two screen layouts. Key presses in onKeyDown edit
 * the shared DataClasses.RemoteIDInfo and Global.strInputPW state and move Global.TargetInputStep
 * from DONG to HO to DONE, and updateScreen redraws from that state after each key. On confirm at
 * the DONE step the password must pass local checks, then send_check_lobby_passwd_request sends it
 * and its result callback drives the door call, access log, elevator call and the return to screen
 * 101000. setCallLevel must run before any input so the starting step and preset dong are in
 * place, and onClose clears the shared input for the next screen.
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
import kr.co.evnoto.ilp300_700.ethernet.EthernetCtrl;
import kr.co.evnoto.ilp300_700.ethernet.iMAPCommon;
import kr.co.evnoto.ilp300_700.global.Configure;
import kr.co.evnoto.ilp300_700.global.DataClasses;
import kr.co.evnoto.ilp300_700.global.Declare;
import kr.co.evnoto.ilp300_700.global.Enumeration;
import kr.co.evnoto.ilp300_700.global.Global;
import kr.co.evnoto.ilp300_700.global.LobbyAccessCtrl;
import kr.co.evnoto.ilp300_700.imap.Request_check_lobby_passwd;
import kr.co.evnoto.ilp300_700.imap.iMAPResultCtrl;
import kr.co.evnoto.wallpadsupport.WpadImageView;
import kr.co.evnoto.wallpadsupport.WpadScreen;
import kr.co.evnoto.wallpadsupport.WpadTextView;

public class AccessResidencePW extends WpadScreen {

    /**
     * Switches for the LOG, LOG_DEBUG and LOG_INFO helpers; with these values verbose and info
     * lines are written and debug lines are not.
     */
    String TAG = "AccessResidencePW";
    boolean bLOG = true;
    boolean bLOG_DEBUG = false;
    boolean bLOG_INFO = true;

    /**
     * Each per-model table has two entries indexed by Configure.ConfigValue.DEVICE_MODELTYPE, so
     * that value must be 0 or 1; any other index throws inside the constructor, whose catch then
     * leaves the remaining views unbuilt.
     */
    int[] BGImages = {R.drawable.bg_black, R.drawable.bg_black_700};
    int[] BlankImages = {R.drawable.box_blank, R.drawable.image_box_pw_blank};
    int[] PWImages = {R.drawable.box_pw, R.drawable.image_box_pw};
    int[] DongImages = {R.drawable.image_dong, R.drawable.image_dong_700};
    int[] HoImages = {R.drawable.image_ho, R.drawable.image_ho_700};
    int[] nFONTSIZE_DONGHO = {30, 54};
    int[] nFONTSIZE_INSTRUCTION = {26, 46};

    /**
     * Set in the constructor after Initialize and cast to MainActivity for screen changes, so the
     * context passed in must be that activity.
     */
    Context mContext = null;

    /**
     * Raised once a password check request has gone out; while true, onKeyDown drops the confirm
     * key (code 30) entirely, so a second request cannot be sent during the wait. Cleared when the
     * send fails and on the ResultFail and other non-OK results.
     */
    boolean bFUNCBlock = false;
    /**
     * Instruction text chosen in updateScreen from the current input step.
     */
    String strTXT_INSTRUCTION = "";

    WpadImageView IMG_BACKGROUND;
    /**
     * Four box backgrounds; the IMG_PW_ views below use the same positions, so each marker lands
     * on one box.
     */
    WpadImageView IMG_ACCESSRESIDENCEPWINPUT_01;
    WpadImageView IMG_ACCESSRESIDENCEPWINPUT_02;
    WpadImageView IMG_ACCESSRESIDENCEPWINPUT_03;
    WpadImageView IMG_ACCESSRESIDENCEPWINPUT_04;
    WpadImageView IMG_PW_01;
    WpadImageView IMG_PW_02;
    WpadImageView IMG_PW_03;
    WpadImageView IMG_PW_04;
    WpadTextView TXT_RESIDENCEINFO_DONG;
    WpadImageView IMG_RESIDENCE_DONG;
    WpadTextView TXT_RESIDENCEINFO_HO;
    WpadImageView IMG_RESIDENCE_HO;
    WpadTextView TXT_INSTRUCTION;

    /**
     * Builds the screen in a fixed order: Initialize first sets the input step and preset dong,
     * then each view is created with its size from getPosition and registered at that position's X
     * and Y, and a final updateScreen fills the text and markers.
     */
    public AccessResidencePW(Context context, RelativeLayout rl) {
        super(context, rl);
        try {
            LOG("------------------ [START - AccessResidencePW] -------------------");

            // Runs before any view exists, so it only touches shared state; updateScreen later
            // reads that state.
            Initialize();

            mContext = context;

            //전체 배경 이미지
            IMG_BACKGROUND = new WpadImageView(context, 0, Declare.DeviceInfo.getScreenSizeFullW(Configure.ConfigValue.DEVICE_MODELTYPE), Declare.DeviceInfo.getScreenSizeFullH(Configure.ConfigValue.DEVICE_MODELTYPE), BGImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 125100);
            // The background is sized from Declare.DeviceInfo for the model rather than from
            // getPosition, and placed at the origin.
            ViewRegistration(rl, IMG_BACKGROUND, 0, 0);

            //세대정보입력 패널 01, 02, 03, 04
            IMG_ACCESSRESIDENCEPWINPUT_01 = new WpadImageView(context, 0, getPosition(125101).W, getPosition(125101).H, BlankImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 125101);
            // Each panel's width, height, X and Y all come from the same getPosition id, so moving
            // a box means editing only its case there; every call builds a new POSITION object.
            ViewRegistration(rl, IMG_ACCESSRESIDENCEPWINPUT_01, getPosition(125101).X, getPosition(125101).Y);

            IMG_ACCESSRESIDENCEPWINPUT_02 = new WpadImageView(context, 0, getPosition(125102).W, getPosition(125102).H, BlankImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 125102);
            ViewRegistration(rl, IMG_ACCESSRESIDENCEPWINPUT_02, getPosition(125102).X, getPosition(125102).Y);

            IMG_ACCESSRESIDENCEPWINPUT_03 = new WpadImageView(context, 0, getPosition(125103).W, getPosition(125103).H, BlankImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 125103);
            ViewRegistration(rl, IMG_ACCESSRESIDENCEPWINPUT_03, getPosition(125103).X, getPosition(125103).Y);

            IMG_ACCESSRESIDENCEPWINPUT_04 = new WpadImageView(context, 0, getPosition(125104).W, getPosition(125104).H, BlankImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 125104);
            ViewRegistration(rl, IMG_ACCESSRESIDENCEPWINPUT_04, getPosition(125104).X, getPosition(125104).Y);

            //세대정보입력 PW 01, 02, 03, 04
            IMG_PW_01 = new WpadImageView(context, 0, getPosition(125105).W, getPosition(125105).H, PWImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 125105);
            // The markers start visible, but the updateScreen call at the end of the constructor
            // hides those beyond the entered password length.
            ViewRegistration(rl, IMG_PW_01, getPosition(125105).X, getPosition(125105).Y);

            IMG_PW_02 = new WpadImageView(context, 0, getPosition(125106).W, getPosition(125106).H, PWImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 125106);
            ViewRegistration(rl, IMG_PW_02, getPosition(125106).X, getPosition(125106).Y);

            IMG_PW_03 = new WpadImageView(context, 0, getPosition(125107).W, getPosition(125107).H, PWImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 125107);
            ViewRegistration(rl, IMG_PW_03, getPosition(125107).X, getPosition(125107).Y);

            IMG_PW_04 = new WpadImageView(context, 0, getPosition(125108).W, getPosition(125108).H, PWImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 125108);
            ViewRegistration(rl, IMG_PW_04, getPosition(125108).X, getPosition(125108).Y);

            //거주자동정보(동)-글자
            TXT_RESIDENCEINFO_DONG = new WpadTextView(context, false, getPosition(125201).W, getPosition(125201).H, Gravity.CENTER | Gravity.CENTER_HORIZONTAL, Color.WHITE, nFONTSIZE_DONGHO[Configure.ConfigValue.DEVICE_MODELTYPE], true, 125201);
            // Dong and ho text share nFONTSIZE_DONGHO and are filled only by updateScreen.
            ViewRegistration(rl, TXT_RESIDENCEINFO_DONG, getPosition(125201).X, getPosition(125201).Y);

            //거주자동정보(동)-아이콘
            IMG_RESIDENCE_DONG = new WpadImageView(context, 0, getPosition(125109).W, getPosition(125109).H, DongImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 125109);
            ViewRegistration(rl, IMG_RESIDENCE_DONG, getPosition(125109).X, getPosition(125109).Y);

            //거주자동정보(호)-글자
            TXT_RESIDENCEINFO_HO = new WpadTextView(context, false, getPosition(125202).W, getPosition(125202).H, Gravity.CENTER | Gravity.CENTER_HORIZONTAL, Color.WHITE, nFONTSIZE_DONGHO[Configure.ConfigValue.DEVICE_MODELTYPE], true, 125202);
            ViewRegistration(rl, TXT_RESIDENCEINFO_HO, getPosition(125202).X, getPosition(125202).Y);

            //거주자동정보(호)-아이콘
            IMG_RESIDENCE_HO = new WpadImageView(context, 0, getPosition(125110).W, getPosition(125110).H, HoImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 125110);
            ViewRegistration(rl, IMG_RESIDENCE_HO, getPosition(125110).X, getPosition(125110).Y);

            //설명-글자
            TXT_INSTRUCTION = new WpadTextView(context, false, getPosition(125200).W, getPosition(125200).H, Gravity.CENTER | Gravity.CENTER_HORIZONTAL, Color.WHITE, nFONTSIZE_INSTRUCTION[Configure.ConfigValue.DEVICE_MODELTYPE], false, 125200);
            ViewRegistration(rl, TXT_INSTRUCTION, getPosition(125200).X, getPosition(125200).Y);

            // Starts with the empty instruction; updateScreen below replaces it with the text for
            // the current step.
            TXT_INSTRUCTION.setText(strTXT_INSTRUCTION);

            // First draw: normalizes any preset dong, sets the instruction text and hides unused
            // markers.
            updateScreen();
            ((MainActivity) mContext).setAutoScreenChange(101000, MainActivity.nDefaultScreenTimeout);
        } catch (Exception e) {
            // Any failure while building is logged and swallowed, leaving the views built so far;
            // later methods that touch a missing view throw into their own catch blocks.
            Log.e(TAG, "[Exception] AccessResidencePW(...) : " + e);
            e.printStackTrace();
        }
    }

    /**
     * The three log helpers differ only in Android log level and the flag that gates them.
     */
    private void LOG(String strLog) {
        if (bLOG)
            Log.v(TAG, strLog);
    }

    private void LOG_DEBUG(String strLog) {
        if (bLOG_DEBUG)
            Log.d(TAG, strLog);
    }

    private void LOG_INFO(String strLog) {
        if (bLOG_INFO)
            Log.i(TAG, strLog);
    }

    /**
     * Order matters: setCallLevel picks the step, then initCallVariables resets RemoteIDInfo and
     * runs setCallLevel again, so the preset dong is written after the reset.
     */
    protected void Initialize() {
        try {
            setCallLevel(); //호출수준에 따른 타겟동호정보 제한
            initCallVariables(); //호출에 사용되는 글로벌 변수 초기화
        } catch (Exception e) {
            Log.e(TAG, "[Exception] Initialize() : " + e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onClose() {
        try {
            LOG("------------------ [onClose - AccessResidencePW] -------------------");

            // Clears the shared target and password so the next reader starts blank; a pending
            // result callback is unaffected, since it holds its own final copies of dong, ho and
            // password.
            DataClasses.RemoteIDInfo.InitVariables();
            Global.strInputPW = "";
        } catch (Exception e) {
            Log.e(TAG, "[Exception] onClose(...) : " + e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onBrReceive(Intent Intent) {
        try {
            // Only logs the intent; the WpadScreen handler is called after the try so it runs even
            // if logging throws.
            LOG("[onBrReceive] Intent : " + Intent);
        } catch (Exception e) {
            Log.e(TAG, "[Exception] onBrReceive(...) : " + e);
            e.printStackTrace();
        }

        super.onBrReceive(Intent);
    }

    @Override
    protected void onKeyDown(int keyCode, KeyEvent event) {
        // Digits edit the field for the current step, key 29 advances DONG to HO to DONE, key 30
        // confirms, and keys 33 and 35 leave for screen 101000. Any branch that does not return
        // falls through to updateScreen and super.onKeyDown.
        try {
            //키패드 입력이면 숫자버튼이냐, 다른 기능버튼이냐에 따라 Handling
            if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
                //입력된 값이 있으면 호출정보에 기록
                if (Global.TargetInputStep == Enumeration.TARGETINFOINPUTSTEP.DONG) {

                    //입력된 숫자가 4자리를 넘는 경우 제일 앞의 한자리를 뺀다.
                    DataClasses.RemoteIDInfo.strDong += Integer.toString(keyCode - KeyEvent.KEYCODE_0);
                    // Dong keeps the last four digits typed: with strDong "1234", pressing 5 gives
                    // "12345", which is cut to "2345".
                    if (DataClasses.RemoteIDInfo.strDong.length() > 4) {
                        DataClasses.RemoteIDInfo.strDong = DataClasses.RemoteIDInfo.strDong.substring(1, 5);
                    }
                } else if (Global.TargetInputStep == Enumeration.TARGETINFOINPUTSTEP.HO) {
                    // Ho rolls the same way as dong, keeping only the latest four digits.
                    DataClasses.RemoteIDInfo.strHo += Integer.toString(keyCode - KeyEvent.KEYCODE_0);
                    if (DataClasses.RemoteIDInfo.strHo.length() > 4) {
                        DataClasses.RemoteIDInfo.strHo = DataClasses.RemoteIDInfo.strHo.substring(1, 5);
                    }
                } else if (Global.TargetInputStep == Enumeration.TARGETINFOINPUTSTEP.DONE) {
                    // Unlike dong and ho, the password stops growing at four digits: "1234" plus
                    // another digit stays "1234", so the marker count in updateScreen never
                    // exceeds four.
                    if (Global.strInputPW.length() < 4) {
                        Global.strInputPW += Integer.toString(keyCode - KeyEvent.KEYCODE_0);
                    }
                }
            } else if (keyCode == 29) //입력
            {
                //Global.InputStep의 값에 근거하여, 다음 단계로 어디로 이동할지 결정
                if (Global.TargetInputStep == Enumeration.TARGETINFOINPUTSTEP.DONG) {
                    // More than two digits are needed to move on, so "12" is rejected while "101"
                    // advances; a rejected entry resets the target through initCallVariables,
                    // which writes the step and preset dong again from the call level.
                    if (DataClasses.RemoteIDInfo.strDong.length() > 2) {
                        Global.TargetInputStep = Enumeration.TARGETINFOINPUTSTEP.HO;
                    } else {
                        initCallVariables();
                        MainActivity.mSound.Play_lobby(R.raw.retryinput);
                    }

                } else if (Global.TargetInputStep == Enumeration.TARGETINFOINPUTSTEP.HO) {
                    // A short ho also goes through initCallVariables, so under Level_Entire the
                    // visitor is sent back to the dong step, while other levels stay at the ho
                    // step with the configured dong written back. Key 29 does nothing at the DONE
                    // step.
                    if (DataClasses.RemoteIDInfo.strHo.length() > 2) {
                        Global.TargetInputStep = Enumeration.TARGETINFOINPUTSTEP.DONE;
                    } else {
                        initCallVariables();
                        MainActivity.mSound.Play_lobby(R.raw.retryinput);
                    }
                }

            } else if (keyCode == 30)
            {
                // While a password check is pending the confirm key is ignored, and this return
                // also skips updateScreen and super.onKeyDown.
                if (bFUNCBlock) {
                    return;
                } else {
                    //Global.InputStep의 값에 근거하여, 다음 단계로 어디로 이동할지 결정
                    if (Global.TargetInputStep == Enumeration.TARGETINFOINPUTSTEP.HO) {
                        // At the ho step the confirm key only acts when eHouseDivision is TRUE: it
                        // marks a rent room with extension 1 and jumps to the password step
                        // without the three-digit check key 29 applies, so ho "1203" then shows as
                        // "1203-1"; otherwise nothing changes.
                        if (Configure.ConfigValue.eHouseDivision == Configure.SetValue.TRUE) {
                            DataClasses.RemoteIDInfo.bRentRoomSelected = true;
                            DataClasses.RemoteIDInfo.nHo_Extension = 1;

                            Global.TargetInputStep = Enumeration.TARGETINFOINPUTSTEP.DONE;
                        }

                    } else if (Global.TargetInputStep == Enumeration.TARGETINFOINPUTSTEP.DONE) {

                        // PW 4자리 입력 않고 버튼 누르는 경우 체크
                        if (Global.strInputPW.length() != 4) {
                            // First of three local checks; each rejection plays the retry sound,
                            // makes the lobby control call with all-false arguments, logs a failed
                            // passwd attempt with the typed password and returns before any
                            // request is sent.
                            LOG_INFO("[onKeyDown] The length of Global.strInputPW is not 4!!!");

                            MainActivity.mSound.Play_lobby(R.raw.retryinput);
                            updateScreen();

                            Global.ctrlLobbyDoorNMent(false, false, 0, false, false);

                            // The log target address is built as RENTRESIDENCE for a rent-room
                            // selection and RESIDENCE otherwise, from the same dong and ho.
                            if (DataClasses.RemoteIDInfo.bRentRoomSelected)
                                LobbyAccessCtrl.sendLobbyAccessLog("fail", "passwd", EthernetCtrl.makeIPAddress(Declare.DeviceType.RENTRESIDENCE, DataClasses.RemoteIDInfo.strDong, DataClasses.RemoteIDInfo.strHo), "null", 0, 0, 0, 0, Global.strInputPW);
                            else
                                LobbyAccessCtrl.sendLobbyAccessLog("fail", "passwd", EthernetCtrl.makeIPAddress(Declare.DeviceType.RESIDENCE, DataClasses.RemoteIDInfo.strDong, DataClasses.RemoteIDInfo.strHo), "null", 0, 0, 0, 0, Global.strInputPW);

                            //for next screen
                            Global.strInputPW = "";

                            // The password was cleared just above so the next digits start a fresh
                            // four-digit entry; this return skips super.onKeyDown.
                            return;
                        }

                        // '호'와 동일한 '공동현관패스워드' 체크
                        if (Global.strInputPW.equals(Global.ZeroPadding_Head(4, DataClasses.RemoteIDInfo.strHo))) {
                            // Second check refuses a password equal to what
                            // Global.ZeroPadding_Head returns for width 4 and the current strHo,
                            // so the ho itself in that form cannot serve as the password.
                            LOG_INFO("[onKeyDown] Global.strInputPW and RemoteIDInfo.strHo are same!!!");

                            MainActivity.mSound.Play_lobby(R.raw.retryinput);
                            updateScreen();

                            Global.ctrlLobbyDoorNMent(false, false, 0, false, false);

                            if (DataClasses.RemoteIDInfo.bRentRoomSelected)
                                LobbyAccessCtrl.sendLobbyAccessLog("fail", "passwd", EthernetCtrl.makeIPAddress(Declare.DeviceType.RENTRESIDENCE, DataClasses.RemoteIDInfo.strDong, DataClasses.RemoteIDInfo.strHo), "null", 0, 0, 0, 0, Global.strInputPW);
                            else
                                LobbyAccessCtrl.sendLobbyAccessLog("fail", "passwd", EthernetCtrl.makeIPAddress(Declare.DeviceType.RESIDENCE, DataClasses.RemoteIDInfo.strDong, DataClasses.RemoteIDInfo.strHo), "null", 0, 0, 0, 0, Global.strInputPW);

                            //for next screen
                            Global.strInputPW = "";

                            return;
                        }

                        // 금지암호와 동일한지 체크
                        for (int i = 0; i < Global.astrBlockedPW.length; i++) {
                            // Third check scans Global.astrBlockedPW in order and rejects on the
                            // first entry equal to the input; equals is called on each entry, so
                            // the array must hold no null.
                            if (Global.astrBlockedPW[i].equals(Global.strInputPW)) {
                                LOG_INFO("[onKeyDown] Global.strInputPW is prohibited!!!");

                                MainActivity.mSound.Play_lobby(R.raw.retryinput);
                                updateScreen();

                                Global.ctrlLobbyDoorNMent(false, false, 0, false, false);

                                if (DataClasses.RemoteIDInfo.bRentRoomSelected)
                                    LobbyAccessCtrl.sendLobbyAccessLog("fail", "passwd", EthernetCtrl.makeIPAddress(Declare.DeviceType.RENTRESIDENCE, DataClasses.RemoteIDInfo.strDong, DataClasses.RemoteIDInfo.strHo), "null", 0, 0, 0, 0, Global.strInputPW);
                                else
                                    LobbyAccessCtrl.sendLobbyAccessLog("fail", "passwd", EthernetCtrl.makeIPAddress(Declare.DeviceType.RESIDENCE, DataClasses.RemoteIDInfo.strDong, DataClasses.RemoteIDInfo.strHo), "null", 0, 0, 0, 0, Global.strInputPW);

                                //for next screen
                                Global.strInputPW = "";

                                return;
                            }
                        }

                        // Only after all local checks pass is a request sent. Under Level_Line the
                        // ho number must first pass Global.isExistResi; nHo is current here
                        // because updateScreen re-parses strHo after every key.
                        if (Configure.ConfigValue.eCallLevel == Configure.SetValue.Level_Line) {
                            if (Global.isExistResi(DataClasses.RemoteIDInfo.nHo)) {
                                // A request that could not be sent plays the try-later sound and
                                // leaves for screen 101000; when it was sent, the screen stays
                                // until the result callback switches it.
                                if (!send_check_lobby_passwd_request(DataClasses.RemoteIDInfo.strDong, DataClasses.RemoteIDInfo.strHo, Global.strInputPW, DataClasses.RemoteIDInfo.bRentRoomSelected)) {
                                    MainActivity.mSound.Play_lobby(R.raw.trylater);
                                    super.setChangeScreen(101000);
                                }
                            } else {
                                // A ho not accepted by isExistResi gives the confirm-setting sound
                                // and leaves without sending anything or writing an access log.
                                MainActivity.mSound.Play_lobby(R.raw.confirmsetting);
                                super.setChangeScreen(101000);
                            }
                        }
                        else {
                            // Other call levels skip the isExistResi lookup and send directly.
                            if (!send_check_lobby_passwd_request(DataClasses.RemoteIDInfo.strDong, DataClasses.RemoteIDInfo.strHo, Global.strInputPW, DataClasses.RemoteIDInfo.bRentRoomSelected)) {
                                MainActivity.mSound.Play_lobby(R.raw.trylater);
                                super.setChangeScreen(101000);
                            }

                        }
                    } else {
                        //잘못된 값.
                        MainActivity.mSound.Play_lobby(R.raw.retryinput);
                        // The confirm key at the dong step counts as an invalid press and abandons
                        // the screen.
                        super.setChangeScreen(101000);
                    }
                }
            } else if (keyCode == 33) //home
            {
                // Home and back both leave for screen 101000 without touching the shared input
                // here.
                super.setChangeScreen(101000);
            } else if (keyCode == 35) //back button 이벤트는 홈스크린으로 이동
            {
                super.setChangeScreen(101000);
            }

            // Redraws after every non-returning key so dong, ho, instruction and markers match the
            // state just changed.
            updateScreen();
        } catch (Exception e) {
            Log.e(TAG, "[Exception] onKeyDown(...) : " + e);
            e.printStackTrace();
        }

        // Called outside the try so WpadScreen still sees keys whose handling threw; the early
        // returns above skip it.
        super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the display from shared state only, so it can be called any number of times; it
     * also normalizes dong and ho as a side effect.
     */
    public void updateScreen() {
        try {
            if (DataClasses.RemoteIDInfo.strDong != "") {
                // Parsing and printing back drops leading zeros, so "0101" gives nDong 101 and
                // strDong "101"; a non-numeric preset dong from the configuration throws here and
                // the catch skips the rest of the redraw.
                DataClasses.RemoteIDInfo.nDong = Integer.parseInt(DataClasses.RemoteIDInfo.strDong);
                DataClasses.RemoteIDInfo.strDong = Integer.toString(DataClasses.RemoteIDInfo.nDong);
            }

            if (DataClasses.RemoteIDInfo.strHo != "") {
                // nHo is derived here, and the Level_Line isExistResi check in onKeyDown reads it.
                DataClasses.RemoteIDInfo.nHo = Integer.parseInt(DataClasses.RemoteIDInfo.strHo);
                DataClasses.RemoteIDInfo.strHo = Integer.toString(DataClasses.RemoteIDInfo.nHo);
            }

            // DONG and HO share the residence-info prompt; only DONE switches to the password
            // prompt.
            if (Global.TargetInputStep == Enumeration.TARGETINFOINPUTSTEP.DONG) {
                strTXT_INSTRUCTION = TextResources.strInputResidenceInfo;
            } else if (Global.TargetInputStep == Enumeration.TARGETINFOINPUTSTEP.HO) {
                strTXT_INSTRUCTION = TextResources.strInputResidenceInfo;
            } else if (Global.TargetInputStep == Enumeration.TARGETINFOINPUTSTEP.DONE) {
                strTXT_INSTRUCTION = TextResources.strInputResidencePW;
            }

            TXT_RESIDENCEINFO_DONG.setText(DataClasses.RemoteIDInfo.strDong);

            if (DataClasses.RemoteIDInfo.bRentRoomSelected) {
                // A rent-room selection appends the extension, so ho "1203" with nHo_Extension 1
                // reads "1203-1".
                TXT_RESIDENCEINFO_HO.setText(DataClasses.RemoteIDInfo.strHo + "-" + Integer.toString(DataClasses.RemoteIDInfo.nHo_Extension));
            } else
                TXT_RESIDENCEINFO_HO.setText(DataClasses.RemoteIDInfo.strHo);

            TXT_INSTRUCTION.setText(strTXT_INSTRUCTION);

            int nPWLength = 0;
            // The marker count is the password length, 0 to 4, since onKeyDown stops appending at
            // four.
            if (Global.strInputPW != "") {
                Log.d(TAG, "[updateScreen] Global.strInputPW length = " + Global.strInputPW.length());
                nPWLength = Global.strInputPW.length();
            }

            //PW입력상태 표시
            if (nPWLength == 0) {
                // Shows exactly nPWLength markers from the left, e.g. length 2 shows IMG_PW_01 and
                // IMG_PW_02 and hides the other two.
                IMG_PW_01.setVisibility(View.INVISIBLE);
                IMG_PW_02.setVisibility(View.INVISIBLE);
                IMG_PW_03.setVisibility(View.INVISIBLE);
                IMG_PW_04.setVisibility(View.INVISIBLE);
            } else if (nPWLength == 1) {
                IMG_PW_01.setVisibility(View.VISIBLE);
                IMG_PW_02.setVisibility(View.INVISIBLE);
                IMG_PW_03.setVisibility(View.INVISIBLE);
                IMG_PW_04.setVisibility(View.INVISIBLE);
            } else if (nPWLength == 2) {
                IMG_PW_01.setVisibility(View.VISIBLE);
                IMG_PW_02.setVisibility(View.VISIBLE);
                IMG_PW_03.setVisibility(View.INVISIBLE);
                IMG_PW_04.setVisibility(View.INVISIBLE);
            } else if (nPWLength == 3) {
                IMG_PW_01.setVisibility(View.VISIBLE);
                IMG_PW_02.setVisibility(View.VISIBLE);
                IMG_PW_03.setVisibility(View.VISIBLE);
                IMG_PW_04.setVisibility(View.INVISIBLE);
            } else if (nPWLength == 4) {
                IMG_PW_01.setVisibility(View.VISIBLE);
                IMG_PW_02.setVisibility(View.VISIBLE);
                IMG_PW_03.setVisibility(View.VISIBLE);
                IMG_PW_04.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // An error stops the redraw part way, so fields set before the failure keep their new
            // values.
            Log.e(TAG, "[Exception] updateScreen()");
            e.printStackTrace();
        }
    }

    /*
     *  화면에 표시되는 위치값을 480:272기준, 800:480기준으로 각각 반환하는 함수
     *
     *  Configure.ConfigValue.DEVICE_MODELTYPE에 따라 480:272기준(ILP_300)과 800:480기준(ILP_700)의 위치값을 return한다.
     */
    public DataClasses.POSITION getPosition(int idx) {
        /*
         *  position을 기본(default)값인 480:272기준으로 세팅
         */
        DataClasses.POSITION nNewPosition = new DataClasses.POSITION();
        // Any id not listed keeps this 480 by 272 area at the origin for both models; the
        // arguments run X, Y, W, H, as the full-screen background case shows.
        nNewPosition.SetPosition(0, 0, 480, 272);

        try {
            switch (idx) {
                case 125100: {    //전체 배경 이미지
                    // Each case picks the 800 by 480 layout when DEVICE_MODELTYPE equals
                    // Global.MODEL_ILP_700 and the 480 by 272 layout for any other value.
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(0, 0, 800, 480);
                    else
                        nNewPosition.SetPosition(0, 0, 480, 272);
                }
                break;

                case 125101: {    //세대정보입력 패널 01
                    // On the small layout the four boxes step by 90 pixels (X 68, 158, 248, 338)
                    // at width 74, all on the same row.
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(160, 142, 105, 135);
                    else
                        nNewPosition.SetPosition(68, 95, 74, 94);
                }
                break;

                case 125102: {    //세대정보입력 패널 02
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(285, 142, 105, 135);
                    else
                        nNewPosition.SetPosition(158, 95, 74, 94);
                }
                break;

                case 125103: {    //세대정보입력 패널 03
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(411, 142, 105, 135);
                    else
                        nNewPosition.SetPosition(248, 95, 74, 94);
                }
                break;

                case 125104: {    //세대정보입력 패널 04
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(636, 142, 105, 135);
                    else
                        nNewPosition.SetPosition(338, 95, 74, 94);
                }
                break;

                case 125105: {    //세대정보입력 PW 01
                    // Marker positions repeat the panel positions one for one, so 125105 covers
                    // 125101 and so on; keep both sets in step when moving a box.
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(160, 142, 105, 135);
                    else
                        nNewPosition.SetPosition(68, 95, 74, 94);
                }
                break;

                case 125106: {    //세대정보입력 PW 02
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(285, 142, 105, 135);
                    else
                        nNewPosition.SetPosition(158, 95, 74, 94);
                }
                break;

                case 125107: {    //세대정보입력 PW 03
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(411, 142, 105, 135);
                    else
                        nNewPosition.SetPosition(248, 95, 74, 94);
                }
                break;

                case 125108: {    //세대정보입력 PW 04
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(636, 142, 105, 135);
                    else
                        nNewPosition.SetPosition(338, 95, 74, 94);
                }
                break;

                case 125109: {    //거주자동정보(동)
                    // Each icon sits just right of its text field: on the small layout dong text
                    // spans X 114 to 189 and its icon starts at 191; on the large one the text
                    // ends at 355 and the icon starts at 357.
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(357, 85, 37, 38);
                    else
                        nNewPosition.SetPosition(191, 45, 36, 45);
                }
                break;

                case 125110: {    //거주자동정보(호)
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(534, 85, 37, 38);
                    else
                        nNewPosition.SetPosition(326, 45, 36, 45);
                }
                break;

                case 125201: {    //거주자동정보(동)-글자
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(229, 74, 126, 50);
                    else
                        nNewPosition.SetPosition(114, 41, 75, 50);
                }
                break;

                case 125202: {    //거주자동정보(호)-글자
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(406, 74, 126, 50);
                    else
                        nNewPosition.SetPosition(249, 41, 75, 50);
                }
                break;

                case 125200: {    //설명-글자
                    // The instruction line spans the full width along the bottom: Y 381 plus
                    // height 99 reaches 480 on the large layout, and 222 plus 50 reaches 272 on
                    // the small one.
                    if (Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700)
                        nNewPosition.SetPosition(0, 381, 800, 99);
                    else
                        nNewPosition.SetPosition(0, 222, 480, 50);
                }
                break;

            }
        } catch (Exception e) {
            Log.e(TAG, "[Exception] getPosition() : " + e);
            e.printStackTrace();
        }

        // Always returns a fresh POSITION, even after an exception, so callers never get null.
        return nNewPosition;
    }

    /***************************************************************
     * 입력한 세대출입 비밀번호를 Administrator에 확인 요청한다.
     ***************************************************************/
    private boolean send_check_lobby_passwd_request(final String strDong, final String strHo, final String strPW, final boolean bRentHouse) {
        // Returns true only when Request_check_lobby_passwd reports the request sent; then
        // bFUNCBlock is raised and a result callback is attached. The callback reads the final
        // parameters, so later changes to the shared input do not alter what it opens or logs.
        boolean bSent = false;

        try {
            Request_check_lobby_passwd check_lobby_passwd = new Request_check_lobby_passwd(mContext);
            if (check_lobby_passwd.send_check_lobby_passwd_request(strDong, strHo, strPW, bRentHouse)) {
                // Raised before the callback is attached so the confirm key stays blocked for the
                // whole wait.
                bFUNCBlock = true;

                check_lobby_passwd.setResultCtrl(new iMAPResultCtrl() {
                    @Override
                    public void onResult(iMAPCommon.iMAPResult eResult) {
                        Log.d(TAG, "[send_check_lobby_passwd_request] (onResult) eResult =" + eResult);

                        // On OK the door call's second argument depends on eParcelLink: TRUE
                        // passes false, anything else passes true; both paths pass
                        // nDoorOpenDuration, log a pass with "null" in place of the password, then
                        // request an elevator call for the same dong and ho.
                        if (eResult == iMAPCommon.iMAPResult.OK) {
                            if (Configure.ConfigValue.eParcelLink == Configure.SetValue.TRUE) {
                                //공동현관도어도 열기
                                Global.ctrlLobbyDoorNMent(true, false, Configure.ConfigValue.nDoorOpenDuration, false, false);

                                if (bRentHouse)
                                    LobbyAccessCtrl.sendLobbyAccessLog("pass", "passwd", EthernetCtrl.makeIPAddress(Declare.DeviceType.RENTRESIDENCE, strDong, strHo), "null", 0, 0, 0, 0, "null");
                                else
                                    LobbyAccessCtrl.sendLobbyAccessLog("pass", "passwd", EthernetCtrl.makeIPAddress(Declare.DeviceType.RESIDENCE, strDong, strHo), "null", 0, 0, 0, 0, "null");
                            } else {
                                Global.ctrlLobbyDoorNMent(true, true, Configure.ConfigValue.nDoorOpenDuration, false, false);

                                if (bRentHouse)
                                    LobbyAccessCtrl.sendLobbyAccessLog("pass", "passwd", EthernetCtrl.makeIPAddress(Declare.DeviceType.RENTRESIDENCE, strDong, strHo), "null", 0, 0, 0, 0, "null");
                                else
                                    LobbyAccessCtrl.sendLobbyAccessLog("pass", "passwd", EthernetCtrl.makeIPAddress(Declare.DeviceType.RESIDENCE, strDong, strHo), "null", 0, 0, 0, 0, "null");
                            }

                            //엘리베이터 호출 요청
                            Global.sendElevCallRequest(strDong, strHo, true);
                        } else if (eResult == iMAPCommon.iMAPResult.ResultFail) {
                            // ResultFail logs a failed attempt with the entered password and
                            // releases the confirm key.
                            Global.ctrlLobbyDoorNMent(false, true, 0, false, false);

                            if (bRentHouse)
                                LobbyAccessCtrl.sendLobbyAccessLog("fail", "passwd", EthernetCtrl.makeIPAddress(Declare.DeviceType.RENTRESIDENCE, strDong, strHo), "null", 0, 0, 0, 0, strPW);
                            else
                                LobbyAccessCtrl.sendLobbyAccessLog("fail", "passwd", EthernetCtrl.makeIPAddress(Declare.DeviceType.RESIDENCE, strDong, strHo), "null", 0, 0, 0, 0, strPW);

                            bFUNCBlock = false;
                        } else {
                            // Any other result only plays the try-later sound and releases the
                            // key, with nothing logged; every result, OK included, then ends with
                            // the screen change to 101000.
                            MainActivity.mSound.Play_lobby(R.raw.trylater);

                            bFUNCBlock = false;
                        }

                        ((MainActivity) mContext).setChangeScreen(101000, false);
                    }

                });
                bSent = true;
            } else {
                // A refused send leaves bFUNCBlock false so the visitor can confirm again.
                bSent = false;
                bFUNCBlock = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "[Exception] send_check_lobby_passwd_request(strDong, strHo, strPW)");
            e.printStackTrace();

            // An exception also counts as not sent, and the caller then plays the try-later sound
            // and leaves the screen.
            bSent = false;
            bFUNCBlock = false;
        }

        return bSent;
    }

    //문자열.
    class TextResources {
        //*** 공통문자열
        //설명-글자
        static final String strInputResidenceInfo = "세대정보를 입력하세요.";
        /**
         * Prompt strings chosen by updateScreen; the first serves both the dong and the ho step.
         */
        static final String strInputResidencePW = "세대출입 비밀번호를 입력하세요.";
    }

    private void setCallLevel() {
        try {
            // Level_Line, Level_Dong and any value other than Level_Entire start at the ho step
            // with the dong taken from strDevice_Dong; only Level_Entire asks for the dong. It
            // writes shared state only, so it may run before views exist.
            if (Configure.ConfigValue.eCallLevel == Configure.SetValue.Level_Line || Configure.ConfigValue.eCallLevel == Configure.SetValue.Level_Dong) {
                Global.TargetInputStep = Enumeration.TARGETINFOINPUTSTEP.HO;
                DataClasses.RemoteIDInfo.strDong = Configure.ConfigValue.strDevice_Dong;
            } else if (Configure.ConfigValue.eCallLevel == Configure.SetValue.Level_Entire) {
                Global.TargetInputStep = Enumeration.TARGETINFOINPUTSTEP.DONG;
            } else {
                Global.TargetInputStep = Enumeration.TARGETINFOINPUTSTEP.HO;

                DataClasses.RemoteIDInfo.strDong = Configure.ConfigValue.strDevice_Dong;
            }

        } catch (Exception e) {
            Log.e(TAG, "[Exception] setCallLevel()");
            e.printStackTrace();
        }
    }

    private void initCallVariables() {
        try {
            // InitVariables runs first and setCallLevel second, so setCallLevel's writes are the
            // last made to the step and dong.
            DataClasses.RemoteIDInfo.InitVariables();

            setCallLevel();
        } catch (Exception e) {
            Log.e(TAG, "[Exception] initCallVariables()");
            e.printStackTrace();
        }
    }
}
