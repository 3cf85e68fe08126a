/*
 * Stand-in for the game engine, libmain.so (the real one is a native game built with SDL2 and libc++).
 * It defines only the native methods of MuMainNativeActivity, and each one only records the call: a line
 * with the method's name and then its arguments in order, separated by single spaces, appended to the
 * file named by MU_ENGINE_LOG (standard error when that is unset).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void ghi(const char *mau, ...) {
    const char *ten = getenv("MU_ENGINE_LOG");
    FILE *f = ten ? fopen(ten, "a") : stderr;
    if (!f) return;
    va_list ds;
    va_start(ds, mau);
    vfprintf(f, mau, ds);
    va_end(ds);
    fputc('\n', f);
    if (f == stderr) fflush(f); else fclose(f);
}

static void ghiChu(JNIEnv *env, const char *ten, jint seq, int coSeq, jstring chu) {
    const char *c = (*env)->GetStringUTFChars(env, chu, NULL);
    if (coSeq) ghi("%s %d %s", ten, seq, c); else ghi("%s %s", ten, c);
    (*env)->ReleaseStringUTFChars(env, chu, c);
}

JNIEXPORT void JNICALL Java_com_telvitro_client_MuMainNativeActivity_nativeSetKeyboardBridge(JNIEnv *env, jobject self) {
    ghi("nativeSetKeyboardBridge");
}

JNIEXPORT void JNICALL Java_com_telvitro_client_MuMainNativeActivity_nativeClearKeyboardBridge(JNIEnv *env, jobject self) {
    ghi("nativeClearKeyboardBridge");
}

JNIEXPORT void JNICALL Java_com_telvitro_client_MuMainNativeActivity_nativeOnInputText(JNIEnv *env, jclass cls, jint seq, jstring chu) {
    ghiChu(env, "nativeOnInputText", seq, 1, chu);
}

JNIEXPORT void JNICALL Java_com_telvitro_client_MuMainNativeActivity_nativeOnInputClosed(JNIEnv *env, jclass cls, jint seq) {
    ghi("nativeOnInputClosed %d", seq);
}

JNIEXPORT void JNICALL Java_com_telvitro_client_MuMainNativeActivity_nativeOnInputEnter(JNIEnv *env, jclass cls, jint seq, jstring chu) {
    ghiChu(env, "nativeOnInputEnter", seq, 1, chu);
}

JNIEXPORT void JNICALL Java_com_telvitro_client_MuMainNativeActivity_nativeOnKeyEvent(JNIEnv *env, jclass cls, jint action,
        jint keyCode, jint unicodeChar, jint metaState, jint repeatCount) {
    ghi("nativeOnKeyEvent %d %d %d %d %d", action, keyCode, unicodeChar, metaState, repeatCount);
}

JNIEXPORT void JNICALL Java_com_telvitro_client_MuMainNativeActivity_nativeOnTextInput(JNIEnv *env, jclass cls, jstring chu) {
    ghiChu(env, "nativeOnTextInput", 0, 0, chu);
}
