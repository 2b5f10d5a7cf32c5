/*
 * Stand-in for the cocos2d-x engine's Lua bridge: the engine and its Lua scripts are not rebuilt
 * here. With no Lua to call, it logs what Lua would receive and returns 0.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "Lua function " + luaFunctionId + " <- " + value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "Lua function " + luaFunctionId + " released");
        return 0;
    }
}
