/*
 * Connects a JavaScript app to a Bluetooth Low Energy door lock and to an HTTP back end. Each
 * jsmethod_ entry point reads its arguments from the module context and does its work
 * synchronously on the calling thread. It always answers with a JSON object that carries status
 * and err. Server calls run on a LockWebApi thread that the caller polls until it finishes. Lock
 * commands are framed, table-encoded and written by the inner BLEClass, whose GATT callback parses
 * replies into fields that callers poll through byRecvCmd. A session starts with connect or
 * connectnowait, which set bConnect; lock and card commands refuse to run until then, and
 * disconnect clears the session fields.
 */
package com.dorrobex.moduleSmartLock;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one session at a time. The current BLEClass, the user and lock identifiers and the
 * password rule fetched at connect time all live in fields shared by every entry point, so a later
 * call works with whatever an earlier call stored.
 */
public class APIModuleSmartlock extends UZModule {

    static final int ACTIVITY_REQUEST_CODE_A = 100;
    /**
     * Request code sent with the system enable-Bluetooth intent in btopen.
     */
    private static final int REQUEST_ENABLE_BT = 1;//打开BLE结果返回
    /**
     * These command codes are the first payload byte of every frame sent to the lock. The lock's
     * reply starts with the same code, DataAvailable stores it in byRecvCmd, and callers compare
     * byRecvCmd against the code they sent to know when the command has finished.
     */
    private static final byte CMD_RTC_ADJUST = 'A';//时间调校
    private static final byte CMD_LOCK = 'B';//电磁锁开关
    private static final byte CMD_STATUS = 'C';//状态查询
    private static final byte CMD_CARD_QUERY = 'D';//卡查询
    private static final byte CMD_CARD_ADD = 'E';//卡添加
    private static final byte CMD_CARD_DEL = 'F';//卡删除
    private static final byte CMD_CARD_ACTIVE = 'G';//卡激活/禁用
    private static final byte CMD_CARD_MODULE = 'M';//刷卡模块设置
    private static final byte CMD_SET_PASSWORD = 'P';//设备密码设置
    private static final byte CMD_SET_BUZZER = 'S';//蜂鸣器激活/禁用
    private static final byte CMD_QUIT = 'Q';
    /**
     * Endpoint names. LockWebApi builds each URL by joining strBaseURL, the name and strWebExt
     * directly, and every call made in this module posts a JSON body.
     */
    public static final String strWebApiLockStatus = "intelligent-index-lockstatus";
    public static final String strWebApiAddCard = "intelligent-index-addcard";
    public static final String strWebApiDelCard = "intelligent-index-delcard";
    public static final String strWebApiDelLock = "intelligent-index-dellock";
    public static final String strWebApiAddLock = "intelligent-index-addlock";
    public static final String strWebApiOpenClose = "intelligent-index-opencloselock";
    public static final String strWebApiRequestLock = "intelligent-index-requestlockinfo";
    public static final String strWebApiCardHistory = "intelligent-index-cardhistory";
    public static final String strWebApiRequestRelation = "intelligent-index-requestlockrelation";
    /**
     * Method strings passed unchanged to HttpURLConnection.setRequestMethod.
     */
    public static final String strMethodGet = "GET";
    public static final String strMethodPost = "POST";
    private BluetoothLeScanner mBluetoothLeScanner;
    private long m_tConnectStart;
    private long m_tConnectEnd;
    /**
     * Background connect thread started by connectnowait. Both disconnect and onClean stop it by
     * clearing m_bRun, and disconnect also joins it before the BLE link is torn down, so the
     * thread never touches a BLEClass that has already been dropped.
     */
    private LockConnect mLockConnect = null;
    /**
     * Current lock link. Every connect replaces it with a fresh instance, so that mBattery starts
     * at -1 and the reply fields start empty. Both scanstop and disconnect set it to null, and any
     * command run after that must not expect it to exist.
     */
    private BLEClass mBLEClass;
    /**
     * Context of the call in progress. Each entry point stores it first and clears it after
     * answering, and onClean drops any leftover reference.
     */
    private UZModuleContext mJsCallback;
    /**
     * Builder of the dialog shown right now. showAlert opens nothing while it is non-null, and the
     * OK handler of each dialog sets it back to null.
     */
    private AlertDialog.Builder mAlert;
    private final Lock _mutex = new ReentrantLock(true);
    /**
     * Server root. When it is empty, connect skips the server check and LockCardHistory skips its
     * uploads. sethost changes it at run time.
     */
    public String strBaseURL = "http://smartlock.example/";//服务器主地址
    /**
     * Suffix placed right after the endpoint name. No separator is added, so any dot or slash must
     * be part of this value.
     */
    public String strWebExt = "";//服务器地址后缀名
    /**
     * Key for the body wrapping done in LockWebApi.run. While its length is zero, requests and
     * replies travel as plain JSON.
     */
    private String strCryptKey = "";
    private int nScan = 0;
    /**
     * When set, the module shows request details, server replies and some lock results in modal
     * dialogs that must be dismissed with OK.
     */
    private boolean bDebug = false;//调试后面会用到
    /**
     * When false, connect grants access without asking the server, openclose needs no password,
     * and card changes are not reported to the server.
     */
    private boolean bServer = true;//服务器应用开关
    /**
     * True once a lock link is up and a battery reading has arrived. It is written by connect, by
     * LockConnect on its own thread and by disconnect, and every lock or card command checks it
     * first.
     */
    private boolean bConnect = false;
    private String strUserID = "";
    private String strLockID = "";
    private String strCardID = "";
    /**
     * Password given to connect. openclose compares it with strUserPassword or strOtp, depending
     * on nOpenType.
     */
    private String strInputPassword = "";
    private String strPassword = "";
    /**
     * Password rule sent by the server: 0 means none, 1 a static user password, 2 a one-time
     * password. It holds -1 before connect and after disconnect, which matches no case in
     * openclose, so opening is refused there with an empty err.
     */
    private int nOpenType = -1;
    private String strUserPassword = "";
    /**
     * One-time password from the server. It is cleared after one successful use in openclose.
     */
    private String strOtp = "";
    /**
     * OTP lifetime in whole seconds, counted from m_tStart.
     */
    private int nOtpSecond = 0;
    /**
     * Time in milliseconds when the connect reply arrived. It is reset to 0 after the OTP is used,
     * which makes any later OTP attempt report time expired.
     */
    private long m_tStart = 0;
    /**
     * Card records loaded from the local store by LockCardHistory just before it uploads them.
     */
    private List<CardItem> cardItems;//从本地读取的刷卡记录
    /**
     * Local store of card records. Card query replies from the lock are inserted here, and
     * LockCardHistory deletes the ones the server accepts.
     */
    CardHistoryDAO cardHistoryDAO;

    /**
     * Sets the default server root with no URL suffix and opens the card history store with the
     * module context. The adapter looked up here is not kept; each later call fetches its own.
     */
    public APIModuleSmartlock(UZWebView webView) {
        super(webView);
        final BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        strBaseURL = "http://smartlock.example/";
        strWebExt = "";
        cardHistoryDAO = new CardHistoryDAO(mContext);
    }

