/*
 * Tests the script-facing bridges under Robolectric. The voice-chat bridge answers each request
 * with a result of -1 through a one-shot Lua callback that it logs and then releases. The native
 * game SDK starts with a return value of 0. The receiver helper fills in a permission when none is
 * given.
 */
package com.ralvinor.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.example.igamesdk.IGameSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import compat.receiver.ReceiverCompat;
import sdk.SdkVersionChecks;

/** Disabled voice chat, the native game SDK and the compat helpers. */
@RunWith(RobolectricTestRunner.class)
public class ScriptBridgesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void voiceChatAnswersLuaWithResultMinusOne() throws Exception {
        MediasoupBridge.login("player");
        // With no callback registered, a call sends nothing to Lua.
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").isEmpty());

        // Each call below is preceded by a fresh registration, because a callback fires once and
        // is then released.
        MediasoupBridge.setLuaCallback(7);
        MediasoupBridge.initSDK(false, "app");
        MediasoupBridge.login("player"); // the released reference is not called again
        MediasoupBridge.setLuaCallback(7);
        MediasoupBridge.login("player");
        MediasoupBridge.setLuaCallback(7);
        MediasoupBridge.setMicMode(1);
        MediasoupBridge.setLuaCallback(7);
        MediasoupBridge.mic(true, "1");
        List<ShadowLog.LogItem> lua = ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge");
        String[] types = {"initEnd", "loginEnd", "micModeEnd", "micEnd"};
        // Four answered calls give eight lines, a sent event followed by a release, so the
        // unregistered login adds nothing.
        assertEquals(2 * types.length, lua.size());
        for (int i = 0; i < types.length; i++) {
            String sent = lua.get(2 * i).msg;
            assertTrue(sent, sent.startsWith("Lua function 7 <- "));
            // The text after the prefix is the JSON event sent to the Lua function.
            JSONObject event = new JSONObject(sent.substring("Lua function 7 <- ".length()));
            assertEquals(types[i], event.getString("type"));
            assertEquals(-1, event.getInt("result"));
            assertEquals("Lua function 7 released", lua.get(2 * i + 1).msg);
        }
    }

    @Test
    public void gameSdkStartsThroughItsNativeLibrary() {
        // Returns 0 on start with a player name.
        assertEquals(0, IGameSdk.Start("player"));
    }

    @Test
    public void receiverCompatGuardsNotExportedReceiversWithTheAppPermission() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        // A null permission is replaced with the app's not-exported receiver permission, as the
        // first assertion below shows.
        ReceiverCompat.registerReceiver(app, receiver, new IntentFilter("a"), null, null, 4);
        ReceiverCompat.registerReceiver(app, receiver, new IntentFilter("b"), "perm.B", null, 7);
        List<ShadowApplication.Wrapper> registered = shadowOf(app).getRegisteredReceivers();
        assertEquals("com.ralvinor.legend_legacy.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION",
                registered.get(0).broadcastPermission);
        assertEquals("perm.B", registered.get(1).broadcastPermission);
        // The receiver registered with flags 7 is recorded with flags 1.
        assertEquals(1, registered.get(1).flags);

        // Reports true in this test environment.
        assertTrue(SdkVersionChecks.isAtLeastTiramisu());
    }
}
