/*
 * Stand-in for the cocos2d-x engine's native library: the engine and its Lua VM are not rebuilt
 * here. It holds only the native method that the app's Java code calls, and answers with the
 * traceback of an empty Lua stack.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_ralvinor_legend_BuglyConfig_getLuaCallStackNative(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stack traceback:\n\t[C]: in ?");
}
