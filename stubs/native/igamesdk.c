/*
 * Stand-in for the game SDK's native library igamesdk: the SDK is not rebuilt here. Start logs
 * the string it is given and answers 0.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL
Java_com_example_igamesdk_IGameSdk_Start(JNIEnv *env, jclass cls, jstring str) {
    const char *text = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
    printf("IGameSdk.Start(%s)\n", text ? text : "null");
    fflush(stdout);
    if (text) {
        (*env)->ReleaseStringUTFChars(env, str, text);
    }
    return 0;
}
