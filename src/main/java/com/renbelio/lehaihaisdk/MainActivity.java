/*
 * Connects a Unity game to a game SDK on Android. It initializes the SDK, logs the player in,
 * starts payments and exits the app, and reports each outcome to Unity through UnitySendMessage
 * calls on the object named XiaoQiPay. Login state lives in fields shared by the purchase flow and
 * the account-switch callback. A purchase therefore reuses the last successful login and only
 * calls the SDK login when islogin is false. Lifecycle overrides show, hide and destroy the SDK's
 * floating window as the activity resumes, stops and is destroyed.
 */
package com.renbelio.lehaihaisdk;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zqhy.sdk.callback.ExitCallBack;
import com.zqhy.sdk.callback.InitCallBack;
import com.zqhy.sdk.callback.LocalExitCallBack;
import com.zqhy.sdk.callback.LoginCallBack;
import com.zqhy.sdk.callback.PayCallBack;
import com.zqhy.sdk.callback.ReLoginCallBack;
import com.zqhy.sdk.model.PayParams;
import com.zqhy.sdk.platform.LehihiGameSDKApi;
import com.zqhy.sdk.ui.FloatWindowManager;

public class MainActivity extends UnityPlayerActivity {

    String Tag = "kbly";

    /**
     * Credentials written by either login success callback; toRealPay is given username and token
     * from here when islogin is already true, while uid is stored but not read in this class.
     */
    String uid;
    String username;
    String token;
    /**
     * Becomes true only after a login succeeds and is reset to false on an account switch; it
     * starts false, so a purchase before any login goes through the SDK login first.
     */
    boolean islogin;

