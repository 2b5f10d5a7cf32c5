/*
 * Stand-in for the cocos2d-x engine's activity: the engine is not rebuilt here. It loads the
 * engine's native stand-in library and keeps the running activity as the context that getContext()
 * returns, which is all the app's code uses of it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Activity sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("cocos2dlua");
        sContext = this;
    }
}
