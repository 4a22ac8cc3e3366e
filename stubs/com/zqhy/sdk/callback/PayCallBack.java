// Stand-in for the Lehihi game SDK's callback (the SDK is not served): the members MainActivity uses.
package com.zqhy.sdk.callback;

public interface PayCallBack {

    void onPaySuccess(String message);

    void onPayFailure(String message);

    void onPayCancel();

    void onNoNetWork();
}
