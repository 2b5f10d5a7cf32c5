/*
 * Exposes voice-chat entry points to Lua that only log a warning. initSDK, login, setMicMode and
 * mic also send a failure event through invokeLuaCallback. The stored reference is used up by its
 * first event, so calling initSDK then login delivers only initEnd, unless setLuaCallback runs
 * again between the two calls.
 */
package com.ralvinor.legend;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stub implementation of MediasoupBridge for games without voice/real-time communication.
 * All voice methods are no-ops. Lua callbacks are invoked with disabled status.
 */
public class MediasoupBridge {
    /**
     * A value of 0 means no callback is registered. The reference is released after its first use
     * and reset to 0.
     */
    public static int luaCallbackRef = 0; // 保存 Lua 回调引用

    public static void initSDK(boolean debug, String appId) {
        initSDK(debug, appId, null);
    }

    /**
     * debug, appId and extensionsData are ignored; the call only logs and reports initEnd.
     */
    public static void initSDK(boolean debug, String appId, String extensionsData) {
        Log.w("MediasoupBridge", "initSDK called but voice feature is disabled in this build");
        invokeLuaCallback("initEnd");
    }

    public static void login(String userId) {
        login(userId, null);
    }

    public static void login(String userId, String token) {
        Log.w("MediasoupBridge", "login called but voice feature is disabled in this build");
        invokeLuaCallback("loginEnd");
    }

    /**
     * logout and the three onRemoteAudioError, onRemoteAudio and onModeNotify callbacks only log
     * and never reach Lua.
     */
    public static void logout() {
        Log.w("MediasoupBridge", "logout called but voice feature is disabled in this build");
    }

    public static void setMicMode(int mode) {
        Log.w("MediasoupBridge", "setMicMode called but voice feature is disabled in this build");
        invokeLuaCallback("micModeEnd");
    }

    public static void mic(boolean open, String micNo) {
        Log.w("MediasoupBridge", "mic called but voice feature is disabled in this build");
        invokeLuaCallback("micEnd");
    }

    /**
     * 直接从 Java 调用 Lua 函数，通知功能已禁用
     */
    public static void invokeLuaCallback(String type) {
        // Without a registered reference the event is logged and dropped, so Lua must call
        // setLuaCallback before each call it expects a reply to.
        if (luaCallbackRef == 0) {
            Log.w("MediasoupBridge", "No Lua callback set, cannot trigger: " + type);
            return;
        }

        try {
            // The payload is a JSON object with the event type, result -1 and a fixed message, for
            // example {"type":"micEnd","result":-1,"msg":...}.
            JSONObject eventData = new JSONObject();
            eventData.put("type", type);
            eventData.put("result", -1);
            eventData.put("msg", "实时语音功能在此版本中已禁用");

            String message = eventData.toString();

            // 调用 Lua 函数
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackRef, message);

            // 释放 Lua 函数引用
            Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackRef);
            // Zeroing the field after release stops a freed handler from being called or released
            // a second time.
            luaCallbackRef = 0;

        } catch (JSONException e) {
            // When building the JSON fails, the reference is neither called nor released and stays
            // registered.
            Log.e("MediasoupBridge", "Failed to create error callback JSON", e);
        }
    }

    public static void onRemoteAudioError(int errorCode, String nickname) {
        Log.w("MediasoupBridge", "onRemoteAudioError called but voice feature is disabled");
    }

    public static void onRemoteAudio(String userId, String nickname, String text) {
        Log.w("MediasoupBridge", "onRemoteAudio called but voice feature is disabled");
    }

    public static void onModeNotify(int mode) {
        Log.w("MediasoupBridge", "onModeNotify called but voice feature is disabled");
    }

    /**
     * 设置 Lua 回调函数引用
     */
    public static void setLuaCallback(int handler) {
        // Overwrites any earlier reference without releasing it.
        luaCallbackRef = handler;
    }

    public static String getStatus() {
        return "MediasoupBridge Status: Voice feature disabled (noVoice build)";
    }
}
