// Stand-in for the Lehihi game SDK's float window (the SDK is not served):
// it keeps whether the float shows and logs each change under the tag "LehihiGameSDK".
package com.zqhy.sdk.ui;

import android.content.Context;
import android.util.Log;

public class FloatWindowManager {

    private static FloatWindowManager instance;

    private boolean showing;

    public static FloatWindowManager getInstance(Context context) {
        if (instance == null) {
            instance = new FloatWindowManager();
        }
        return instance;
    }

    public void showFloat() {
        showing = true;
        Log.i("LehihiGameSDK", "float window shown");
    }

    public void hideFloat() {
        showing = false;
        Log.i("LehihiGameSDK", "float window hidden");
    }

    public void destroyFloat() {
        showing = false;
        Log.i("LehihiGameSDK", "float window destroyed");
    }
}