    /**
     * Shows one modal dialog with the msg argument and reports buttonIndex 1 when OK is pressed. A
     * call made while a dialog is still open returns without any callback.
     */
    public void jsmethod_showAlert(final UZModuleContext moduleContext) {
        if (mAlert == null) {
            final String showMsg = moduleContext.optString("msg");
            mAlert = new AlertDialog.Builder(mContext);
            mAlert.setTitle("这是标题");
            mAlert.setMessage(showMsg);
            mAlert.setCancelable(false);
            mAlert.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mAlert = null;
                            JSONObject ret = new JSONObject();
                            try {
                                ret.put("buttonIndex", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.success(ret, true);
                        }
                    });
            mAlert.show();
        }
    }

    /**
     * When the adapter is missing or switched off, launches the system enable request and answers
     * open at once, without waiting for the user's choice. Otherwise it answers ok. err is always
     * empty.
     */
    public void jsmethod_btopen(final UZModuleContext moduleContext) {
        final String strStatus;
        final String strError;

        strError = "";

        mJsCallback = moduleContext;

        final BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);//该方法会调用onActivityResult方法
            strStatus = "open";
        } else {
            strStatus = "ok";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reports adapter state: ok when an enabled adapter exists, fail otherwise. It never
     * starts a request.
     */
    public void jsmethod_btstatus(final UZModuleContext moduleContext) {
        final String strStatus;
        final String strError;

        strError = "";

        mJsCallback = moduleContext;

        final BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            strStatus = "fail";
        } else {
            strStatus = "ok";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsmethod_sethost(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;
        final String strHost = moduleContext.optString("host");
        if ((strHost.length() == 0) || ((strHost.length() > 7) && strHost.substring(0, 7).equals("http://"))
                || ((strHost.length() > 8) && strHost.substring(0, 8).equals("https://"))) {
            strBaseURL = strHost;
            strStatus = "ok";
        } else {
            strError = "Invalid url, must lead by http:// or https://";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the suffix as given, empty included, and always answers ok.
     */
    public void jsmethod_setext(final UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        strWebExt = moduleContext.optString("extension");

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", "ok");
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every later request uses this key. Setting an empty string turns the wrapping off again.
     */
    public void jsmethod_setkey(final UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        strCryptKey = moduleContext.optString("key");

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", "ok");
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the exact string 1 turns debug on. Any other value, a missing argument included, turns
     * it off.
     */
    public void jsmethod_debug(final UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        if (moduleContext.optString("debug").equals("1")) {
            bDebug = true;
        } else {
            bDebug = false;
        }
        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", "ok");
            jsonRet.put("debug", bDebug);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the exact string 1 turns server use on. Any other value turns it off, and openclose
     * then forces nOpenType to 0.
     */
    public void jsmethod_server(final UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        if (moduleContext.optString("server").equals("1")) {
            bServer = true;
        } else {
            bServer = false;
        }
        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", "ok");
            jsonRet.put("server", bServer);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts watching for the lock_id list of MAC addresses separated by commas, creating a
     * BLEClass on first use. status ok means the scan timer was set up, not that any lock was
     * seen. The call is refused while a session is connected.
     */
    public void jsmethod_scanstart(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;
        if (!bConnect) {
            strLockID = moduleContext.optString("lock_id");
            final int timeout = moduleContext.optInt("timeout");

            if (mBLEClass == null)
            {
                mBLEClass = new BLEClass(getContext());
                mBLEClass.initialize();
            }

            // Splitting an empty string still gives one empty entry, so Lock_ScanStart returns
            // true for any string it receives.
            if (mBLEClass.Lock_ScanStart(strLockID)) {
                strStatus = "ok";
            }

        } else {
            strStatus = "Already connected";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports every watched address under data, with 1 if it has been seen and 0 if not.
     */
    public void jsmethod_scanstatus(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;

        if ( mBLEClass == null)
            strError = "scan not start";

        try {
            final JSONObject jsonRet = new JSONObject();
            final JSONObject jsonMac = new JSONObject();
            int nFound = 0;
            // Without a BLEClass, data is an empty object and status stays fail.
            if (mBLEClass != null) {
                for (int i = 0; i < mBLEClass.Lock_GetScanCount(); i++) {
                    jsonMac.put(mBLEClass.Lock_GetScanItem(i), mBLEClass.Lock_GetScanStatus(i));
                    nFound += mBLEClass.Lock_GetScanStatus(i);
                }
            }

            // status is ok as soon as one address has been seen, unlike BLEClass.Lock_ScanStatus,
            // which needs all of them. With the list A,B and only B seen, data is {A:0,B:1},
            // nFound is 1 and the answer is ok.
            if (nFound > 0) {
                strStatus = "ok";
            }

            jsonRet.put("status", strStatus);
            jsonRet.put("data", jsonMac);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the scan and reports the same map of seen addresses as scanstatus.
     */
    public void jsmethod_scanstop(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;

        try {
            if (mBLEClass == null) {
                strError = "scan not start";
            } else {
                // Lock_ScanStop also sets the adapter and manager fields to null. A later connect
                // on the same instance would call initialize again to restore them.
                mBLEClass.Lock_ScanStop();
            }

            final JSONObject jsonRet = new JSONObject();
            final JSONObject jsonMac = new JSONObject();
            int nFound = 0;
            if (mBLEClass != null) {
                for (int i = 0; i < mBLEClass.Lock_GetScanCount(); i++) {
                    jsonMac.put(mBLEClass.Lock_GetScanItem(i), mBLEClass.Lock_GetScanStatus(i));
                    nFound += mBLEClass.Lock_GetScanStatus(i);
                }
            }

            if (nFound > 0) {
                strStatus = "ok";
            }

            jsonRet.put("status", strStatus);
            jsonRet.put("data", jsonMac);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Dropping the instance means a later scanstatus reports scan not start, and a later
        // scanstart builds a new list.
        mBLEClass = null;
    }

    /**
     * Opens a session in three stages. First the server checks the user, the lock and the
     * password. Then a BLE connection is made and its services are discovered. Last, a status read
     * must return a battery value. All stages share one time budget given in seconds, and bConnect
     * becomes true only when the battery reading arrives.
     */
    public void jsmethod_connect(final UZModuleContext moduleContext) {
        String strStatus;
        String strWebApiStatus;
        String strError;
        String strConnect;

        strStatus = "fail";
        strError = "";
        strConnect = "";

        mJsCallback = moduleContext;
        boolean bBLEEnable = true;
        if (!bConnect) {
            strUserID = moduleContext.optString("user_id");
            strLockID = moduleContext.optString("lock_id");
            final int timeout = moduleContext.optInt("timeout");
            // The same budget in two units. dwConnectTimeout is in milliseconds for the status
            // wait, and nTimeout counts the 50 ms polls of Lock_Connect. A timeout of 10 gives
            // 10000 ms and 200 polls.
            long dwConnectTimeout = (long) timeout * 1000;      //timeout is in seconds
            int nTimeout = (timeout * 1000) / 50;               // in 50ms
            strInputPassword = moduleContext.optString("password");

            String responseString = "";
            // This stage is skipped when server use is off or no server root is set. That branch
            // grants access with nOpenType 0.
            if (bServer && strBaseURL.length() != 0) {  //用户密码验证，返回锁状态等参数
                try {
                    final JSONObject json = new JSONObject();
                    json.put("user_id", strUserID);
                    json.put("lock_id", strLockID);
                    json.put("password", strInputPassword);
                    // Any exception while the request is built or sent leaves responseString
                    // empty. strWebApiStatus then stays fail and err stays empty.
                    responseString = ExecWebApi(strBaseURL, strWebApiRequestLock, json, strMethodPost);
                    if (bDebug) {
                        final String showMsg = "reponse " + responseString;
                        mAlert = new AlertDialog.Builder(mContext);
                        mAlert.setTitle("Title");
                        mAlert.setMessage(showMsg);
                        mAlert.setCancelable(false);
                        mAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mAlert = null;
                            }
                        });
                        mAlert.show();
                    }
                } catch (Exception ignored) {
                }
                strWebApiStatus = "fail";
                if (responseString.length() > 0) {
                    try {
                        // Replies may arrive as a JSON string literal. Turning each escaped quote
                        // into a plain quote and stripping the outer quotes gives back an object,
                        // so "{\"status\":\"ok\"}" becomes {"status":"ok"}.
                        final String strResponse = unquote(responseString.replace("\\\"", "\""));
                        final JSONObject jsonResponse = new JSONObject(strResponse);
                        strWebApiStatus = jsonResponse.getString("status");
                        if (strWebApiStatus.equals("ok")) {
                            // A missing key throws JSONException after strWebApiStatus is already
                            // ok. The catch keeps the fields read so far, so the BLE stage still
                            // runs.
                            nOpenType = jsonResponse.getInt("opentype");
                            nOtpSecond = jsonResponse.getInt("otp_second");
                            // The OTP lifetime starts here, when the server answers, not when the
                            // lock connects.
                            m_tStart = System.currentTimeMillis();
                            strOtp = jsonResponse.getString("otp");
                            strPassword = jsonResponse.getString("password");
                            strUserPassword = jsonResponse.getString("user_password");
                        } else {
                            strStatus = "fail";
                            if (strWebApiStatus.equals("na")) {
                                strError = "Not avariable";
                            } else {
                                strError = "lock_id error";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                strWebApiStatus = "ok";
                nOpenType = 0;
            }

            // Any status other than ok stops here with the err chosen above, and bConnect stays
            // false.
            if (strWebApiStatus.equals("ok")) {
                // tStart is taken before the BLE connect, so the connect time counts against the
                // same dwConnectTimeout as the status read. With 10 s allowed and 8 s spent
                // connecting, about 2 s remain for the battery reading.
                final long tStart = System.currentTimeMillis();
                // Uploads stored card records on a separate thread while this call goes on.
                final LockCardHistory mLockCardHistory = new LockCardHistory();
                mLockCardHistory.start();
                // Always starts from a new instance, so mBattery is -1 and the status wait below
                // can tell when a reply has arrived.
                if (mBLEClass != null)
                    mBLEClass = null;
                if (mBLEClass == null) {
                    mBLEClass = new BLEClass(getContext());
                    bBLEEnable = mBLEClass.initialize();
                    }

                // initialize fails when no Bluetooth manager or adapter can be obtained, and the
                // call then answers Service error.
                if (bBLEEnable) {
                    m_tConnectStart = System.currentTimeMillis();
                    // Lock_Connect blocks this thread, polling every 50 ms for up to nTimeout
                    // polls.
                    if (Lock_Connect(strLockID, nTimeout)) {
                        m_tConnectEnd = System.currentTimeMillis();
                        // Connection time in seconds with one decimal, for example 2500 ms gives
                        // 2.5s.
                        strConnect = String.format("%3.1fs", (float) (m_tConnectEnd - m_tConnectStart) / 1000.0);

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        int n, nRetry;

                        n = 0;
                        nRetry = 0;

                        // read battery status and lock status
                        mBLEClass.Lock_GetStatus();

                        // Polls every 50 ms until a status reply sets mBattery to 0 or more. From
                        // the tenth poll on, each pass raises nRetry and resends while nRetry
                        // stays below 3. Resends therefore happen only at n equal to 10 and 11:
                        // nRetry becomes 1, then 2, and at 3 the resends stop.
                        while (mBLEClass.getBatteryState() < 0) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            n++;
                            if (n >= 10) {
                                nRetry++;
                                if (nRetry < 3) {
                                    mBLEClass.Lock_GetStatus();
                                }
                            }

                            long tEnd = System.currentTimeMillis();
                            long tDelta = tEnd - tStart;
                            // When the shared budget runs out, the link is dropped and the call
                            // fails with the status-timeout message.
                            if (tDelta > dwConnectTimeout) {
                                mBLEClass.disconnect();
                                strError = "Device connect, but status read timeout";
                                break;
                            }
                            // On success err still holds this last battery text.
                            strError = "Battery = " + mBLEClass.getBatteryState() + "%";
                        }
                        // A battery value of 0 or more is the only proof of a working session, and
                        // it sets bConnect.
                        if (mBLEClass.getBatteryState() >= 0) {
                            strStatus = "ok";
                            bConnect = true;
                        }
                    } else {
                        strError = "Connect Lock Timeout";
                    }
                } else {
                    strError = "Service error";
                }
            }
        } else {
            strError = "Already connected";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            if (strStatus.equals("ok")) {
                // Battery is reported in tenths, rounded. 93 percent gives (93+5)/10 = 9, 100
                // gives 10 and 4 gives 0.
                jsonRet.put("battery", (mBLEClass.getBatteryState() + 5) / 10);
            }
            jsonRet.put("err", strError);
            jsonRet.put("connect_time", strConnect);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the LockConnect thread and answers connecting at once. There is no server check and
     * no password rule. The app learns the outcome by polling connectstate, which reads the
     * bConnect the thread sets.
     */
    public void jsmethod_connectnowait(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "connecting";
        strError = "";

        mJsCallback = moduleContext;
        boolean bBLEEnable = true;
        if (!bConnect) {
            strLockID = moduleContext.optString("lock_id");
            final int timeout = moduleContext.optInt("timeout");
            // Counted in 50 ms polls, so 8 s gives 160.
            int nTimeout = (timeout * 1000) / 50;       // in 50ms
            // With nOpenType 0, openclose opens with no password on a session started this way.
            // strUserID is not set here and keeps its previous value.
            nOpenType = 0;

            if (mBLEClass != null)
                mBLEClass = null;
            if (mBLEClass == null) {
                mBLEClass = new BLEClass(getContext());
                bBLEEnable = mBLEClass.initialize();
            }

            if (bBLEEnable) {
                // This thread uses the mBLEClass field created just above, so the field must not
                // be replaced while it runs.
                mLockConnect = new LockConnect(strLockID, nTimeout);
                mLockConnect.start();
                m_tConnectStart = System.currentTimeMillis();
            } else {
                strError = "Service error";
            }
        } else {
            strError = "Already connected";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the session fields, stops the connect thread, then drops the BLE link. The answer is
     * ok only if a session was up. bConnect is cleared last, so the test below still sees the old
     * value.
     */
    public void jsmethod_disconnect(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;
        strUserID = "";
        strLockID = "";
        nOpenType = -1;
        strPassword = "";
        strOtp = "";
        nOtpSecond = 0;
        m_tStart = 0;

        if (mLockConnect != null) {
            // join waits until the thread notices m_bRun. The thread checks it between its 50 ms
            // sleeps, but a Lock_GetStatus already in progress finishes first.
            mLockConnect.m_bRun = false;
            try {
                mLockConnect.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mLockConnect.interrupt();
            mLockConnect = null;
        }

        // disconnect closes the GATT handle and releases the adapter. Nulling the field makes the
        // next connect build a fresh instance.
        if (mBLEClass != null) {
            mBLEClass.disconnect();
            mBLEClass = null;
        }

        try {
            final JSONObject jsonResponse = new JSONObject();
            if (bConnect) {
                strStatus = "ok";
            } else {
                strError = "Not connected";
            }
            jsonResponse.put("status", strStatus);
            jsonResponse.put("err", strError);
            moduleContext.success(jsonResponse, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bConnect = false;
    }

    /**
     * Registers a lock with the server only; no Bluetooth work is done. status is the server's own
     * status string, or fail when no readable reply came back. It does not check bServer.
     */
    public void jsmethod_addlock(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;

        String responseString = "";
        try {
            final JSONObject json = new JSONObject();
            json.put("user_id", moduleContext.optString("user_id"));
            json.put("lock_id", moduleContext.optString("lock_id"));
            json.put("type", moduleContext.optString("type"));
            json.put("card_enable", moduleContext.optString("card_enable"));
            responseString = ExecWebApi(strBaseURL, strWebApiAddLock, json, strMethodPost);
        } catch (Exception ignored) {
        }

        if (responseString.length() > 0) {
            try {
                final String strResponse = unquote(responseString.replace("\\\"", "\""));
                final JSONObject jsonResponse = new JSONObject(strResponse);
                strStatus = jsonResponse.getString("status");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes a lock on the server only. status is the server's status string, or fail when no
     * readable reply came back.
     */
    public void jsmethod_dellock(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;

        String responseString = "";
        try {
            final JSONObject json = new JSONObject();
            json.put("user_id", moduleContext.optString("user_id"));
            json.put("lock_id", moduleContext.optString("lock_id"));
            responseString = ExecWebApi(strBaseURL, strWebApiDelLock, json, strMethodPost);
        } catch (Exception ignored) {
        }

        if (responseString.length() > 0) {
            try {
                final String strResponse = unquote(responseString.replace("\\\"", "\""));
                final JSONObject jsonResponse = new JSONObject(strResponse);
                strStatus = jsonResponse.getString("status");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * connect is the string 1 or 0. While connected, battery in tenths is added, taken from the
     * latest status reply.
     */
    public void jsmethod_connectstate(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "0";
        strError = "";

        mJsCallback = moduleContext;

        if (bConnect) {
            strStatus = "1";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("connect", strStatus);
            jsonRet.put("err", strError);
            if (bConnect) {
                // mBLEClass is expected to be non-null whenever bConnect is true, which connect,
                // LockConnect and disconnect keep so.
                jsonRet.put("battery", (mBLEClass.getBatteryState() + 5) / 10);
            }
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens or closes the lock once the password rule from connect is met. It then waits for the
     * lock's CMD_LOCK reply and reports the new state to the server. The openclose value goes to
     * the lock unchanged as the second payload byte.
     */
    public void jsmethod_openclose(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;

        if (bConnect) {
            final int openclose;
            boolean bSuccess = false;

            openclose = moduleContext.optInt("openclose");

            // With server use off, no password is checked, whatever rule connect received.
            if (!bServer) {
                nOpenType = 0;
            }

            switch (nOpenType) {
                case 0:// no password
                    bSuccess = true;
                    break;
                case 1:// static password
                    if (strInputPassword.equals(strUserPassword)) {
                        bSuccess = true;
                    } else {
                        strError = "password incorrect";
                    }
                    break;
                // nDelta is whole seconds since the server reply. With otp_second 60, the OTP
                // works up to 59 s and fails from 60 s. A successful use clears strOtp and
                // m_tStart, so a second attempt in the same session reports time expired.
                case 2:// OTP password
                    final long tEnd = System.currentTimeMillis();
                    final int nDelta = (int) ((tEnd - m_tStart) / 1000);
                    if (nDelta < nOtpSecond) {
                        if (strInputPassword.equals(strOtp)) {
                            bSuccess = true;
                            strOtp = "";
                            m_tStart = 0;
                        } else {
                            strError = "password incorrect";
                        }
                    } else {
                        strError = "time expired";
                    }
                    break;
            }

            if (bSuccess) {
                int nRetry;
                long tStart, tRetryStart, tRetryEnd;
                // The user ID is stored in BLEClass so the card records read below are saved under
                // this user.
                mBLEClass.setUserID(strUserID);
                if (mBLEClass.Lock_OpenClose(openclose)) {
                    // Lock_ReadCardRecord reads up to five stored card records, and the reply
                    // handler saves them locally. When it queries anything, it leaves byRecvCmd at
                    // CMD_CARD_QUERY, so the loop below then resends the open or close command
                    // until a CMD_LOCK reply arrives again.
                    mBLEClass.Lock_ReadCardRecord();
                }
                nRetry = 0;
                tStart = System.currentTimeMillis();
                tRetryStart = tStart;
                // Waits in 100 ms steps and resends every 500 ms without a reply. The third silent
                // interval disconnects and gives up, so at most two resends follow the first
                // command.
                while (mBLEClass.getRecveiveCmd() != CMD_LOCK) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    tRetryEnd = System.currentTimeMillis();
                    if (tRetryEnd - tRetryStart >= 500) {
                        tRetryStart = tRetryEnd;
                        nRetry++;
                        if (nRetry >= 3) {
                            mBLEClass.disconnect();
                            break;
                        } else {
                            mBLEClass.Lock_OpenClose(openclose);
                        }
                    }
                }
                // With no CMD_LOCK reply, the answer is fail with an empty err, and the link has
                // already been dropped.
                if (mBLEClass.getRecveiveCmd() == CMD_LOCK) {
                    strStatus = "ok";
                    String responseString = "";
                    try {
                        final JSONObject json = new JSONObject();
                        json.put("user_id", strUserID);
                        json.put("lock_id", strLockID);
                        json.put("openclose", openclose);
                        // Reports the new state to the server. Its reply does not change the
                        // answer, which is already ok.
                        responseString = ExecWebApi(strBaseURL, strWebApiLockStatus, json, strMethodPost);
                    } catch (Exception ignored) {
                    }
                    if (responseString.length() > 0) {
                    }
                }
            }
        } else {
            strError = "Not connected";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the lock with a phone number and a 6-character password that the lock itself checks,
     * independent of the server rule from connect. A result byte of 1 in the lock's reply means it
     * accepted them.
     */
    public void jsmethod_openlock(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;

        if (bConnect) {
            String strPhone;
            String strPwd;
            boolean bParamError = false;

            strPhone = moduleContext.optString("phone");
            strPwd = moduleContext.optString("password");
            // A phone number longer than 12 characters fails. A shorter one is padded on the left
            // with zeros, so 12345 becomes 000000012345, toBcd always gets 12 digits, and it
            // produces the 6 bytes Lock_Open copies.
            if (strPhone.length() > 12) {
                bParamError = true;
                strError = "phone length error";
            }
            if (strPhone.length() < 12) {
                strPhone = "000000000000".substring(strPhone.length()) + strPhone;
            }
            // Exactly 6 characters keep toBcd's output at the 3 bytes that Lock_Open copies into
            // the frame.
            if (strPwd.length() != 6) {
                bParamError = true;
                strError = "password length error";
            }

            if (!bParamError) {
                int nRetry;
                long tStart, tRetryStart, tRetryEnd;
                // Lock_Open already waits and resends up to three times on its own. The loop below
                // adds another round of resends every 500 ms.
                mBLEClass.Lock_Open(strPhone, strPwd);
                nRetry = 0;
                tStart = System.currentTimeMillis();
                tRetryStart = tStart;

                while (mBLEClass.getRecveiveCmd() != CMD_LOCK) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    tRetryEnd = System.currentTimeMillis();
                    if (tRetryEnd - tRetryStart >= 500) {
                        tRetryStart = tRetryEnd;
                        nRetry++;
                        if (nRetry >= 3) {
                            mBLEClass.disconnect();
                            break;
                        } else {
                            mBLEClass.Lock_Open(strPhone, strPwd);
                        }
                    }
                }
                if (mBLEClass.getRecveiveCmd() == CMD_LOCK) {
                    // mOpenLockResult comes from the second byte of the CMD_LOCK reply, and
                    // Lock_Open reset it to 0 before sending.
                    if (mBLEClass.getOpenLockResult() == 1) {
                        strStatus = "ok";
                    } else {
                        strError = "password incorrect";
                    }
                }
            }
        } else {
            strError = "Not connected";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a new 6-character lock password together with a 12-digit phone number. The answer is
     * ok when the lock's CMD_SET_PASSWORD reply has 1 in its status byte. Padding and length
     * checks are the same as in openlock.
     */
    public void jsmethod_setpassword(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;

        if (bConnect) {
            String strPhone;
            String strPassword;
            boolean bParamError = false;

            strPhone = moduleContext.optString("phone");
            strPassword = moduleContext.optString("password");
            if (strPhone.length() > 12) {
                bParamError = true;
                strError = "phone length error";
            }
            if (strPhone.length() < 12) {
                strPhone = "000000000000".substring(strPhone.length()) + strPhone;
            }
            if (strPassword.length() != 6) {
                bParamError = true;
                strError = "password length error";
            }

            if (!bParamError) {
                int nRetry;
                long tStart, tRetryStart, tRetryEnd;

                mBLEClass.Lock_SetPassword(strPhone, strPassword);
                nRetry = 0;
                tStart = System.currentTimeMillis();
                tRetryStart = tStart;
                // Same 100 ms wait with a resend every 500 ms as openclose. After the third silent
                // interval the link is dropped.
                while (mBLEClass.getRecveiveCmd() != CMD_SET_PASSWORD) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    tRetryEnd = System.currentTimeMillis();
                    if (tRetryEnd - tRetryStart >= 500) {
                        tRetryStart = tRetryEnd;
                        nRetry++;
                        if (nRetry >= 3) {
                            mBLEClass.disconnect();
                            break;
                        } else {
                            mBLEClass.Lock_SetPassword(strPhone, strPassword);
                        }
                    }
                }
                // getCommandStatus reflects the status byte of the most recent reply that carries
                // one. It is read only after this command's own code has come back.
                if (mBLEClass.getRecveiveCmd() == CMD_SET_PASSWORD) {
                    if (mBLEClass.getCommandStatus()) {
                        strStatus = "ok";
                    } else {
                        strStatus = "fail";
                    }
                }
            }
        } else {
            strError = "Not connected";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Adds a card to the lock's memory, either by number or, with an empty card argument, by
     * waiting for a card to be presented. The number that comes out decides the answer. On success
     * with server use on, the card is also reported to the server.
     */
    public void jsmethod_addcard(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;

        if (bConnect) {
            long lDetectCard;

            strCardID = moduleContext.optString("card");
            // An empty card argument selects the present-a-card mode, marked by -1.
            if (strCardID.length() == 0) {
                lDetectCard = -1;
            } else {
                // A non-empty card must be decimal digits, because Integer.parseInt throws on
                // anything else.
                lDetectCard = Integer.parseInt(strCardID);
            }
            final int timeout = moduleContext.optInt("timeout");
            long dwAddTimeout = (long) timeout * 1000;      // timeout is in seconds

            // Reconnects first if the link dropped after connect. If even starting that attempt
            // fails, it answers Connection lost and returns.
            if ((mBLEClass.getConnectState() == BLEClass.STATE_DISCONNECTED) && !mBLEClass.connect(strLockID)) {
                mBLEClass.disconnect();
                try {
                    final JSONObject jsonRet = new JSONObject();
                    jsonRet.put("status", strStatus);
                    jsonRet.put("err", "Connection lost!");
                    moduleContext.success(jsonRet, true);
                    mJsCallback = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }

            // Lock_AddCard sets mDetectCard to -1 and returns once the lock acknowledges. In
            // present mode the timeout in seconds is sent as a single byte.
            boolean bSuccess = mBLEClass.Lock_AddCard(lDetectCard, timeout);
            if (bSuccess) {
                // When a number was given, the outcome below is judged on that number, not on the
                // lock's reply.
                if (lDetectCard < 0) {
                    bSuccess = false;
                    mBLEClass.clearReceiveCmd();
                    long tStart = System.currentTimeMillis();
                    // Polls every 100 ms until the reply handler replaces the -1, or until
                    // dwAddTimeout milliseconds have passed. The handler writes either a card
                    // number, or 0 for a card that already exists.
                    while (!bSuccess) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        long tEnd = System.currentTimeMillis();
                        long tDelta = tEnd - tStart;
                        if (tDelta >= dwAddTimeout) {
                            strError = "add card timeout";
                            break;
                        }
                        if (mBLEClass.getDetectCardNo() != -1) {
                            lDetectCard = mBLEClass.getDetectCardNo();
                            // %10d pads to ten characters with leading spaces, so 70000 becomes
                            // five spaces followed by 70000. That padded string is what the server
                            // receives.
                            this.strCardID = String.format("%10d", lDetectCard);
                            bSuccess = true;
                        }
                    }
                }

                if (bSuccess) {
                    // 0 means the card already exists and 0xFFFFFF (16777215) means the lock's
                    // memory is full. Any other positive number is the card that was added.
                    if ((lDetectCard > 0) && (lDetectCard != 0xFFFFFF)) {
                        if (bDebug) {
                            final String showMsg = "Add Card " + lDetectCard;
                            mAlert = new AlertDialog.Builder(mContext);
                            mAlert.setTitle("Title");
                            mAlert.setMessage(showMsg);
                            mAlert.setCancelable(false);
                            mAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mAlert = null;
                                }
                            });
                            mAlert.show();
                        }
                        if (bServer) {
                            String responseString = "";

                            try {
                                final JSONObject json = new JSONObject();
                                json.put("user_id", strUserID);
                                json.put("lock_id", strLockID);
                                json.put("card", strCardID);
                                responseString = ExecWebApi(strBaseURL, strWebApiAddCard, json, strMethodPost);
                            } catch (Exception ignored) {
                            }

                            if (responseString.length() > 0) {
                                try {
                                    final String strResponse = unquote(responseString.replace("\\\"", "\""));
                                    final JSONObject jsonResponse = new JSONObject(strResponse);
                                    // The server's parsed reply goes to the app first and the
                                    // status object below follows, so the app receives two
                                    // callbacks on this path.
                                    moduleContext.success(jsonResponse, true);
                                    mJsCallback = null;
                                    strStatus = "ok";
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                strError = "Server without response";
                            }
                        } else {
                            strStatus = "ok";
                        }
                    } else if (lDetectCard == 0) {
                        strError = "Card No. already exist";
                    } else if (lDetectCard == 0xFFFFFF) {
                        strError = "Card Memory full";
                    }
                }
            } else {
                strError = "Add command error";
            }
        } else {
            strError = "Not connected";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Deletes one card by number. The answer is ok only when the lock's CMD_CARD_DEL reply arrives
     * with status byte 1 and, with server use on, the server also returns a readable reply, which
     * the app receives as an extra callback.
     */
    public void jsmethod_delcard(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;

        if (bConnect) {
            strCardID = moduleContext.optString("card");
            // The card must be decimal digits, because Integer.parseInt throws otherwise. The
            // original string, not the parsed number, is what goes to the server.
            final int nCardNo = Integer.parseInt(strCardID);

            // Reconnects if the link dropped after connect. If starting that fails, it answers
            // Connection lost and returns.
            if ((mBLEClass.getConnectState() == BLEClass.STATE_DISCONNECTED) && !mBLEClass.connect(strLockID)) {
                mBLEClass.disconnect();
                try {
                    final JSONObject jsonRet = new JSONObject();
                    jsonRet.put("status", strStatus);
                    jsonRet.put("err", "Connection lost!");
                    moduleContext.success(jsonRet, true);
                    mJsCallback = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }

            boolean bSuccess = mBLEClass.Lock_DelCard(nCardNo);
            if (bSuccess) {
                // Lock_DelCard clears bCommandStatus before sending, so a true left over from an
                // earlier command cannot carry into this result.
                bSuccess = mBLEClass.getCommandStatus();
            }
            if (bSuccess) {
                if (bDebug) {
                    final String showMsg = "Del Card " + nCardNo + " OK";
                    mAlert = new AlertDialog.Builder(mContext);
                    mAlert.setTitle("Title");
                    mAlert.setMessage(showMsg);
                    mAlert.setCancelable(false);
                    mAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mAlert = null;
                        }
                    });
                    mAlert.show();
                }
                if (bServer) {
                    String responseString = "";

                    try {
                        final JSONObject json = new JSONObject();
                        json.put("user_id", strUserID);
                        json.put("lock_id", strLockID);
                        json.put("card", strCardID);
                        responseString = ExecWebApi(strBaseURL, strWebApiDelCard, json, strMethodPost);
                    } catch (Exception ignored) {
                    }

                    if (responseString.length() > 0) {
                        try {
                            final String strResponse = unquote(responseString.replace("\\\"", "\""));
                            final JSONObject jsonResponse = new JSONObject(strResponse);
                            moduleContext.success(jsonResponse, true);
                            mJsCallback = null;
                            strStatus = "ok";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        strError = "Server without response";
                    }
                } else {
                    strStatus = "ok";
                }
            } else {
                strError = "Del command error";
            }
        } else {
            strError = "Not connected";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Applies del, active or inactive to one card number. It then waits for the lock's delete or
     * activate reply, using the same 500 ms resend scheme as openclose. The operation add sends
     * nothing here.
     */
    public void jsmethod_setcard(final UZModuleContext moduleContext) {
        String strStatus;
        String strError;

        strStatus = "fail";
        strError = "";

        mJsCallback = moduleContext;

        if (bConnect) {
            String strOperation;
            int nRetry, nCardNo;
            long tStart, tRetryStart, tRetryEnd;

            strOperation = moduleContext.optString("operation");
            strCardID = moduleContext.optString("card");
            // The card must be decimal digits, because Integer.parseInt throws otherwise.
            nCardNo = Integer.parseInt(strCardID);

            // Reconnects when services are not ready yet or the link dropped. If starting that
            // fails, it drops the link and returns without sending an answer.
            if (!mBLEClass.getServiceState() || (mBLEClass.getConnectState() == BLEClass.STATE_DISCONNECTED)) {
                if (!mBLEClass.connect(strLockID)) {
                    mBLEClass.disconnect();
                    return;
                }
            }
            switch (strOperation) {
                case "add":
                    break;
                case "del":
                    mBLEClass.Lock_DelCard(nCardNo);
                    break;
                case "active":
                    mBLEClass.Lock_ActiveCard(nCardNo, 1);
                    break;
                case "inactive":
                    mBLEClass.Lock_ActiveCard(nCardNo, 0);
                    break;
            }
            nRetry = 0;
            tStart = System.currentTimeMillis();
            tRetryStart = tStart;
            // Either reply code ends the wait, whichever operation was sent.
            while ((mBLEClass.getRecveiveCmd() != CMD_CARD_DEL) && (mBLEClass.getRecveiveCmd() != CMD_CARD_ACTIVE)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tRetryEnd = System.currentTimeMillis();
                if (tRetryEnd - tRetryStart >= 500) {
                    tRetryStart = tRetryEnd;
                    nRetry++;
                    if (nRetry >= 3) {
                        mBLEClass.disconnect();
                        break;
                    } else {
                        switch (strOperation) {
                            case "add":
                                break;
                            case "del":
                                mBLEClass.Lock_DelCard(nCardNo);
                                break;
                            case "active":
                                mBLEClass.Lock_ActiveCard(nCardNo, 1);
                                break;
                            case "inactive":
                                mBLEClass.Lock_ActiveCard(nCardNo, 0);
                                break;
                        }
                    }
                }
            }
            String responseString = "";
            try {
                final JSONObject json = new JSONObject();
                json.put("user_id", strUserID);
                json.put("lock_id", strLockID);
                json.put("card", strCardID);
                // del is also reported to the server and counts as ok only on a readable server
                // reply. active and inactive count as ok on the lock's CMD_CARD_ACTIVE reply.
                if (strOperation.equals("del")) {
                    responseString = ExecWebApi(strBaseURL, strWebApiDelCard, json, strMethodPost);
                } else if (mBLEClass.getRecveiveCmd() == CMD_CARD_ACTIVE) {
                    strStatus = "ok";
                }
            } catch (Exception ignored) {
            }

            if (responseString.length() > 0) {
                try {
                    final String strResponse = unquote(responseString.replace("\\\"", "\""));
                    final JSONObject jsonResponse = new JSONObject(strResponse);
                    moduleContext.success(jsonResponse, true);
                    mJsCallback = null;
                    strStatus = "ok";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            strError = "Not connected";
        }

        try {
            final JSONObject jsonRet = new JSONObject();
            jsonRet.put("status", strStatus);
            jsonRet.put("err", strError);
            moduleContext.success(jsonRet, true);
            mJsCallback = null;
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Cleanup hook of the module. It tells the connect thread to stop and interrupts it without
     * waiting, then closes the GATT handle, and drops the dialog and callback references. It does
     * not reset bConnect.
     */
    @Override
    protected void onClean() {
        if (mLockConnect != null) {
            mLockConnect.m_bRun = false;
            mLockConnect.interrupt();
            mLockConnect = null;
        }

        if (mBLEClass != null) {
            mBLEClass.close();
        }

        if (mAlert != null) {
            mAlert = null;
        }

        if (mJsCallback != null) {
            mJsCallback = null;
        }
    }

    /**
     * Strips one pair of surrounding double quotes: a quoted ab becomes ab. Null, empty and a lone
     * quote character come back unchanged.
     */
    public String unquote(final String str) {
        int length = (str == null) ? -1 : str.length();
        if (str != null && length != 0) {
            return (length > 1 && str.charAt(0) == '\"' && str.charAt(length - 1) == '\"') ? str.substring(1, length - 1) : str;
        }
        return str;
    }

    /**
     * Runs one LockWebApi request and polls for completion every 50 ms, for at most about 300
     * polls (15 s). On timeout it returns the result so far, normally empty, while the request
     * thread keeps running.
     */
    private String ExecWebApi(final String baseurl, final String url, final String param, final String method) {
        final LockWebApi mLockWebApi = new LockWebApi(baseurl, url, param, method);
        if (bDebug) {
            final String showMsg = baseurl + url + strWebExt + "?" + param;
            mAlert = new AlertDialog.Builder(mContext);
            mAlert.setTitle("Title");
            mAlert.setMessage(showMsg);
            mAlert.setCancelable(false);
            mAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mAlert = null;
                }
            });
            mAlert.show();
        }
        // The request runs on its own thread. This method still blocks its caller until that
        // thread finishes or the poll limit is passed.
        mLockWebApi.start();
        int i = 0;
        while (!mLockWebApi.IsComplete()) {
            try {
                Thread.sleep(50);
                i++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (i > 60 * 5) {
                break;
            }
        }
        return mLockWebApi.getResult();
    }

    /**
     * Same wait, limited to about 120 polls or 6 s, which matches the 3 s connect timeout plus the
     * 3 s read timeout set on the connection. Every server call in this module goes through this
     * variant.
     */
    private String ExecWebApi(final String baseurl, final String url, final JSONObject jso, final String method) {
        final LockWebApi mLockWebApi = new LockWebApi(baseurl, url, jso, method);
        if (bDebug) {
            // In debug mode the dialog shows the full request, the key included.
            final String showMsg = baseurl + url + strWebExt + " " + jso.toString() + " " + method + " " + strCryptKey;
            mAlert = new AlertDialog.Builder(mContext);
            mAlert.setTitle("Title");
            mAlert.setMessage(showMsg);
            mAlert.setCancelable(false);
            mAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mAlert = null;
                }
            });
            mAlert.show();
        }
        mLockWebApi.start();
        int i = 0;
        while (!mLockWebApi.IsComplete()) {
            try {
                Thread.sleep(50);
                i++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Once the limit is passed, an empty string goes back, and every caller treats an
            // empty string as no server reply.
            if (i > 60 * 2) {
                break;
            }
        }
        return mLockWebApi.getResult();
    }

    /**
     * Starts a connection and polls every 50 ms until the link is connected and its services have
     * been discovered. It reissues connect whenever the callback reports a drop. After nTimeout
     * polls it gives up and disconnects. The result depends on the state reading CONNECTED when
     * the loop ends.
     */
    public boolean Lock_Connect(final String strMac, final int nTimeout) {
        int n;
        boolean bResult = false;

        n = 0;

        if (mBLEClass.connect(strMac)) {
            while (true) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Both flags are needed. Commands look up the service and its characteristic,
                // which exist only after discovery, and notifications are switched on at that
                // point too.
                if ((mBLEClass.getConnectState() == BLEClass.STATE_CONNECTED) && mBLEClass.getServiceState()) {
                    break;
                }
                // A drop reported by the callback is answered with a new connect attempt within
                // the same poll budget.
                if (mBLEClass.getConnectState() == BLEClass.STATE_DISCONNECTED) {
                    mBLEClass.connect(strMac);
                }
                n++;
                if (n > nTimeout) {
                    mBLEClass.disconnect();
                    break;
                }
            }
            if (mBLEClass.getConnectState() == BLEClass.STATE_CONNECTED) {
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * Thread form of Lock_Connect combined with the first status read, used by connectnowait. It
     * reports its outcome only by setting bConnect.
     */
    private class LockConnect extends Thread {
        public String m_strMac;
        public int m_nTimeout;
        /**
         * volatile, because disconnect and onClean clear it from another thread and the loops
         * re-read it on every pass.
         */
        public volatile boolean m_bRun;

        public LockConnect(final String strMac, final int nTimeout) {
            m_strMac = strMac;
            m_nTimeout = nTimeout;
            m_bRun = true;
        }

        @Override
        public void run() {
            int n;

            n = 0;

            // If even the first connect cannot start, the thread ends at once and bConnect stays
            // false.
            if (mBLEClass.connect(m_strMac)) {
                while (true) {
                    if (!m_bRun) {
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (mBLEClass != null) {
                        if ((mBLEClass.getConnectState() == BLEClass.STATE_CONNECTED) && mBLEClass.getServiceState()) {
                            // read battery status
                            mBLEClass.Lock_GetStatus();
                            int nRetry = 0;
                            long tStart = System.currentTimeMillis();
                            // Turns the poll count back into milliseconds: 160 polls give 8000 ms,
                            // counted from the moment the link came up.
                            long dwConnectTimeout = (long) m_nTimeout * 50;      // m_nTimeout is in 50ms steps

                            // n is not reset here, so it carries on from the connection polling.
                            // If the link took ten or more polls, the first passes resend the
                            // status request at once, while nRetry stays below 3.
                            while (m_bRun && (mBLEClass.getBatteryState() < 0)) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                n++;
                                if (n >= 10) {
                                    nRetry++;
                                    if (nRetry < 3) {
                                        mBLEClass.Lock_GetStatus();
                                    }
                                }

                                long tEnd = System.currentTimeMillis();
                                long tDelta = tEnd - tStart;
                                if (tDelta > dwConnectTimeout) {
                                    mBLEClass.disconnect();
                                    break;
                                }
                            }
                            // bConnect is the only outcome signal. The loop ends here whether or
                            // not a battery value arrived.
                            bConnect = mBLEClass.getBatteryState() >= 0;
                            break;
                        }
                        if (mBLEClass.getConnectState() == BLEClass.STATE_DISCONNECTED) {
                            mBLEClass.connect(m_strMac);
                        }
                    }
                    n++;
                    // Gives up after m_nTimeout polls without a usable link.
                    if (n <= m_nTimeout) {
                        continue;
                    }
                    mBLEClass.disconnect();
                    break;
                }
            }
        }
    }

    /**
     * Uploads each locally stored card record to the cardhistory endpoint, one at a time. A record
     * is deleted only when the server answers status ok, so failed uploads stay stored for the
     * next connect.
     */
    private class LockCardHistory extends Thread {
        @Override
        public void run() {
            cardItems = cardHistoryDAO.getAll();
            for (final CardItem element : cardItems) {
                final String strItem = element.getLockId() + ":" + element.getUserId() + ":" + element.getCardId() + ":" + element.getDate() + ":" + element.getTime();
                Log.e("ContentValues", strItem);
                String responseString = "";
                // Uploads depend only on a server root being set, not on bServer.
                if (strBaseURL.length() != 0) {
                    try {
                        final JSONObject json = new JSONObject();
                        json.put("user_id", element.getUserId());
                        json.put("lock_id", element.getLockId());
                        json.put("card", element.getCardId());
                        json.put("date", element.getDate());
                        json.put("time", element.getTime());
                        responseString = ExecWebApi(strBaseURL, strWebApiCardHistory, json, strMethodPost);
                    } catch (Exception ignored) {
                    }
                    if (responseString.length() > 0) {
                        try {
                            final String strResponse = unquote(responseString.replace("\\\"", "\""));
                            final JSONObject jsonResponse = new JSONObject(strResponse);
                            // A missing status key throws JSONException, which is caught, and the
                            // record is kept.
                            if (jsonResponse.getString("status").equals("ok")) {
                                cardHistoryDAO.delete(element.getId());
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * One HTTP request per instance. The caller starts the thread and polls IsComplete; strResult
     * stays empty if anything fails.
     */
    private class LockWebApi extends Thread {
        private String strBaseUrl;
        private String strUrl;
        private String strParam;
        private String strMethod;
        private JSONObject jsObj;
        private String strResult;
        /**
         * volatile so the polling thread sees the flag that run sets at its end.
         */
        private volatile boolean bComplete = false;
        private boolean bSuccess = false;

        public LockWebApi(final String baseurl, final String url, final String param, final String method) {
            strBaseUrl = baseurl;
            strUrl = url;
            strParam = param;
            strMethod = method;
            strResult = "";
            bComplete = false;
        }

        public LockWebApi(final String baseurl, final String url, final JSONObject jso, final String method) {
            strBaseUrl = baseurl;
            strUrl = url;
            jsObj = jso;
            strMethod = method;
            strResult = "";
            bComplete = false;
        }

        public String getResult() {
            return strResult;
        }

        public boolean IsComplete() {
            return this.bComplete;
        }

        @Override
        public void run() {
            URL url = null;

            try {
                // The body always comes from jsObj, so requests go through the constructor that
                // takes a JSONObject.
                String strJsonParam = jsObj.toString();
                byte[] key_byte = strCryptKey.getBytes();

                // With a key set, the body is replaced by {"data": <Base64 of DES.encrypt(body,
                // key bytes)>}, and the reply is expected in the same shape.
                if (strCryptKey.length() > 0) {
                    final byte[] plain_byte = strJsonParam.getBytes();
                    final byte[] data_ecb = DES.encrypt(plain_byte, key_byte);
                    //byte -> string
                    final String strData = new String(Base64.encode(data_ecb, Base64.DEFAULT));
                    final JSONObject json = new JSONObject();
                    json.put("data", strData);
                    strJsonParam = json.toString();
                }

                final StringBuilder response = new StringBuilder();
                // Base, endpoint and suffix are joined with nothing in between.
                final String strWebApiUrl = strBaseUrl + strUrl + strWebExt;
                url = new URL(strWebApiUrl);
                final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestMethod(strMethod);
                // Connect and read each time out after 3000 ms. A timeout throws into the catch
                // below and leaves strResult empty.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                //output
                final OutputStream os = conn.getOutputStream();
                final DataOutputStream writer = new DataOutputStream(os);
                writer.write(strJsonParam.getBytes("UTF-8"));
                writer.flush();
                writer.close();
                os.close();

                //input
                final InputStream is = conn.getInputStream();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                // Each line read is followed by a carriage return, so a one-line reply ends with
                // one.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                reader.close();

                String responseString = response.toString();
                // A wrapped reply is unquoted, its data field is Base64-decoded and passed to
                // DES.decrypt with the same key bytes.
                if ((strCryptKey.length() > 0) && (responseString.length() > 0)) {
                    final String strResponse = unquote(responseString.replace("\\\"", "\""));
                    JSONObject jsonResult = new JSONObject(strResponse);
                    byte[] asBytes = Base64.decode(jsonResult.getString("data").getBytes(), Base64.DEFAULT);
                    byte[] plain_byte = DES.decrypt(asBytes, key_byte);
                    responseString = new String(plain_byte);
                }

                strResult = responseString;
                bSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set after the try and catch, so the caller's wait ends even when the request failed.
            this.bComplete = true;
        }
    }

    /**
     * Owns one GATT connection to a lock. It frames and encodes outgoing commands, and it
     * reassembles and decodes notifications in the GATT callback. It exposes the parsed results
     * through getters that the module polls, and it also runs the address-list scan used by
     * scanstart.
     */
    public class BLEClass {
        /**
         * Service and characteristics of the lock. TX is both written to and subscribed for
         * notifications; RX is read only by readCustomCharacteristic.
         */
        public static final String BLE_UUID_SERVICE = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
        public static final String BLE_UUID_TX = "49535343-1E4D-4BD9-BA61-23C647249616";
        public static final String BLE_UUID_RX = "49535343-8841-43F4-A8D4-ECBE34729BB3";
        public final static int CARD_MODE_NORMAL = 0;
        public final static int CARD_MODE_ADD = 1;
        public final static int CARD_MODE_DISABLE = 2;
        public static final String TAG = "BLEClass";
        /**
         * Link states. Only connect and the GATT callback change mConnectionState.
         */
        private static final int STATE_DISCONNECTED = 0;
        private static final int STATE_CONNECTING = 1;
        private static final int STATE_CONNECTED = 2;
        /**
         * Limit for the reconnect attempts the GATT callback makes after a failure status.
         */
        private static final int MAX_CONNECT_RETRY = 8;
        private Context mContext;
        private BluetoothManager mBluetoothManager = null;
        private BluetoothAdapter mBluetoothAdapter = null;
        private String mBluetoothDeviceAddress;
        private BluetoothGatt mBluetoothGatt;
        private Random ran = new Random();
        /**
         * Written by connect and by the GATT callback; read by Lock_Connect, LockConnect and
         * CheckConnection while they poll.
         */
        private int mConnectionState = STATE_DISCONNECTED;
        /**
         * Address of the last connect request. CheckConnection reconnects to it, and card records
         * are stored under it.
         */
        private String strConnectAddress = "";
        private String mStrUserID = "";
        /**
         * True only after services are discovered and notifications are switched on. Every new
         * connection sets it back to false.
         */
        private boolean mServiceState = false;
        private int mLockState = 0;
        private int mOpenLockResult = 0;
        /**
         * -1 until a status reply arrives; after that, a percentage from 0 to 100.
         */
        private int mBattery = -1;
        /**
         * Counts reconnect attempts made by the GATT callback, compared with MAX_CONNECT_RETRY.
         */
        private int nConnectRetry = 0;
        private int mFirmwareVersion = 0;
        private int mCardMode = CARD_MODE_NORMAL;
        /**
         * Record count taken from the last status reply. Lock_ReadCardRecord reads at most five of
         * them.
         */
        private int mCardRecords = 0;
        /**
         * Card number from the last card query reply; 0 means no more records.
         */
        private long mCardNo = 0;
        /**
         * Command code of the last complete reply, 0 after a reset. Callers wait for this to equal
         * the code they sent.
         */
        private byte byRecvCmd = 0;
        /**
         * Result of an add-card reply: -1 means still waiting, 0 means the card already exists,
         * anything else is a card number.
         */
        private long mDetectCard = 0;
        /**
         * Status byte of the last delete, card-module, buzzer or password reply, true when it was
         * 1.
         */
        private boolean bCommandStatus = false;
        private Timer mBLEScanTimer;
        private BLEScanHandler mBLEScanHandler;
        private BluetoothAdapter.LeScanCallback mBLEScanCallback;
        /**
         * Addresses being scanned for, paired by index with nScanList, which holds 1 once an
         * address has been seen.
         */
        private String[] strScanList;
        private int[] nScanList;
        /**
         * Receive state that persists between notifications, so one frame may be spread over
         * several of them. Every connect resets it to 0.
         */
        private int nPacketState = 0;
        private int nPacketIndex = 0;
        private int nPacketLength = 0;
        private int nPacketEnc = 0;
        private int nPacketOff = 0;
        /**
         * Holds one decoded payload. A declared length above 64 makes the frame be dropped.
         */
        private byte[] byBlePacket = new byte[64];
        //GATT回调方法
        private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                int newState) {

                // Only success and the failure statuses handled below are acted on.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mConnectionState = STATE_CONNECTED;
                        mServiceState = false;
                        Log.i(TAG, "Connected to GATT server.");
                        Log.i(TAG, "Attempting to start service discovery:");
                        // Connected does not yet mean usable. mServiceState stays false until
                        // onServicesDiscovered switches notifications on.
                        mBluetoothGatt.discoverServices();//间接调用onServicesDiscovered
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // On a normal disconnect the handle is closed and the address forgotten,
                        // so the next connect builds a new GATT handle.
                        mBluetoothGatt.close();
                        mBluetoothDeviceAddress = null;
                        mConnectionState = STATE_DISCONNECTED;
                        Log.i(TAG, "Disconnected from GATT server.");
                        mServiceState = false;
                    }
                } else if (status == 133) {
                    // For this status the handle is closed and, while nConnectRetry is below
                    // MAX_CONNECT_RETRY, the callback thread waits 500 ms and reconnects to the
                    // last address.
                    close();
                    if (nConnectRetry < MAX_CONNECT_RETRY) {
                        nConnectRetry++;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        connect(mBluetoothDeviceAddress);
                    }
                } else if ((status == BluetoothGatt.GATT_FAILURE) && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // normal disconnect
                } else if (status == 62) {

                } else {
                    // Any other failure status gets the same close, wait and reconnect treatment.
                    close();
                    if (nConnectRetry < MAX_CONNECT_RETRY) {
                        nConnectRetry++;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        connect(mBluetoothDeviceAddress);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Notifications are switched on once per connection, even if discovery reports
                    // more than once.
                    if (!mServiceState) {
                        enableNotify();
                        mServiceState = true;
                    }
                } else {
                    // Failed discovery is simply started again, with no limit.
                    Log.w(TAG, "onServicesDiscovered received: " + status);
                    mBluetoothGatt.discoverServices();
                }
            }

            //调用方法gatt.readCharacteristic(Characteristic)
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                // Read results pass through the same frame parser as notifications.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    DataAvailable(characteristic);
                }
            }

            //调用方法gatt.writeCharacteristic(Characteristic)
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
            }

            //调用方法gatt.setCharacteristicNotify(characteristic, true);
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                // Notifications from the lock arrive here and are fed byte by byte into the frame
                // parser.
                DataAvailable(characteristic);
            }
        };


        /**
         * Encoding table indexed by (byte + offset) mod 256; EncryptByte chooses it by table
         * number.
         */
        private int[] byEncTable1 = {0x2b, 0x0e, 0xa5, 0x3a, 0x23, 0x10, 0x22, 0xdf, 0x58, 0x76, 0x26, 0xde, 0xf2, 0xbc, 0x70, 0x7c,
                0xb6, 0x8b, 0x97, 0x19, 0xc9, 0x5f, 0xbb, 0x44, 0xc7, 0x5c, 0xea, 0x9b, 0x00, 0x80, 0x4c, 0xf8,
                0xd5, 0x27, 0x51, 0xa4, 0x81, 0x85, 0xb8, 0xd3, 0x57, 0x63, 0x2f, 0x9d, 0x5a, 0x32, 0x15, 0x3f,
                0x59, 0x89, 0x38, 0xaf, 0x84, 0x87, 0x72, 0x67, 0x9a, 0x1b, 0x8f, 0xa7, 0x7a, 0x79, 0x0b, 0x74,
                0x13, 0x95, 0xdd, 0x65, 0x33, 0xb0, 0x88, 0x41, 0x83, 0xac, 0xba, 0x6e, 0xee, 0x64, 0xa8, 0x30,
                0x02, 0xc4, 0x53, 0x86, 0xe3, 0xd9, 0xe7, 0xd0, 0x68, 0xdc, 0xdb, 0xcf, 0x56, 0xb4, 0x0a, 0x0d,
                0x93, 0xd8, 0xf7, 0xc8, 0xed, 0xca, 0x54, 0x49, 0x29, 0xe2, 0xc6, 0xe6, 0xbf, 0x8a, 0x66, 0x7e,
                0xc1, 0x52, 0x9c, 0xbe, 0x47, 0x04, 0xc5, 0xa3, 0xc0, 0xf5, 0xaa, 0xd2, 0x1f, 0x17, 0xf0, 0x50,
                0x18, 0x11, 0xa6, 0xb9, 0x36, 0x5e, 0x55, 0x37, 0xfc, 0x3b, 0xff, 0xfd, 0x3d, 0x21, 0xf4, 0x08,
                0x61, 0xd1, 0x7b, 0x6b, 0x6d, 0x96, 0xa9, 0x62, 0x8c, 0x07, 0xc3, 0x09, 0xcb, 0x69, 0x9e, 0x43,
                0xb7, 0x1c, 0xfe, 0x42, 0xe8, 0xab, 0xeb, 0x82, 0x14, 0x05, 0x25, 0x4b, 0x2c, 0x20, 0x78, 0x2a,
                0xae, 0x92, 0x7f, 0x90, 0xbd, 0x34, 0xad, 0x94, 0xf3, 0x4e, 0xc2, 0xfb, 0x24, 0x4d, 0x2d, 0x6f,
                0xb3, 0xcc, 0x45, 0xd6, 0x6a, 0x12, 0xce, 0x9f, 0x3c, 0x4a, 0xe1, 0xd7, 0x0f, 0x1e, 0xf1, 0xfa,
                0xf9, 0x71, 0xa2, 0xcd, 0xe9, 0x0c, 0x28, 0xec, 0x75, 0xef, 0xa1, 0x03, 0xf6, 0xa0, 0x39, 0x16,
                0x5b, 0xb2, 0x98, 0x31, 0x40, 0xb5, 0x7d, 0xe0, 0xd4, 0x5d, 0x01, 0x46, 0x77, 0x3e, 0x60, 0x4f,
                0xb1, 0x35, 0x06, 0x1d, 0x1a, 0x8d, 0x8e, 0x91, 0x2e, 0x6c, 0x99, 0xe4, 0xda, 0x48, 0xe5, 0x73};
        /**
         * Decoding table indexed by the received byte value; DecryptByte chooses it by the frame's
         * table nibble, then removes the offset.
         */
        private int[] byDecTable1 = {0x1c, 0xea, 0x50, 0xdb, 0x75, 0xa9, 0xf2, 0x99, 0x8f, 0x9b, 0x5e, 0x3e, 0xd5, 0x5f, 0x01, 0xcc,
                0x05, 0x81, 0xc5, 0x40, 0xa8, 0x2e, 0xdf, 0x7d, 0x80, 0x13, 0xf4, 0x39, 0xa1, 0xf3, 0xcd, 0x7c,
                0xad, 0x8d, 0x06, 0x04, 0xbc, 0xaa, 0x0a, 0x21, 0xd6, 0x68, 0xaf, 0x00, 0xac, 0xbe, 0xf8, 0x2a,
                0x4f, 0xe3, 0x2d, 0x44, 0xb5, 0xf1, 0x84, 0x87, 0x32, 0xde, 0x03, 0x89, 0xc8, 0x8c, 0xed, 0x2f,
                0xe4, 0x47, 0xa3, 0x9f, 0x17, 0xc2, 0xeb, 0x74, 0xfd, 0x67, 0xc9, 0xab, 0x1e, 0xbd, 0xb9, 0xef,
                0x7f, 0x22, 0x71, 0x52, 0x66, 0x86, 0x5c, 0x28, 0x08, 0x30, 0x2c, 0xe0, 0x19, 0xe9, 0x85, 0x15,
                0xee, 0x90, 0x97, 0x29, 0x4d, 0x43, 0x6e, 0x37, 0x58, 0x9d, 0xc4, 0x93, 0xf9, 0x94, 0x4b, 0xbf,
                0x0e, 0xd1, 0x36, 0xff, 0x3f, 0xd8, 0x09, 0xec, 0xae, 0x3d, 0x3c, 0x92, 0x0f, 0xe6, 0x6f, 0xb2,
                0x1d, 0x24, 0xa7, 0x48, 0x34, 0x25, 0x53, 0x35, 0x46, 0x31, 0x6d, 0x11, 0x98, 0xf5, 0xf6, 0x3a,
                0xb3, 0xf7, 0xb1, 0x60, 0xb7, 0x41, 0x95, 0x12, 0xe2, 0xfa, 0x38, 0x1b, 0x72, 0x2b, 0x9e, 0xc7,
                0xdd, 0xda, 0xd2, 0x77, 0x23, 0x02, 0x82, 0x3b, 0x4e, 0x96, 0x7a, 0xa5, 0x49, 0xb6, 0xb0, 0x33,
                0x45, 0xf0, 0xe1, 0xc0, 0x5d, 0xe5, 0x10, 0xa0, 0x26, 0x83, 0x4a, 0x16, 0x0d, 0xb4, 0x73, 0x6c,
                0x78, 0x70, 0xba, 0x9a, 0x51, 0x76, 0x6a, 0x18, 0x63, 0x14, 0x65, 0x9c, 0xc1, 0xd3, 0xc6, 0x5b,
                0x57, 0x91, 0x7b, 0x27, 0xe8, 0x20, 0xc3, 0xcb, 0x61, 0x55, 0xfc, 0x5a, 0x59, 0x42, 0x0b, 0x07,
                0xe7, 0xca, 0x69, 0x54, 0xfb, 0xfe, 0x6b, 0x56, 0xa4, 0xd4, 0x1a, 0xa6, 0xd7, 0x64, 0x4c, 0xd9,
                0x7e, 0xce, 0x0c, 0xb8, 0x8e, 0x79, 0xdc, 0x62, 0x1f, 0xd0, 0xcf, 0xbb, 0x88, 0x8b, 0xa2, 0x8a};

        private int[] byEncTable2 = {0x74, 0x88, 0x5e, 0x30, 0x8b, 0x2f, 0x7f, 0x1b, 0xbc, 0x22, 0xf7, 0xb2, 0xb4, 0x4b, 0x1c, 0xdb,
                0x9d, 0x89, 0xb0, 0x18, 0x51, 0x71, 0x72, 0x96, 0xd1, 0x65, 0x7c, 0xc4, 0x20, 0x2a, 0x8c, 0x64,
                0xf0, 0xdf, 0x41, 0xb6, 0xc0, 0xa3, 0x6b, 0x3a, 0x39, 0xc3, 0x0c, 0x38, 0x7d, 0x49, 0xb5, 0xfd,
                0x13, 0x0e, 0x77, 0x8d, 0x06, 0x2c, 0xf3, 0x4e, 0xcd, 0x7b, 0xea, 0xc1, 0x82, 0x61, 0x3d, 0xee,
                0x35, 0x42, 0x59, 0x2e, 0x3c, 0xac, 0x4a, 0xf2, 0xbd, 0x4c, 0xe2, 0x99, 0x62, 0xe4, 0x21, 0x26,
                0xaf, 0x5f, 0x73, 0x8f, 0x6f, 0x2b, 0xaa, 0xba, 0x05, 0xc7, 0xa5, 0xf8, 0x3b, 0xf5, 0x46, 0x0f,
                0x63, 0x95, 0x29, 0x76, 0xb9, 0xdc, 0xf9, 0x3e, 0xf6, 0xb1, 0xfe, 0x68, 0x69, 0xa8, 0x40, 0xc8,
                0xc5, 0x92, 0x67, 0xef, 0xbf, 0x54, 0x48, 0x70, 0xd6, 0xe8, 0x27, 0x02, 0x91, 0xff, 0x85, 0x34,
                0x55, 0x36, 0xcc, 0x16, 0xcb, 0xa2, 0x4f, 0x56, 0x6d, 0x58, 0x01, 0x47, 0xde, 0x5a, 0xe5, 0x31,
                0x08, 0x12, 0x11, 0x19, 0x93, 0xc6, 0x52, 0x9b, 0x83, 0x3f, 0x6c, 0xcf, 0x5d, 0xd2, 0x44, 0xca,
                0x4d, 0xed, 0x84, 0xf4, 0x66, 0x45, 0x37, 0xe9, 0xc9, 0x97, 0x50, 0x57, 0x07, 0x09, 0x15, 0xfa,
                0x1d, 0xd3, 0x2d, 0xfb, 0x24, 0xd5, 0x94, 0x86, 0xda, 0x5c, 0x78, 0x7a, 0x0b, 0xf1, 0x25, 0xfc,
                0x98, 0x81, 0xbb, 0xa1, 0x7e, 0x0d, 0xd9, 0xec, 0x33, 0x17, 0x9f, 0x32, 0xce, 0x80, 0xdd, 0x79,
                0x60, 0xa9, 0xe3, 0xad, 0x23, 0x9c, 0x1e, 0x9e, 0xab, 0x90, 0xe6, 0xc2, 0x75, 0xd0, 0x00, 0xd7,
                0x43, 0xe7, 0xd8, 0x53, 0x9a, 0xb7, 0x0a, 0xd4, 0xe1, 0x14, 0x1a, 0x6e, 0xa4, 0x6a, 0xe0, 0xa7,
                0xae, 0x1f, 0x04, 0x10, 0xb8, 0xb3, 0xa0, 0x8e, 0xa6, 0xbe, 0x5b, 0x03, 0x28, 0x8a, 0x87, 0xeb};


        private int[] byDecTable2 = {0xde, 0x8a, 0x7b, 0xfb, 0xf2, 0x58, 0x34, 0xac, 0x90, 0xad, 0xe6, 0xbc, 0x2a, 0xc5, 0x31, 0x5f,
                0xf3, 0x92, 0x91, 0x30, 0xe9, 0xae, 0x83, 0xc9, 0x13, 0x93, 0xea, 0x07, 0x0e, 0xb0, 0xd6, 0xf1,
                0x1c, 0x4e, 0x09, 0xd4, 0xb4, 0xbe, 0x4f, 0x7a, 0xfc, 0x62, 0x1d, 0x55, 0x35, 0xb2, 0x43, 0x05,
                0x03, 0x8f, 0xcb, 0xc8, 0x7f, 0x40, 0x81, 0xa6, 0x2b, 0x28, 0x27, 0x5c, 0x44, 0x3e, 0x67, 0x99,
                0x6e, 0x22, 0x41, 0xe0, 0x9e, 0xa5, 0x5e, 0x8b, 0x76, 0x2d, 0x46, 0x0d, 0x49, 0xa0, 0x37, 0x86,
                0xaa, 0x14, 0x96, 0xe3, 0x75, 0x80, 0x87, 0xab, 0x89, 0x42, 0x8d, 0xfa, 0xb9, 0x9c, 0x02, 0x51,
                0xd0, 0x3d, 0x4c, 0x60, 0x1f, 0x19, 0xa4, 0x72, 0x6b, 0x6c, 0xed, 0x26, 0x9a, 0x88, 0xeb, 0x54,
                0x77, 0x15, 0x16, 0x52, 0x00, 0xdc, 0x63, 0x32, 0xba, 0xcf, 0xbb, 0x39, 0x1a, 0x2c, 0xc4, 0x06,
                0xcd, 0xc1, 0x3c, 0x98, 0xa2, 0x7e, 0xb7, 0xfe, 0x01, 0x11, 0xfd, 0x04, 0x1e, 0x33, 0xf7, 0x53,
                0xd9, 0x7c, 0x71, 0x94, 0xb6, 0x61, 0x17, 0xa9, 0xc0, 0x4b, 0xe4, 0x97, 0xd5, 0x10, 0xd7, 0xca,
                0xf6, 0xc3, 0x85, 0x25, 0xec, 0x5a, 0xf8, 0xef, 0x6d, 0xd1, 0x56, 0xd8, 0x45, 0xd3, 0xf0, 0x50,
                0x12, 0x69, 0x0b, 0xf5, 0x0c, 0x2e, 0x23, 0xe5, 0xf4, 0x64, 0x57, 0xc2, 0x08, 0x48, 0xf9, 0x74,
                0x24, 0x3b, 0xdb, 0x29, 0x1b, 0x70, 0x95, 0x59, 0x6f, 0xa8, 0x9f, 0x84, 0x82, 0x38, 0xcc, 0x9b,
                0xdd, 0x18, 0x9d, 0xb1, 0xe7, 0xb5, 0x78, 0xdf, 0xe2, 0xc6, 0xb8, 0x0f, 0x65, 0xce, 0x8c, 0x21,
                0xee, 0xe8, 0x4a, 0xd2, 0x4d, 0x8e, 0xda, 0xe1, 0x79, 0xa7, 0x3a, 0xff, 0xc7, 0xa1, 0x3f, 0x73,
                0x20, 0xbd, 0x47, 0x36, 0xa3, 0x5d, 0x68, 0x0a, 0x5b, 0x66, 0xaf, 0xb3, 0xbf, 0x2f, 0x6a, 0x7d};

        private int[] byEncTable3 = {0xf1, 0xc3, 0xd8, 0xeb, 0xdb, 0x4a, 0x16, 0x65, 0xe2, 0xb5, 0xaa, 0xb1, 0xfb, 0x33, 0x8d, 0x49,
                0xe4, 0x2d, 0xa5, 0x9a, 0x27, 0x4f, 0xcb, 0xe8, 0x92, 0x66, 0x39, 0x14, 0x4b, 0x1e, 0xed, 0x4e,
                0x67, 0x79, 0x09, 0xae, 0xb0, 0x70, 0x9e, 0x04, 0x0d, 0xd0, 0x64, 0x2c, 0xb7, 0x20, 0x46, 0x13,
                0xd4, 0x48, 0x28, 0x8a, 0xcf, 0x35, 0x24, 0x25, 0x5c, 0xf8, 0xbb, 0x18, 0x30, 0x34, 0x82, 0x93,
                0x95, 0x83, 0x38, 0x4c, 0xd2, 0x0e, 0xce, 0xab, 0xe9, 0x57, 0x07, 0x1a, 0xa7, 0xda, 0xf3, 0x68,
                0xd7, 0xc6, 0x53, 0x74, 0x99, 0x78, 0x73, 0xbe, 0xe1, 0xbf, 0x47, 0x7b, 0xc5, 0x9c, 0x3a, 0xb4,
                0x89, 0xdd, 0x2f, 0xb3, 0x1f, 0xfd, 0x5b, 0x00, 0x12, 0x37, 0x90, 0xcd, 0x9f, 0x7e, 0x5e, 0x1d,
                0x8f, 0x7d, 0x87, 0xff, 0x52, 0x63, 0x29, 0x4d, 0x80, 0xf7, 0x5f, 0x5a, 0x0a, 0x3c, 0x77, 0x15,
                0xf9, 0xe6, 0xf5, 0x61, 0x9d, 0xef, 0xe7, 0xa0, 0x91, 0x94, 0xb2, 0xf0, 0xec, 0x0b, 0xa1, 0x81,
                0x40, 0x6d, 0xcc, 0x59, 0xc8, 0x21, 0xac, 0x55, 0xb6, 0x6a, 0xd9, 0x7c, 0xd5, 0x6c, 0x6e, 0xf2,
                0x2e, 0x86, 0xa2, 0x97, 0xa4, 0xc9, 0xdf, 0x03, 0x1b, 0x36, 0x26, 0xb9, 0xd6, 0x50, 0xd3, 0x42,
                0x1c, 0x75, 0x0c, 0xc2, 0x01, 0x8b, 0xad, 0x84, 0x06, 0x98, 0xbc, 0x43, 0x10, 0xba, 0xe5, 0x2a,
                0x72, 0x7f, 0x22, 0xe0, 0xdc, 0x3d, 0xea, 0x96, 0xf4, 0x71, 0xa9, 0xbd, 0x17, 0x3f, 0x41, 0x8e,
                0x44, 0x6b, 0x7a, 0xb8, 0xca, 0x45, 0x2b, 0x85, 0x3e, 0xe3, 0xde, 0xf6, 0x51, 0x02, 0xa3, 0xc0,
                0x32, 0x19, 0x08, 0xfa, 0xc4, 0x69, 0xd1, 0x62, 0x0f, 0x6f, 0xfc, 0x3b, 0x60, 0x76, 0xc7, 0x54,
                0xa8, 0x8c, 0x5d, 0x11, 0xc1, 0xfe, 0x88, 0x31, 0xaf, 0x56, 0x05, 0xee, 0xa6, 0x58, 0x23, 0x9b};

        private int[] byDecTable3 = {0x67, 0xb4, 0xdd, 0xa7, 0x27, 0xfa, 0xb8, 0x4a, 0xe2, 0x22, 0x7c, 0x8d, 0xb2, 0x28, 0x45, 0xe8,
                0xbc, 0xf3, 0x68, 0x2f, 0x1b, 0x7f, 0x06, 0xcc, 0x3b, 0xe1, 0x4b, 0xa8, 0xb0, 0x6f, 0x1d, 0x64,
                0x2d, 0x95, 0xc2, 0xfe, 0x36, 0x37, 0xaa, 0x14, 0x32, 0x76, 0xbf, 0xd6, 0x2b, 0x11, 0xa0, 0x62,
                0x3c, 0xf7, 0xe0, 0x0d, 0x3d, 0x35, 0xa9, 0x69, 0x42, 0x1a, 0x5e, 0xeb, 0x7d, 0xc5, 0xd8, 0xcd,
                0x90, 0xce, 0xaf, 0xbb, 0xd0, 0xd5, 0x2e, 0x5a, 0x31, 0x0f, 0x05, 0x1c, 0x43, 0x77, 0x1f, 0x15,
                0xad, 0xdc, 0x74, 0x52, 0xef, 0x97, 0xf9, 0x49, 0xfd, 0x93, 0x7b, 0x66, 0x38, 0xf2, 0x6e, 0x7a,
                0xec, 0x83, 0xe7, 0x75, 0x2a, 0x07, 0x19, 0x20, 0x4f, 0xe5, 0x99, 0xd1, 0x9d, 0x91, 0x9e, 0xe9,
                0x25, 0xc9, 0xc0, 0x56, 0x53, 0xb1, 0xed, 0x7e, 0x55, 0x21, 0xd2, 0x5b, 0x9b, 0x71, 0x6d, 0xc1,
                0x78, 0x8f, 0x3e, 0x41, 0xb7, 0xd7, 0xa1, 0x72, 0xf6, 0x60, 0x33, 0xb5, 0xf1, 0x0e, 0xcf, 0x70,
                0x6a, 0x88, 0x18, 0x3f, 0x89, 0x40, 0xc7, 0xa3, 0xb9, 0x54, 0x13, 0xff, 0x5d, 0x84, 0x26, 0x6c,
                0x87, 0x8e, 0xa2, 0xde, 0xa4, 0x12, 0xfc, 0x4c, 0xf0, 0xca, 0x0a, 0x47, 0x96, 0xb6, 0x23, 0xf8,
                0x24, 0x0b, 0x8a, 0x63, 0x5f, 0x09, 0x98, 0x2c, 0xd3, 0xab, 0xbd, 0x3a, 0xba, 0xcb, 0x57, 0x59,
                0xdf, 0xf4, 0xb3, 0x01, 0xe4, 0x5c, 0x51, 0xee, 0x94, 0xa5, 0xd4, 0x16, 0x92, 0x6b, 0x46, 0x34,
                0x29, 0xe6, 0x44, 0xae, 0x30, 0x9c, 0xac, 0x50, 0x02, 0x9a, 0x4d, 0x04, 0xc4, 0x61, 0xda, 0xa6,
                0xc3, 0x58, 0x08, 0xd9, 0x10, 0xbe, 0x81, 0x86, 0x17, 0x48, 0xc6, 0x03, 0x8c, 0x1e, 0xfb, 0x85,
                0x8b, 0x00, 0x9f, 0x4e, 0xc8, 0x82, 0xdb, 0x79, 0x39, 0x80, 0xe3, 0x0c, 0xea, 0x65, 0xf5, 0x73};

        private int[] byEncTable4 = {0x49, 0x7e, 0x53, 0xb0, 0xe4, 0x74, 0xaf, 0xdc, 0x00, 0xa1, 0x12, 0x9c, 0xb4, 0x55, 0x68, 0x6e,
                0x5c, 0x3b, 0xd1, 0x8a, 0xe8, 0x38, 0x78, 0x18, 0xef, 0xf3, 0x36, 0x27, 0x7b, 0x0d, 0xc7, 0xa2,
                0x19, 0x0e, 0x90, 0xff, 0xaa, 0xa3, 0x3a, 0x17, 0x99, 0xcc, 0xec, 0xf9, 0xf4, 0x7f, 0x5f, 0x91,
                0x32, 0xd6, 0x42, 0xb9, 0x15, 0x9a, 0x65, 0x35, 0x4f, 0x1e, 0x40, 0x7d, 0x50, 0x31, 0xf5, 0xe7,
                0xc2, 0x07, 0x80, 0xa5, 0xce, 0x83, 0x1f, 0xf6, 0x69, 0x4d, 0xea, 0xb6, 0x64, 0xf7, 0x71, 0x4e,
                0xd2, 0x2b, 0xf0, 0x63, 0x85, 0xb1, 0xd7, 0xfc, 0x57, 0xca, 0x2a, 0x4a, 0x02, 0xcf, 0xe9, 0xe5,
                0x0a, 0x5b, 0x9f, 0xf8, 0xb5, 0xcd, 0x72, 0x6b, 0x75, 0xae, 0x8d, 0x6a, 0xa8, 0x2c, 0xfb, 0xa4,
                0xa7, 0x61, 0xc3, 0xa9, 0x60, 0x09, 0x03, 0x39, 0x0f, 0xa0, 0x5a, 0x77, 0x93, 0xd9, 0x98, 0x95,
                0x10, 0xe3, 0xa6, 0x3d, 0x2d, 0xac, 0xc1, 0x59, 0x67, 0x5d, 0x1b, 0x96, 0xbf, 0x88, 0xe2, 0x8c,
                0x25, 0x8e, 0xab, 0x30, 0xc8, 0x97, 0xfa, 0xe1, 0xc5, 0xc0, 0x22, 0xfe, 0x86, 0x9b, 0x79, 0xdf,
                0x34, 0x56, 0xc4, 0xf2, 0xda, 0x66, 0xfd, 0xee, 0x01, 0x3c, 0x1a, 0x4b, 0x2e, 0xbe, 0x33, 0xdd,
                0x0b, 0xb8, 0xbb, 0x73, 0x37, 0x04, 0x92, 0x5e, 0x8f, 0x8b, 0x0c, 0x44, 0x4c, 0xd5, 0x1c, 0x87,
                0x05, 0x3e, 0xe6, 0x94, 0x54, 0x89, 0xcb, 0x08, 0xad, 0x28, 0x16, 0x6f, 0x43, 0xb3, 0xde, 0xed,
                0x6c, 0x24, 0x9e, 0x13, 0x82, 0x48, 0xd3, 0x41, 0x84, 0x3f, 0x11, 0xba, 0xd4, 0x47, 0x2f, 0x14,
                0x76, 0xb7, 0xbc, 0x81, 0x20, 0x45, 0x51, 0x7a, 0xdb, 0x58, 0x62, 0xd8, 0x21, 0x23, 0xc9, 0x7c,
                0xc6, 0xeb, 0x46, 0x9d, 0xd0, 0xbd, 0x06, 0xe0, 0x52, 0xb2, 0x26, 0x70, 0x29, 0x6d, 0xf1, 0x1d};

        private int[] byDecTable4 = {0x08, 0xa8, 0x5c, 0x76, 0xb5, 0xc0, 0xf6, 0x41, 0xc7, 0x75, 0x60, 0xb0, 0xba, 0x1d, 0x21, 0x78,
                0x80, 0xda, 0x0a, 0xd3, 0xdf, 0x34, 0xca, 0x27, 0x17, 0x20, 0xaa, 0x8a, 0xbe, 0xff, 0x39, 0x46,
                0xe4, 0xec, 0x9a, 0xed, 0xd1, 0x90, 0xfa, 0x1b, 0xc9, 0xfc, 0x5a, 0x51, 0x6d, 0x84, 0xac, 0xde,
                0x93, 0x3d, 0x30, 0xae, 0xa0, 0x37, 0x1a, 0xb4, 0x15, 0x77, 0x26, 0x11, 0xa9, 0x83, 0xc1, 0xd9,
                0x3a, 0xd7, 0x32, 0xcc, 0xbb, 0xe5, 0xf2, 0xdd, 0xd5, 0x00, 0x5b, 0xab, 0xbc, 0x49, 0x4f, 0x38,
                0x3c, 0xe6, 0xf8, 0x02, 0xc4, 0x0d, 0xa1, 0x58, 0xe9, 0x87, 0x7a, 0x61, 0x10, 0x89, 0xb7, 0x2e,
                0x74, 0x71, 0xea, 0x53, 0x4c, 0x36, 0xa5, 0x88, 0x0e, 0x48, 0x6b, 0x67, 0xd0, 0xfd, 0x0f, 0xcb,
                0xfb, 0x4e, 0x66, 0xb3, 0x05, 0x68, 0xe0, 0x7b, 0x16, 0x9e, 0xe7, 0x1c, 0xef, 0x3b, 0x01, 0x2d,
                0x42, 0xe3, 0xd4, 0x45, 0xd8, 0x54, 0x9c, 0xbf, 0x8d, 0xc5, 0x13, 0xb9, 0x8f, 0x6a, 0x91, 0xb8,
                0x22, 0x2f, 0xb6, 0x7c, 0xc3, 0x7f, 0x8b, 0x95, 0x7e, 0x28, 0x35, 0x9d, 0x0b, 0xf3, 0xd2, 0x62,
                0x79, 0x09, 0x1e, 0x25, 0x6f, 0x43, 0x82, 0x70, 0x6c, 0x73, 0x24, 0x92, 0x85, 0xc8, 0x69, 0x06,
                0x03, 0x55, 0xf9, 0xcd, 0x0c, 0x64, 0x4b, 0xe1, 0xb1, 0x33, 0xdb, 0xb2, 0xe2, 0xf5, 0xad, 0x8c,
                0x99, 0x86, 0x40, 0x72, 0xa2, 0x98, 0xf0, 0x1f, 0x94, 0xee, 0x59, 0xc6, 0x29, 0x65, 0x44, 0x5d,
                0xf4, 0x12, 0x50, 0xd6, 0xdc, 0xbd, 0x31, 0x56, 0xeb, 0x7d, 0xa4, 0xe8, 0x07, 0xaf, 0xce, 0x9f,
                0xf7, 0x97, 0x8e, 0x81, 0x04, 0x5f, 0xc2, 0x3f, 0x14, 0x5e, 0x4a, 0xf1, 0x2a, 0xcf, 0xa7, 0x18,
                0x52, 0xfe, 0xa3, 0x19, 0x2c, 0x3e, 0x47, 0x4d, 0x63, 0x2b, 0x96, 0x6e, 0x57, 0xa6, 0x9b, 0x23};

        public BLEClass(Context ctx) {
            mContext = ctx;
        }

        public int getConnectState() {
            return mConnectionState;
        }

        public boolean getServiceState() {
            return mServiceState;
        }

        /**
         * -1 until the first status reply of the current connection.
         */
        public int getBatteryState() {
            return mBattery;
        }

        public int getCardMode() {
            return CARD_MODE_NORMAL;
        }

        /**
         * Callers wait on this value to learn which reply arrived last.
         */
        public byte getRecveiveCmd() {
            return byRecvCmd;
        }

        public int getOpenLockResult() {
            return mOpenLockResult;
        }

        /**
         * Resets the last reply code so that a reply arriving after this point can be recognised.
         */
        public void clearReceiveCmd() {
            byRecvCmd = 0;
        }

        public long getDetectCardNo() {
            return mDetectCard;
        }

        public boolean getCommandStatus() {
            return bCommandStatus;
        }

        /**
         * Stored with every card record that a card query reply inserts.
         */
        public void setUserID(final String strUserID) {
            mStrUserID = strUserID;
        }

        // Initializes a reference to the local Bluetooth adapter.
        //
        public boolean initialize() {
// For API level 18 and above, get a reference to BluetoothAdapter through
// BluetoothManager.
            if (mBluetoothManager == null) {
                // Looked up only when missing. disconnect and Lock_ScanStop clear it, so the next
                // connect repeats the lookup.
                mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);//上下文-返回系统级别服务的句柄
                if (mBluetoothManager == null) {
                    Log.e(TAG, "Unable to initialize BluetoothManager.");
                    return false;
                }
            }

            // The adapter is fetched on every call. false tells callers that Bluetooth cannot be
            // used.
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return false;
            } else {
                return true;
            }
        }

        /**
         * Marks every list entry that exactly equals the address just seen. The same address may
         * appear more than once in the list.
         */
        private void LockScannedDevice(final BluetoothDevice device, final int rssi, final String devName) {
            int n;
            String strMac = device.getAddress();

            for (n = 0; n < strScanList.length; n++) {
                if (strMac.equals(strScanList[n])) {
                    nScanList[n] = 1;
                }
            }
        }

        /**
         * Splits the comma-separated list, trims each entry and clears every seen flag. It then
         * schedules a timer task that restarts the LE scan, first after 100 ms and then every 2000
         * ms.
         */
        public boolean Lock_ScanStart(final String addrlist) {
            boolean bResult = false;

            strScanList = addrlist.split(",");
            if (strScanList.length > 0) {
                nScanList = new int[strScanList.length];
                for (int i = 0; i < strScanList.length; i++) {
                    nScanList[i] = 0;
                    strScanList[i] = strScanList[i].trim();
                }
                // start scan
                mBLEScanTimer = new Timer();
                mBLEScanHandler = new BLEScanHandler();
                // Scanning starts only when this task first runs, after 100 ms. The callback below
                // is created before then.
                mBLEScanTimer.schedule(mBLEScanHandler, 100, 2000);
                mBLEScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        LockScannedDevice(device, rssi, device.getName());
                    }
                };

                bResult = true;
            }

            return bResult;
        }

        /**
         * True only when every listed address has been seen. With no list, the result is false.
         */
        public boolean Lock_ScanStatus() {
            boolean bResult = false;
            int nFound = 0;

            if (strScanList != null) {
                for (int i = 0; i < strScanList.length; i++) {
                    nFound += nScanList[i];
                }
                if ((nFound > 0) && (nFound == strScanList.length)) {
                    bResult = true;
                }
            }

            return bResult;
        }

        /**
         * Stops scanning and the restart timer, then clears the adapter and manager, so initialize
         * must run again before any connect.
         */
        public void Lock_ScanStop() {
            mBluetoothAdapter.stopLeScan(mBLEScanCallback);
            mBLEScanCallback = null;
            if (mBLEScanTimer != null) {
                mBLEScanTimer.cancel();
                mBLEScanTimer = null;
            }
            if (mBLEScanHandler != null) {
                mBLEScanHandler.cancel();
                mBLEScanHandler = null;
            }
            mBluetoothAdapter = null;
            mBluetoothManager = null;
        }

        /**
         * An out-of-range index gives 0 seen, or an empty address.
         */
        public int Lock_GetScanCount() {
            return (strScanList != null) ? strScanList.length : 0;
        }

        public int Lock_GetScanStatus(final int nIndex) {
            return ((strScanList != null) && (nIndex < strScanList.length)) ? nScanList[nIndex] : 0;
        }

        public String Lock_GetScanItem(final int nIndex) {
            return (strScanList == null) ? "" : (nIndex < strScanList.length) ? strScanList[nIndex] : "";
        }

        /**
         * Starts a connection but does not wait for it. true means the request was made and the
         * state is CONNECTING; the GATT callback moves it on from there. It first resets the
         * service flag, the retry count, the last reply code, the battery value and the frame
         * parser.
         */
        public boolean connect(final String address) {
            boolean bResult = true;

            // Called every time, so the adapter and manager cleared by disconnect or by stopping a
            // scan are restored.
            initialize();
            if ((mBluetoothManager == null) || (mBluetoothAdapter == null)) {
                return false;
            }
            mServiceState = false;
            nConnectRetry = 0;
            byRecvCmd = 0;
            mBattery = -1;
            strConnectAddress = address;
            if ((mBluetoothAdapter == null) || (address == null)) {
                Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
                return false;
            }

            // Previously connected device.  Try to reconnect.
            if ((mBluetoothDeviceAddress != null) && address.equals(mBluetoothDeviceAddress)
                    && (mBluetoothGatt != null)) {
                Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
                // The existing GATT handle is reused only when it is still there and the address
                // matches the last request.
                if (mBluetoothGatt.connect()) {
                    mConnectionState = STATE_CONNECTING;
                    nPacketState = 0;
                } else {
                    nPacketState = 0;
                    bResult = false;
                }
            } else {

                // A new handle is created with autoConnect false, as noted below. The address is
                // remembered only once the handle exists.
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                if (device == null) {
                    Log.w(TAG, "Device not found.  Unable to connect.");
                    nPacketState = 0;
                    bResult = false;
                } else {
                    // We want to directly connect to the device, so we are setting the autoConnect
                    // parameter to false.
                    mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
                    if (mBluetoothGatt == null) {
                        bResult = false;
                    } else {
                        Log.d(TAG, "Trying to create a new connection.");
                        mBluetoothDeviceAddress = address;
                        mConnectionState = STATE_CONNECTING;
                        nPacketState = 0;
                    }
                }
            }

            return bResult;
        }

        /**
         * Variant that starts from a BluetoothDevice instead of an address. It creates a new
         * handle every time and always reports true for a non-null device.
         */
        public boolean connect(final BluetoothDevice device) {
            boolean bResult = false;

            initialize();
            byRecvCmd = 0;
            if (device == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
            } else {
                strConnectAddress = device.getAddress();

                // We want to directly connect to the device, so we are setting the autoConnect
                // parameter to false.
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
                Log.d(TAG, "Trying to create a new connection.");
                mBluetoothDeviceAddress = device.toString();
                mConnectionState = STATE_CONNECTING;
                nPacketState = 0;
                bResult = true;
            }

            return bResult;
        }

        /**
         * Drops the link and the scan timer, then clears the adapter and manager, so the next
         * connect repeats initialize.
         */
        public void disconnect() {
            byRecvCmd = 0;
            if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return;
            }
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            close();
            if (mBLEScanTimer != null) {
                mBLEScanTimer.cancel();
                mBLEScanTimer = null;
            }
            if (mBLEScanHandler != null) {
                mBLEScanHandler.cancel();
                mBLEScanHandler = null;
            }
            mBluetoothAdapter = null;
            mBluetoothManager = null;
        }

        /**
         * Releases the GATT handle and clears the last reply code. Both the GATT callback and
         * disconnect use it.
         */
        public void close() {
            byRecvCmd = 0;
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }

        /**
         * Results come back through onCharacteristicRead into DataAvailable.
         */
        public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
            if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return;
            }
            mBluetoothGatt.readCharacteristic(characteristic);
        }

        /**
         * Changes only the local notification setting. enableNotify also writes the descriptors.
         */
        public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic,
                                                  final boolean enabled) {
            if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return;
            }
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }

        /**
         * Reads RX once the service is found. Any data it returns goes through the frame parser.
         */
        public void readCustomCharacteristic() {
            BluetoothGattCharacteristic mReadCharacteristic;
            BluetoothGattService mCustomService;

            if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return;
            }
            /*check if the service is available on the device*/
            mCustomService = mBluetoothGatt.getService(UUID.fromString(BLE_UUID_SERVICE));
            if (mCustomService == null) {
                Log.w(TAG, "Custom BLE Service not found");
                return;
            }
            /*get the read characteristic from the service*/
            mReadCharacteristic = mCustomService.getCharacteristic(UUID.fromString(BLE_UUID_RX));
            if (!mBluetoothGatt.readCharacteristic(mReadCharacteristic)) {
                Log.w(TAG, "Failed to read characteristic");
            }
        }

        /**
         * Writes TX with whatever value the characteristic already holds.
         */
        public void writeCustomCharacteristic(final int value) {
            BluetoothGattCharacteristic mWriteCharacteristic;
            BluetoothGattService mCustomService;  //没有Service就无法Characteristic  service里有多个Characteristic;

            if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return;
            }
			/*check if the service is available on the device*/
            mCustomService = mBluetoothGatt.getService(UUID.fromString(BLE_UUID_SERVICE));
            if (mCustomService == null) {
                Log.w(TAG, "Custom BLE Service not found");
                return;
            }
			/*get the write characteristic from the service*/
            mWriteCharacteristic = mCustomService.getCharacteristic(UUID.fromString(BLE_UUID_TX));
            if (null == mWriteCharacteristic) {
                Log.w(TAG, "char not found");
            } else {
                if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
                    Log.w(TAG, "Failed to write characteristic");
                }
                Log.w(TAG, "Robin writeCustomCharacteristic End");
            }
        }

        /**
         * Builds and writes one frame: FF AA 55, a header byte, a length byte, the payload, then
         * an XOR checksum. The total is 6 bytes plus the payload, so a 7-byte status command gives
         * a 13-byte frame. true only means the write was queued.
         */
        public boolean writeCharacteristic(final int packetLenth, final byte[] byPacket) {
            BluetoothGattService Service;
            BluetoothGattCharacteristic charac;
            byte[] data;
            int nIndex, n, nCheckSum, nEncIndex, nEncOffset;
            boolean bResult = false;

            data = new byte[6 + packetLenth];

            if (mBluetoothGatt == null) {
                Log.e(TAG, "lost connection");
            } else {
                Service = mBluetoothGatt.getService(UUID.fromString(BLE_UUID_SERVICE));
                if (Service == null) {
                    Log.e(TAG, "service not found!");
                } else {
                    charac = Service.getCharacteristic(UUID.fromString(BLE_UUID_TX));
                    if (charac == null) {
                        Log.e(TAG, "char not found!");
                    } else {
                        // Make packet
                        nCheckSum = 0;
                        nEncIndex = 1;
                        // Each frame gets a fresh offset from 0 to 15, so the same command encodes
                        // differently every time.
                        nEncOffset = ran.nextInt(16);
                        nIndex = 0;
                        data[nIndex++] = (byte) 0xFF;
                        data[nIndex++] = (byte) 0xAA;
                        data[nIndex++] = (byte) 0x55;
                        // Low nibble is the table number, high nibble the offset: table 1 with
                        // offset 5 gives 0x51.
                        data[nIndex++] = (byte) ((nEncIndex & 0xF) + (nEncOffset & 0xF) * 16);
                        // The length byte holds the payload length only, without the checksum.
                        data[nIndex++] = (byte) (packetLenth & 0xFF);
                        for (n = 0; n < packetLenth; n++) {
                            data[n + 5] = byPacket[n];
                            // XOR over the plain payload bytes, so 0x43 followed by 0x01 gives
                            // 0x42.
                            nCheckSum = nCheckSum ^ byPacket[n];
                        }
                        data[5 + packetLenth] = (byte) nCheckSum;

                        // Encrypt packet
                        for (n = 5; n < 6 + packetLenth; n++) {
                            // Only the payload and checksum are encoded. The three lead bytes, the
                            // header and the length stay plain so the receiver can find and size
                            // the frame.
                            data[n] = (byte) EncryptByte(data[n] & 0xFF, nEncIndex, nEncOffset);
                        }

                        charac.setValue(data);
                        bResult = mBluetoothGatt.writeCharacteristic(charac);
                        Log.w(TAG, "Robin writeCustomCharacteristic End");
                    }
                }
            }

            return bResult;
        }

        /**
         * Subscribes to TX notifications and writes the enable-notification value to each of its
         * descriptors. It runs once per connection from onServicesDiscovered.
         */
        public void enableNotify() {
            final BluetoothGattService gattS = mBluetoothGatt.getService(UUID.fromString(BLE_UUID_SERVICE));
            if (gattS != null) {
                final BluetoothGattCharacteristic character = gattS.getCharacteristic(UUID.fromString(BLE_UUID_TX));
                if (character != null) {
                    Log.i("mm", "" + character.getUuid());
                    mBluetoothGatt.setCharacteristicNotification(character, true);
                    final List<BluetoothGattDescriptor> descriptors = character.getDescriptors();
                    for (BluetoothGattDescriptor dp : descriptors) {
                        dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mBluetoothGatt.writeDescriptor(dp);
                    }
                }
            }

        }


        /**
         * Parses notification bytes with a state machine that keeps its place between calls. It
         * stores command-specific results in fields and finally records the reply code in
         * byRecvCmd.
         */
        private void DataAvailable(BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();//接收到的数据
            int n, nVal;
            byte bySum, mySum;

            if ((data != null) && (data.length > 0)) {
                for (n = 0; n < data.length; n++) {
                    switch (nPacketState) {
                        case 0:
                            // State 0 looks for 0xAA. A leading 0xFF, like the one
                            // writeCharacteristic sends, and any noise before it are skipped.
                            if ((data[n] & 0xff) == 0xAA) {
                                nPacketState = 1;
                            }
                            break;
                        case 1:
                            if ((data[n] & 0xff) == 0x55) {
                                nPacketState = 2;
                            }
                            break;
                        case 2:
                            // Low nibble selects the decoding table, with 0 meaning the payload is
                            // plain. High nibble is the offset to remove.
                            nPacketEnc = data[n] & 0xf;
                            nPacketOff = (data[n] >>> 4) & 0xf;
                            nPacketState = 3;
                            break;
                        case 3:
                            nPacketLength = data[n] & 0xff;
                            // Lengths above the 64-byte buffer drop the frame and go back to
                            // hunting for 0xAA.
                            if (nPacketLength > byBlePacket.length) {
                                nPacketState = 0;
                            } else {
                                nPacketState = 4;
                                nPacketIndex = 0;
                            }
                            break;
                        case 4:
                            if (nPacketEnc == 0) {
                                byBlePacket[nPacketIndex++] = data[n];
                            } else {
                                byBlePacket[nPacketIndex++] = (byte) (DecryptByte(data[n] & 0xff) & 0xff);
                            }
                            // A declared length of 0 still takes one payload byte before moving
                            // on.
                            if (nPacketIndex >= nPacketLength) {
                                nPacketState = 5;
                            }
                            break;
                        case 5:
                            // The checksum byte completes the frame. Parsing then goes back to
                            // state 0, ready for the next one.
                            nPacketState = 0;
                            if (nPacketEnc == 0) {
                                bySum = data[n];
                            } else {
                                bySum = (byte) (DecryptByte(data[n] & 0xff) & 0xff);
                            }
                            mySum = 0;
                            for (int i = 0; i < nPacketLength; i++) {
                                mySum = (byte) (byBlePacket[i] ^ mySum);
                            }
                            // byBlePacket[0] is the reply code and is compared directly with the
                            // command bytes.
                            switch (byBlePacket[0]) {
                                case CMD_LOCK:// open lock
                                    mOpenLockResult = byBlePacket[1];
                                    break;
                                case CMD_STATUS:// status check
                                    // Raw reading from bytes 1 and 2, low byte first, mapped
                                    // piecewise to a percentage. 900 falls in the 890 band and
                                    // gives (900-890)*10/30 + 90 = 93; 920 and above gives 100,
                                    // below 630 gives 0.
                                    nVal = (byBlePacket[1] & 0xFF) | ((byBlePacket[2] & 0xFF) << 8);
                                    if (nVal >= 920) {
                                        mBattery = 100;
                                    } else if (nVal >= 890) {
                                        mBattery = ((nVal - 890) * 10 / 30) + 90;
                                    } else if (nVal >= 860) {
                                        mBattery = ((nVal - 860) * 10 / 30) + 80;
                                    } else if (nVal >= 795) {
                                        mBattery = ((nVal - 795) * 20 / 65) + 60;
                                    } else if (nVal >= 765) {
                                        mBattery = ((nVal - 765) * 20 / 30) + 40;
                                    } else if (nVal >= 730) {
                                        mBattery = ((nVal - 730) * 20 / 35) + 20;
                                    } else if (nVal >= 680) {
                                        mBattery = ((nVal - 680) * 10 / 50) + 10;
                                    } else if (nVal >= 630) {
                                        mBattery = ((nVal - 630) * 10 / 50);
                                    } else {
                                        mBattery = 0;
                                    }

                                    // Lock state, card mode, stored record count (two bytes, low
                                    // first) and firmware byte from the same reply.
                                    mLockState = byBlePacket[3] & 0xFF;
                                    mCardMode = byBlePacket[4] & 0xFF;
                                    mCardRecords = (byBlePacket[5] & 0xFF) | ((byBlePacket[6] & 0xFF) << 8);
                                    mFirmwareVersion = byBlePacket[7] & 0xFF;
                                    break;
                                case CMD_CARD_QUERY:// card query
                                    // Card number from bytes 7 to 9, highest first: bytes 01 11 70
                                    // give 65536 + 4352 + 112 = 70000. A value of 0 means there
                                    // are no more records.
                                    mCardNo = (byBlePacket[9] & 0xFF) +
                                            ((byBlePacket[8] & 0xFF) * 256) +
                                            ((byBlePacket[7] & 0xFF) * 65536);
                                    if (mCardNo != 0) {
                                        String strDate, strTime;
                                        // Date and time bytes are printed as two hex digits each,
                                        // so a BCD byte 0x12 shows as 12.
                                        strDate = "20" + String.format("%02X", byBlePacket[1]) + "-" +
                                                String.format("%02X", byBlePacket[2]) + "-" +
                                                String.format("%02X", byBlePacket[3]);
                                        strTime = String.format("%02X", byBlePacket[4]) + ":" +
                                                String.format("%02X", byBlePacket[5]) + ":" +
                                                String.format("%02X", byBlePacket[6]);
                                        // Saved under the address of the last connect request and
                                        // the current user, with the number padded by %10d like
                                        // addcard.
                                        cardHistoryDAO.insert(strConnectAddress, mStrUserID, String.format("%10d", mCardNo), strDate, strTime);
                                    }
                                    break;
                                case CMD_CARD_ADD:// add card
                                    // The sub-code in byte 1 is read as a signed byte, so 0xFE
                                    // matches -2. Code 2 carries the card number in bytes 2 to 4,
                                    // lowest first.
                                    switch (byBlePacket[1]) {
                                        case 2:
                                            mDetectCard = (byBlePacket[2] & 0xFF) +
                                                    ((byBlePacket[3] & 0xFF) * 256) +
                                                    ((byBlePacket[4] & 0xFF) * 65536);
                                            break;
                                        case 1:
                                            mDetectCard = -1;
                                            break;
                                        case -2:
                                            mDetectCard = 0;
                                            break;
                                    }
                                    break;
                                case CMD_CARD_DEL:// del card
                                    // Status byte 1 means success; any other value means failure.
                                    if (byBlePacket[1] == 1) {
                                        bCommandStatus = true;
                                    } else {
                                        bCommandStatus = false;
                                    }
                                    break;
                                case CMD_CARD_MODULE:// set card module
                                    if (byBlePacket[1] == 1) {
                                        bCommandStatus = true;
                                    } else {
                                        bCommandStatus = false;
                                    }
                                    break;
                                case CMD_SET_BUZZER:// set buzzer
                                    if (byBlePacket[1] == 1) {
                                        bCommandStatus = true;
                                    } else {
                                        bCommandStatus = false;
                                    }
                                    break;
                                case CMD_SET_PASSWORD:// set password
                                    if (byBlePacket[1] == 1) {
                                        bCommandStatus = true;
                                    } else {
                                        bCommandStatus = false;
                                    }
                                    break;
                            }
                            // The reply code is written after the command's fields, and callers
                            // use it as their completion signal.
                            byRecvCmd = byBlePacket[0];
                            break;
                    }
                }
            }
        }

        /**
         * Adds the offset modulo 256 before the table lookup: byte 250 with offset 10 looks up
         * index 4. The result goes through a signed byte cast, and the caller's byte cast keeps
         * the same bits. A table number outside 1 to 4 gives 0.
         */
        private int EncryptByte(int nData, int nEncIndex, int nEncOff)//编码
        {
            int nRet = 0;

            switch (nEncIndex) {
                case 1:
                    nRet = (byte) byEncTable1[(nData + nEncOff) % 256];
                    break;
                case 2:
                    nRet = (byte) byEncTable1[(nData + nEncOff) % 256];
                    break;
                case 3:
                    nRet = (byte) byEncTable3[(nData + nEncOff) % 256];
                    break;
                case 4:
                    nRet = (byte) byEncTable4[(nData + nEncOff) % 256];
                    break;
            }

            return nRet;
        }

        /**
         * Looks up the received byte in the table picked by nPacketEnc, then subtracts nPacketOff
         * modulo 256. A table value of 3 with offset 5 gives 3 + 256 - 5 = 254, stored as byte -2.
         * A table number outside 1 to 4 gives 0.
         */
        private int DecryptByte(int nData) //解码
        {
            int nRet = 0;

            switch (nPacketEnc) {
                case 1:
                    nRet = byDecTable1[nData];
                    if (nRet < nPacketOff) {
                        nRet = (byte) (nRet + 256 - nPacketOff);
                    } else {
                        nRet = (byte) (nRet - nPacketOff);
                    }
                    break;
                case 2:
                    nRet = byDecTable1[nData];
                    if (nRet < nPacketOff) {
                        nRet = (byte) (nRet + 256 - nPacketOff);
                    } else {
                        nRet = (byte) (nRet - nPacketOff);
                    }
                    break;
                case 3:
                    nRet = byDecTable3[nData];
                    if (nRet < nPacketOff) {
                        nRet = (byte) (nRet + 256 - nPacketOff);
                    } else {
                        nRet = (byte) (nRet - nPacketOff);
                    }
                    break;
                case 4:
                    nRet = byDecTable4[nData];
                    if (nRet < nPacketOff) {
                        nRet = (byte) (nRet + 256 - nPacketOff);
                    } else {
                        nRet = (byte) (nRet - nPacketOff);
                    }
                    break;
            }

            return nRet;
        }

        /**
         * Packs a two-digit number into one BCD byte: 47 gives 4*16 + 7 = 0x47.
         */
        private int ConvertToBCD(int nVal) {
            int nRet;

            nRet = (nVal / 10) * 16 + nVal % 10;

            return nRet;
        }

        /**
         * Packs digit characters two to a byte, high nibble first, so 123456 gives 0x12 0x34 0x56.
         * An odd count starts with a half byte: 123 gives 0x01 0x23.
         */
        private byte[] toBcd(String s) {
            int size = s.length();
            byte[] bytes = new byte[(size + 1) / 2];
            boolean advance = (size % 2) != 0;
            int index = 0;
            for (char c : s.toCharArray()) {
                byte ind = (byte) (c - '0');
                // Maps A to F onto 10 to 15, because A minus the character 0 is 17 and 17 - 7 =
                // 10. Callers make the string upper case first.
                if (ind > 9) ind -= 7;
                if (advance) {
                    bytes[index++] |= ind;
                } else bytes[index] |= (byte) (ind << 4);
                advance = !advance;
            }
            return bytes;
        }

        /**
         * Reconnects only when the state reads DISCONNECTED. A link still CONNECTING passes, and
         * the command is then sent to whatever handle exists.
         */
        public boolean CheckConnection() {
            boolean bResult = true;

            if ((getConnectState() == STATE_DISCONNECTED) && !connect(strConnectAddress)) {
                disconnect();
                bResult = false;
            }

            return bResult;
        }

        /**
         * Asks for status and sends the phone's clock as six BCD bytes: year mod 100, month, day,
         * hour, minute and second. The reply fills battery, lock state, card mode, record count
         * and firmware.
         */
        public boolean Lock_GetStatus() {
            boolean bResult = false;
            byte[] byData;

            if (CheckConnection()) {
                byData = new byte[7];

                byData[0] = CMD_STATUS;
                byData[1] = (byte) ConvertToBCD(Calendar.getInstance().get(Calendar.YEAR) % 100);
                // Calendar months count from 0, hence the +1.
                byData[2] = (byte) ConvertToBCD(Calendar.getInstance().get(Calendar.MONTH) + 1);
                byData[3] = (byte) ConvertToBCD(Calendar.getInstance().get(Calendar.DATE));
                byData[4] = (byte) ConvertToBCD(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                byData[5] = (byte) ConvertToBCD(Calendar.getInstance().get(Calendar.MINUTE));
                byData[6] = (byte) ConvertToBCD(Calendar.getInstance().get(Calendar.SECOND));

                bResult = Lock_SendData(7, byData, CMD_STATUS, 3);
            }

            return bResult;
        }

        /**
         * Sends open or close, with nLock as byte 1 followed by seven fixed bytes. mOpenLockResult
         * is cleared first so the result refers to this command.
         */
        public boolean Lock_OpenClose(final int nLock) {
            boolean bResult = false;
            byte[] byData;

            if (CheckConnection()) {
                byData = new byte[9];

                byData[0] = CMD_LOCK;
                byData[1] = (byte) nLock;
                byData[2] = 3;
                byData[3] = 0x33;
                byData[4] = 0x33;
                byData[5] = 0x33;
                byData[6] = 0x44;
                byData[7] = 0x44;
                byData[8] = 0x44;

                mOpenLockResult = 0;
                bResult = Lock_SendData(9, byData, CMD_LOCK, 3);
            }

            return bResult;
        }

        /**
         * Sent only while the state reads CONNECTED, and only after CheckConnection has passed.
         */
        public boolean Lock_Quit() {
            boolean bResult = false;
            byte[] byData;

            if (CheckConnection()) {
                if (mConnectionState == STATE_CONNECTED) {
                    byData = new byte[1];

                    byData[0] = CMD_QUIT;
                    bResult = Lock_SendData(1, byData, CMD_QUIT, 3);
                }
            }

            return bResult;
        }

        /**
         * One flag byte, 1 to enable and 0 to disable. The reply's status byte lands in
         * bCommandStatus.
         */
        public boolean Lock_CardModule(final boolean bEnable) {
            boolean bResult = false;
            byte[] byData;

            if (CheckConnection()) {
                byData = new byte[2];

                byData[0] = CMD_CARD_MODULE;
                if (bEnable) {
                    byData[1] = 1;
                } else {
                    byData[1] = 0;
                }

                bResult = Lock_SendData(2, byData, CMD_CARD_MODULE, 3);
            }

            return bResult;
        }

        /**
         * One flag byte, 1 to enable and 0 to disable. The reply's status byte lands in
         * bCommandStatus.
         */
        public boolean Lock_SetBuzzer(final boolean bEnable) {
            boolean bResult = false;
            byte[] byData;

            if (CheckConnection()) {
                byData = new byte[2];

                byData[0] = CMD_SET_BUZZER;
                if (bEnable) {
                    byData[1] = 1;
                } else {
                    byData[1] = 0;
                }

                bResult = Lock_SendData(2, byData, CMD_SET_BUZZER, 3);
            }

            return bResult;
        }

        /**
         * Payload: code, 3 password bytes, then 6 phone bytes, all from toBcd. It needs a 6-digit
         * password and a 12-digit phone, which the module checks before calling.
         */
        public boolean Lock_SetPassword(final String strPhone, final String strPassword) {
            boolean bResult = false;
            byte[] byData;

            if (CheckConnection()) {
                byData = new byte[10];

                byData[0] = CMD_SET_PASSWORD;
                byte[] byPass = toBcd(strPassword.toUpperCase());
                byte[] byPhone = toBcd(strPhone.toUpperCase());
                byData[1] = byPass[0];
                byData[2] = byPass[1];
                byData[3] = byPass[2];
                byData[4] = byPhone[0];
                byData[5] = byPhone[1];
                byData[6] = byPhone[2];
                byData[7] = byPhone[3];
                byData[8] = byPhone[4];
                byData[9] = byPhone[5];

                bResult = Lock_SendData(10, byData, CMD_SET_PASSWORD, 3);
            }

            return bResult;
        }

        /**
         * Payload: code, mode byte 2, byte 3, then 3 password bytes and 6 phone bytes. The result
         * comes back in mOpenLockResult.
         */
        public boolean Lock_Open(final String strPhone, final String strPassword) {
            boolean bResult = false;
            byte[] byData;

            if (CheckConnection()) {
                byData = new byte[12];

                byData[0] = CMD_LOCK;
                byData[1] = 0x02;
                byData[2] = 3;
                byte[] byPass = toBcd(strPassword.toUpperCase());
                byte[] byPhone = toBcd(strPhone.toUpperCase());
                byData[3] = byPass[0];
                byData[4] = byPass[1];
                byData[5] = byPass[2];
                byData[6] = byPhone[0];
                byData[7] = byPhone[1];
                byData[8] = byPhone[2];
                byData[9] = byPhone[3];
                byData[10] = byPhone[4];
                byData[11] = byPhone[5];

                bResult = Lock_SendData(12, byData, CMD_LOCK, 3);
            }

            return bResult;
        }

        /**
         * In present mode (negative number) byte 1 is 1 and byte 2 carries the timeout in seconds.
         * Otherwise byte 1 is 0 and bytes 3 to 5 hold the card number, lowest first.
         */
        public boolean Lock_AddCard(final long nCardNo, final int nTimeOut) {
            boolean bResult = false;
            byte[] byData;

            if (CheckConnection()) {
                mDetectCard = -1;
                byData = new byte[6];

                byData[0] = CMD_CARD_ADD;
                if (nCardNo < 0) {
                    byData[1] = 1;
                    byData[2] = (byte) nTimeOut;
                    byData[3] = 0;
                    byData[4] = 0;
                    byData[5] = 0;
                } else {
                    byData[1] = 0;
                    byData[2] = 0;
                    // Splits the card number into three bytes, lowest first: 70000 gives 0x70,
                    // then 273 % 256 = 0x11, then 1.
                    byData[3] = (byte) (nCardNo % 256 & 0xFF);
                    long nHigh = nCardNo / 256;
                    byData[4] = (byte) (nHigh % 256 & 0xFF);
                    byData[5] = (byte) (nHigh / 256 % 256 & 0xFF);
                }

                bResult = Lock_SendData(6, byData, CMD_CARD_ADD, 3);
            }

            return bResult;
        }

        public boolean Lock_DelCard(final int nCard) {
            boolean bResult = false;
            byte[] byData;

            if (CheckConnection()) {
                bCommandStatus = false;
                byData = new byte[5];

                byData[0] = CMD_CARD_DEL;
                // Byte 1 is 0 for a negative card number and 1 otherwise. The number follows in
                // three bytes, lowest first.
                if (nCard < 0) {
                    byData[1] = 0;
                } else {
                    byData[1] = 1;
                }
                byData[2] = (byte) (nCard % 256 & 0xFF);
                int nHigh = nCard / 256;
                byData[3] = (byte) (nHigh % 256 & 0xFF);
                byData[4] = (byte) (nHigh / 256 % 256 & 0xFF);

                bResult = Lock_SendData(5, byData, CMD_CARD_DEL, 3);
            }

            return bResult;
        }

        /**
         * Byte 1 carries nActive, 1 or 0, and the card number follows in three bytes, lowest
         * first.
         */
        public boolean Lock_ActiveCard(final int nCard, final int nActive) {
            boolean bResult = false;
            byte[] byData;

            if (CheckConnection()) {
                byData = new byte[5];

                byData[0] = CMD_CARD_ACTIVE;
                byData[1] = (byte) nActive;
                byData[2] = (byte) (nCard % 256 & 0xFF);
                int nHigh = nCard / 256;
                byData[3] = (byte) (nHigh % 256 & 0xFF);
                byData[4] = (byte) (nHigh / 256 % 256 & 0xFF);

                bResult = Lock_SendData(5, byData, CMD_CARD_ACTIVE, 3);
            }

            return bResult;
        }

        /**
         * Sends one card query with nItem as byte 1. The reply handler saves any record it
         * returns.
         */
        public boolean Lock_QueryCard(final int nItem) {
            boolean bResult = false;
            byte[] byData;

            if (CheckConnection()) {
                byData = new byte[2];

                byData[0] = CMD_CARD_QUERY;
                byData[1] = (byte) nItem;

                bResult = Lock_SendData(2, byData, CMD_CARD_QUERY, 3);
            }

            return bResult;
        }

        /**
         * Reads up to five of the records counted by the last status reply, one query per record.
         * Each query first sends byte 1 = 1 and, after a failed send, up to two more tries with
         * byte 1 = 0. A reply with card number 0 ends the whole read early.
         */
        public void Lock_ReadCardRecord() {
            int n, nRetry, nRead, nQuery;
            byte[] byData;

            nRead = mCardRecords;
            if (mCardRecords != 0) {
                byData = new byte[2];
                nQuery = 1;
                // At most five records are read per call.
                if (nRead > 5) {
                    nRead = 5;
                }
                for (n = 0; n < nRead; n++) {
                    nRetry = 0;
                    nQuery = 1;
                    while (nRetry < 3) {
                        byData[0] = CMD_CARD_QUERY;
                        byData[1] = (byte) nQuery;
                        if (!Lock_SendData(2, byData, CMD_CARD_QUERY, 3)) {
                            nRetry++;
                            nQuery = 0;
                        } else {
                            // Setting n to nRead stops the outer loop as well as this one.
                            if (mCardNo == 0) {
                                n = nRead;
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Sends a frame and waits in 50 ms steps for a reply with byWaitCmd, resending after each
         * wait period without one. It gives up after nMaxRetry sends, so on Lollipop and later
         * three sends go out at 0, 500 and 1000 ms and false comes back near 1500 ms.
         */
        private boolean Lock_SendData(final int nLength, final byte[] byData, final byte byWaitCmd, final int nMaxRetry) {
            int nRetry, nT, nWaitMax;
            boolean bResult = false;

            nRetry = 0;
            nT = 0;
            nWaitMax = 20;
            // Each wait period is 20 polls (1000 ms) before Lollipop and 10 polls (500 ms) from
            // Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nWaitMax = 10;
            }

            // Cleared before sending, so an older reply with the same code cannot end the wait
            // early.
            byRecvCmd = 0;
            writeCharacteristic(nLength, byData);
            while (getRecveiveCmd() != byWaitCmd) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                nT++;
                // The retry count is checked before the resend, so nMaxRetry counts total sends,
                // not extra ones.
                if (nT >= nWaitMax) {
                    nT = 0;
                    nRetry++;
                    if (nRetry >= nMaxRetry) {
                        return bResult;
                    }
                    writeCharacteristic(nLength, byData);
                }
            }
            bResult = true;

            return bResult;
        }

        /**
         * Timer task scheduled by Lock_ScanStart. Each time it runs, it stops and restarts the LE
         * scan with the same callback, so found devices keep being reported for as long as the
         * timer lives.
         */
        private class BLEScanHandler extends TimerTask {
            @Override
            public void run() {
                mBluetoothAdapter.stopLeScan(mBLEScanCallback);
                mBluetoothAdapter.startLeScan(mBLEScanCallback);
            }
        }
    }

}
