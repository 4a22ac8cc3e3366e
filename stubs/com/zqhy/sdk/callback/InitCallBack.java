// Stand-in for the Lehihi game SDK's callback (the SDK is not served): the members MainActivity uses.
package com.zqhy.sdk.callback;

public interface InitCallBack {

    void onInitSuccess();

    void onInitFailure(String message);

    void onNoNetWork();
}
