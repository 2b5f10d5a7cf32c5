package app.runtime;

import android.util.Log;

import com.ralvinor.legend.BuglyConfig;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the Lua call stack to each crash report under "lua_stack". Before the engine's native
 * library is loaded there is no stack, and the report goes out without it.
 */
public class CrashExtraDataCallback extends CrashReport.CrashHandleCallback {
    @Override
    public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
        Map<String, String> extra = new HashMap<>();
        try {
            extra.put("lua_stack", BuglyConfig.getLuaCallStack());
        } catch (UnsatisfiedLinkError e) {
            Log.w("CrashExtraDataCallback", "Lua call stack not available: " + e.getMessage());
        }
        return extra;
    }
}
