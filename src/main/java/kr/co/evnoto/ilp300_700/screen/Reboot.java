/*
 * Shows a full-screen reboot background and, after a three-second countdown, asks the hosting
 * MainActivity to reboot the system. The constructor starts the countdown through Initialize
 * before it registers the background image, so the timer is already running even if the image
 * setup then fails. The timer ticks once per second, and nInitStep counts ticks only for logging.
 * onFinish casts the context to MainActivity, so this screen must be created with that activity as
 * its context.
 */
package kr.co.evnoto.ilp300_700.screen;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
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

public class Reboot extends WpadScreen {
    String TAG = "Reboot";

    CountDownTimer  CntDnTimer;
    boolean         bLOG        = true;
    boolean         bLOG_DEBUG  = true;
    boolean         bLOG_INFO   = true;

    int nInterval       = 1000;
    int nTotalInitStep  = 0x00000002;
    /**
     * Total countdown length is 1000 * (1 + 2) = 3000 ms, so with a 1000 ms interval the reboot
     * request comes about three seconds after the timer starts.
     */
    int nInitTotalTime  = nInterval * (0x00000001 + nTotalInitStep);
    int nInitStep       = 0x00000000;

    /**
     * Indexed by Configure.ConfigValue.DEVICE_MODELTYPE, so that value must be 0 or 1. Any other
     * value throws in the constructor, where the exception is only logged and no background is
     * added.
     */
    int[] RebootBGImages = {R.drawable.reboot_back, R.drawable.reboot_back_700};

    Context mContext;

    WpadImageView Image_Background;

    public Reboot(Context context, RelativeLayout MasterLayout) {
        super(context, MasterLayout);

        try {
            LOG("------------------ [START - Reboot] -------------------");
            mContext = context;
            Initialize();

            // The image is sized from the model's full-screen width and height but placed with
            // getPosition(119100). That ID matches no case there, so the image gets the default
            // origin 0,0.
            ViewRegistration(MasterLayout, Image_Background = new WpadImageView(context, 0,
                            Declare.DeviceInfo.getScreenSizeFullW(Configure.ConfigValue.DEVICE_MODELTYPE), Declare.DeviceInfo.getScreenSizeFullH(Configure.ConfigValue.DEVICE_MODELTYPE),
                            RebootBGImages[Configure.ConfigValue.DEVICE_MODELTYPE], View.VISIBLE, 119100),
                    getPosition(119100).X, getPosition(119100).Y);


        } // try end
        catch (Exception e) {
            Log.e(TAG, "[Exception] Reboot(...) : " + e); e.printStackTrace();

        } // catch end
    } // Reboot function end


    /**
     * Each logging helper writes only when its flag is set; all three flags start out true in this
     * class.
     */
    private void LOG(String strData) {
        if (bLOG)      Log.v(TAG, strData);
    }
    private void LOG_DEBUG(String strData) {
        if (bLOG_DEBUG) Log.d(TAG, strData);
    }
    private void LOG_INFO(String strData) {
        if (bLOG_INFO) Log.i(TAG, strData);
    }



    private void Initialize() {

        try {
            initCntDnTimer();
            CntDnTimer.start();

        } // try end
        catch (Exception e) {
            Log.e(TAG, "[Exception] Initialize() : " + e); e.printStackTrace();

        } // catch end
    } // Initialize function end



    @Override
    protected void onClose() {

        try {
            LOG("------------------ [onClose - Reboot] -------------------");

        } // try end
        catch (Exception e) {
            Log.e(TAG, "[Exception] onClose(...) : " + e); e.printStackTrace();

        } // catch end


        // Placed after the try block so the base screen's own close handling runs even if the log
        // call throws.
        super.onClose();
    } // onClose(...) function end


    /**
     * Every result starts as 0,0 with size 480x272 and changes only for ID 120100. That ID becomes
     * 800x480 on the 700 model and stays 480x272 otherwise, and any other ID returns the default
     * unchanged.
     */
    public DataClasses.POSITION getPosition(int nPositionID) {
        DataClasses.POSITION position = new DataClasses.POSITION();
        position.SetPosition(0, 0, 480, 272);

        switch (nPositionID) {
            case 120100:
                try {
                    if(Configure.ConfigValue.DEVICE_MODELTYPE == Global.MODEL_ILP_700) {
                        position.SetPosition(0, 0, 800, 480);
                    } else {
                        position.SetPosition(0, 0, 480, 272);
                    }
                } // try end
                catch (Exception e) {
                    Log.e(TAG, "[Exception] getPosition() : " + e); e.printStackTrace();
                  }
               break;
        } // switch end

        return position;
    } // getPosition function end


    /**
     * Only builds the timer; Initialize starts it right after. If construction fails, CntDnTimer
     * stays null and the start call throws into Initialize's catch.
     */
    private void initCntDnTimer() {

        try {
            LOG("[CntDnTimer] = START =");

            CntDnTimer = new CountDownTimer(nInitTotalTime, nInterval) {

                @Override
                public void onTick(long millisUntilFinished) {

                    // Counts ticks for the log lines only; the reboot is triggered by onFinish,
                    // not by this count.
                    nInitStep++;

                    LOG("[CntDnTimer] = onTick = [" + nInitStep + "]");
                } // onTick(...) function end

                @Override
                public void onFinish() {

                    // Runs once when the total time has elapsed. The cast to MainActivity below
                    // throws ClassCastException if the screen was built with any other context,
                    // and no catch here handles it.
                    LOG("[CntDnTimer] ===== onFinish =====");
                    LOG("[CntDnTimer] = onFinish = [" + nInitStep + "]");

                    ((MainActivity)mContext).startSystemReboot();
                } // onFinish() function end
            };


        } // try end
        catch (Exception e) {
            Log.e(TAG, "[Exception] CntDnTimer() : " + e); e.printStackTrace();

        } // catch end
    } // initCntDnTimer function end

} // Reboot class end
