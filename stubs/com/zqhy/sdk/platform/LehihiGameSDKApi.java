// Stand-in for the Lehihi game SDK (the platform's sign-in and billing service, not served and not rebuilt).
// One instance keeps whether it is initialised, the re-login callback and the current session;
// it takes no money: pay fails as unpaid unless a test calls setPaid(true).
// Each answer is logged under the tag "LehihiGameSDK" with the values it got.
package com.zqhy.sdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zqhy.sdk.callback.ExitCallBack;
import com.zqhy.sdk.callback.InitCallBack;
import com.zqhy.sdk.callback.LocalExitCallBack;
import com.zqhy.sdk.callback.LoginCallBack;
import com.zqhy.sdk.callback.PayCallBack;
import com.zqhy.sdk.callback.ReLoginCallBack;
import com.zqhy.sdk.model.PayParams;

import java.util.UUID;

public class LehihiGameSDKApi {

    private static final String TAG = "LehihiGameSDK";

    private static LehihiGameSDKApi instance;

    private boolean initialised;
    private boolean paid;
    private int lastUid;
    private String sessionToken;
    private ReLoginCallBack reLoginCallBack;

    public static LehihiGameSDKApi getInstance() {
        if (instance == null) {
            instance = new LehihiGameSDKApi();
        }
        return instance;
    }

    public void init(Activity activity, int gameId, String appKey, InitCallBack callBack) {
        if (!hasNetwork(activity)) {
            Log.i(TAG, "init(gameId=" + gameId + ") -> onNoNetWork");
            callBack.onNoNetWork();
            return;
        }
        initialised = true;
        Log.i(TAG, "init(gameId=" + gameId + ") -> onInitSuccess");
        callBack.onInitSuccess();
    }

    public boolean checkInit() {
        return initialised;
    }

    public void registerReLoginCallBack(ReLoginCallBack callBack) {
        reLoginCallBack = callBack;
        Log.i(TAG, "re-login callback registered");
    }

    public void login(Activity activity, LoginCallBack callBack) {
        if (!hasNetwork(activity)) {
            Log.i(TAG, "login -> onNoNetWork");
            callBack.onNoNetWork();
            return;
        }
        String uid = String.valueOf(++lastUid);
        String username = "player" + uid;
        sessionToken = UUID.randomUUID().toString();
        Log.i(TAG, "login -> onLoginSuccess(uid=" + uid + ", username=" + username + ", token=" + sessionToken + ")");
        callBack.onLoginSuccess(uid, username, sessionToken);
    }

    /** Test only: whether the next payments are taken as paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void pay(Activity activity, PayParams params, PayCallBack callBack) {
        String got = "pay(username=" + params.username + ", token=" + params.token + ", amount=" + params.amount
                + ", product_name=" + params.product_name + ", extendsinfo=" + params.extendsinfo + ")";
        if (!hasNetwork(activity)) {
            Log.i(TAG, got + " -> onNoNetWork");
            callBack.onNoNetWork();
        } else if (sessionToken == null || !sessionToken.equals(params.token)) {
            Log.i(TAG, got + " -> onPayFailure(token is not the current session's)");
            callBack.onPayFailure("token is not the current session's");
        } else if (!paid) {
            Log.i(TAG, got + " -> onPayFailure(unpaid)");
            callBack.onPayFailure("unpaid: " + params.product_name);
        } else {
            Log.i(TAG, got + " -> onPaySuccess");
            callBack.onPaySuccess(params.extendsinfo);
        }
    }

    public void exit(Activity activity, int gameId, final ExitCallBack exitCallBack, LocalExitCallBack localExitCallBack) {
        if (!initialised) {
            Log.i(TAG, "exit(gameId=" + gameId + ") -> onLocalExit");
            localExitCallBack.onLocalExit();
            return;
        }
        Log.i(TAG, "exit(gameId=" + gameId + ") -> exit dialog");
        new AlertDialog.Builder(activity)
                .setMessage("退出游戏？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "exit dialog -> onExit");
                        exitCallBack.onExit();
                    }
                })
                .setNegativeButton("继续游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "exit dialog -> onContinueGame");
                        exitCallBack.onContinueGame();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.i(TAG, "exit dialog -> onCancel");
                        exitCallBack.onCancel();
                    }
                })
                .show();
    }

    /** The player's account switch in the float window: ends the session and asks the game to log in again. */
    public void switchAccount() {
        sessionToken = null;
        Log.i(TAG, "switchAccount -> onReLogin");
        if (reLoginCallBack != null) {
            reLoginCallBack.onReLogin();
        }
    }

    private static boolean hasNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