    /**
     * Reports init to Unity's initCB as "1" on success or "0" on failure; the no-network case only
     * logs and shows a toast, sending nothing to initCB.
     */
    public void initSDK() {
        LehihiGameSDKApi.getInstance().init(this, 0, "YOUR_APP_KEY", new InitCallBack() {
            @Override
            public void onInitSuccess() {
                showLog("init:初始化成功--------");
                Log.e(Tag, "init:初始化成功");
                UnityPlayer.UnitySendMessage("XiaoQiPay", "initCB", "1");
                // Registered inside the success callback, so account-switch events are only
                // handled after an init has succeeded.
                LehihiGameSDKApi.getInstance().registerReLoginCallBack(reLoginCallBack);

            }

            @Override
            public void onInitFailure(String s) {
                showLog("init:初始化失败--------" + s);
                Log.e(Tag, "init:初始化失败");
                UnityPlayer.UnitySendMessage("XiaoQiPay", "initCB", "0");
            }

            @Override
            public void onNoNetWork() {
                showLog("init:无网络--------");
                Log.e(Tag, "init:无网络");
                Toast.makeText(MainActivity.this, "无网络", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * On an account switch, islogin is cleared before logging in again, so a purchase started
     * meanwhile runs its own login. Only success stores the new credentials; failure, cancel and
     * no network just log and toast, leaving islogin false.
     */
    ReLoginCallBack reLoginCallBack = new ReLoginCallBack() {
        @Override
        public void onReLogin() {
            //切换账号之后，回调
            islogin = false;
            LehihiGameSDKApi.getInstance().login(MainActivity.this, new LoginCallBack() {
                @Override
                public void onLoginSuccess(String uid, String username, String token) {
                    Log.e(Tag, "onLoginSuccess:" + "uid=" + uid + "|username=" + username);

                    Toast.makeText(MainActivity.this, "登陆成功", Toast.LENGTH_SHORT).show();
                    showLog("login:登陆成功--------");
                    MainActivity.this.uid = uid;
                    MainActivity.this.username = username;
                    MainActivity.this.token = token;
                    MainActivity.this.islogin = true;
                }

                @Override
                public void onLoginFailure(String s) {
                    showLog("login:登陆失败--------" + s);
                    Log.e(Tag, "login:登陆失败:" + s);
                    Toast.makeText(MainActivity.this, "登陆失败，请登陆后再尝试!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onLoginCancel() {
                    showLog("login:登陆取消--------");
                    Log.e(Tag, "login:登陆取消");
                    Toast.makeText(MainActivity.this, "登陆取消，请登陆后再尝试!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNoNetWork() {
                    showLog("login:无网络--------");
                    Log.e(Tag, "login:无网络");
                    Toast.makeText(MainActivity.this, "无网络", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Purchase entry point taking an item id, a display name and a price as a decimal string. It
     * calls initSDK if the SDK reports it is not initialized. It then pays straight away with the
     * stored credentials, or logs in first and pays after a successful login.
     */
    private void buyproduct(final String itemID, final String itemName, final String game_price) {
        if (!LehihiGameSDKApi.getInstance().checkInit()) {
            initSDK();
        }

        if (islogin) {
            toRealPay(username, token, itemID, itemName, game_price);
        } else {
            LehihiGameSDKApi.getInstance().login(MainActivity.this, new LoginCallBack() {
                @Override
                public void onLoginSuccess(String uid, final String username, final String token) {
                    Log.e(Tag, "onLoginSuccess:" + "uid=" + uid + "|username=" + username);
                    showLog("login:登陆成功--------");
                    MainActivity.this.uid = uid;
                    MainActivity.this.username = username;
                    MainActivity.this.token = token;
                    MainActivity.this.islogin = true;
                    Toast.makeText(MainActivity.this, "登陆成功", Toast.LENGTH_SHORT).show();
                    // The payment is posted 500 ms later on the Looper of the thread running this
                    // callback instead of being started inside it; the final parameters let the
                    // Runnable use this login's username and token.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                toRealPay(username, token, itemID, itemName, game_price);
                        }
                    }, 500);
                }

                // Failure, cancel and no network start no payment and send nothing to Unity's pay
                // callbacks, so the purchase request simply ends.
                @Override
                public void onLoginFailure(String s) {
                    showLog("login:登陆失败--------" + s);
                    Log.e(Tag, "login:登陆失败:" + s);
                    Toast.makeText(MainActivity.this, "登陆失败，请登陆后再尝试!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onLoginCancel() {
                    showLog("login:登陆取消--------");
                    Log.e(Tag, "login:登陆取消");
                    Toast.makeText(MainActivity.this, "登陆取消，请登陆后再尝试!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNoNetWork() {
                    showLog("login:无网络--------");
                    Log.e(Tag, "login:无网络");
                    Toast.makeText(MainActivity.this, "无网络", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Outcomes map to Unity methods: success sends itemID to OnBuy, failure sends the SDK's
     * message to payOtherFail, and both cancel and no network send itemID to payFail.
     */
    private void toRealPay(final String username, final String token, final String itemID, final String itemName, final String game_price) {
        final PayParams payParams = new PayParams();
        payParams.username = username;
        payParams.token = token;

        // Float.parseFloat turns "6.00" into 6.0f; a non-numeric price throws
        // NumberFormatException and a null price throws NullPointerException, both before pay is
        // called.
        payParams.amount = Float.parseFloat(game_price);
        // Server and role fields are fixed constants here rather than values passed in by the
        // game.
        payParams.serverid = "1";
        payParams.servername = "一服";
        payParams.role_id = "0";
        payParams.role_name = "player";

        payParams.product_name = itemName;
        // Joins current epoch milliseconds and the item id with no separator, for example 123 and
        // "gem10" give "123gem10".
        payParams.extendsinfo = System.currentTimeMillis()+""+itemID;
        Log.e(Tag, "username:" + username + "|amount:" + game_price + "|product_name:" + itemName+"|itemID:" +itemID);
        LehihiGameSDKApi.getInstance().pay(MainActivity.this, payParams, new PayCallBack() {
            @Override
            public void onPaySuccess(String s) {
                System.out.println("回调支付成功：" + s);
                showLog("支付成功，商品名为--" + payParams.product_name);
                UnityPlayer.UnitySendMessage("XiaoQiPay", "OnBuy", itemID);
                Toast.makeText(MainActivity.this, "支付成功，商品名为--" + payParams.product_name, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPayFailure(String s) {
                System.out.println("回调支付失败obj:" + s);
                showLog("支付失败，商品名为--" + payParams.product_name);
                UnityPlayer.UnitySendMessage("XiaoQiPay", "payOtherFail", s);
                Toast.makeText(MainActivity.this, "支付失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPayCancel() {
                System.out.println("回调支付失败");
                showLog("支付取消，商品名为--" + payParams.product_name);
                UnityPlayer.UnitySendMessage("XiaoQiPay", "payFail", itemID);
                Toast.makeText(MainActivity.this, "支付取消", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNoNetWork() {
                System.out.println("回调支付失败,无网络");
                showLog("支付失败，商品名为--" + payParams.product_name);
                UnityPlayer.UnitySendMessage("XiaoQiPay", "payFail", itemID);
                Toast.makeText(MainActivity.this, "支付失败,无网络", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Prefixes every message and forwards it to the Unity object's showLog method, so SDK steps
     * also show up on the Unity side.
     */
    public void showLog(String message) {
        UnityPlayer.UnitySendMessage("XiaoQiPay", "showLog", "OWRewardedAd--" + message);
    }

    /**
     * Lets the SDK handle the exit request. Both onExit and onLocalExit finish the activity and
     * then kill the process, while continue and cancel only log and keep the game running.
     */
    public void exit(){
        LehihiGameSDKApi.getInstance().exit(this, 0, new ExitCallBack() {
            @Override
            public void onExit() {
                Log.e(Tag, "onExit");
                showLog("退出");
                finish();
                // Killing the current process after finish ends it at once, so nothing of the app
                // keeps running after the exit is confirmed.
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            @Override
            public void onContinueGame() {
                Log.e(Tag, "onContinueGame");
            }

            @Override
            public void onCancel() {
                Log.e(Tag, "onCancel");
            }
        }, new LocalExitCallBack() {
            @Override
            public void onLocalExit() {
                Log.e(Tag, "onLocalExit");
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the SDK floating window when the activity is destroyed; all three lifecycle
        // calls use the application context to reach the same manager.
        FloatWindowManager.getInstance(getApplicationContext()).destroyFloat();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The floating window is shown on every resume and hidden on stop, so it is visible only
        // while the activity is in the foreground.
        FloatWindowManager.getInstance(getApplicationContext()).showFloat();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FloatWindowManager.getInstance(getApplicationContext()).hideFloat();
    }
}
