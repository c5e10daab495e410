/*
 * Plain stand-in for the app's native C++ library ("native-activity" and "native-activity-<code>").
 * The real library holds the app's logic; this one has one JNI function for each native method of
 * com.midadex.library, and each logs one line, "Class.method(arguments)", through android.util.Log
 * with tag "native-activity". Booleans answer false, but nativeOnBackPressed answers true.
 * The Maven build compiles it with gcc under every library name the Java code loads.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define PREFIX "Java_com_midadex_library_"
#define JNI(ret, cls, name, ...) JNIEXPORT ret JNICALL Java_com_midadex_library_##cls##_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define LOG(...) say(env, __func__, __VA_ARGS__)
#define B(b) ((b) ? "true" : "false")
#define L(l) ((long long)(l))

static char szObjects[4][1024];
static int iNextObject = 0;

/* String.valueOf(object), kept in one of four rotating buffers: enough for one log line. */
static const char *str(JNIEnv *env, jobject object)
{
    char *sz = szObjects[iNextObject++ % 4];
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring text = (jstring)(*env)->CallStaticObjectMethod(env, cls, valueOf, object);
    const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(sz, sizeof szObjects[0], "%s", utf);
    (*env)->ReleaseStringUTFChars(env, text, utf);
    return sz;
}

/* Logs "Class.method(arguments)"; the JNI name after the prefix is "Class_method". */
static void say(JNIEnv *env, const char *szFunction, const char *szFormat, ...)
{
    char szArgs[3000], szLine[4096];
    va_list args;
    va_start(args, szFormat);
    vsnprintf(szArgs, sizeof szArgs, szFormat, args);
    va_end(args);
    snprintf(szLine, sizeof szLine, "%s(%s)", szFunction + strlen(PREFIX), szArgs);
    *strchr(szLine, '_') = '.';

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "native-activity"), (*env)->NewStringUTF(env, szLine));
}

/* LJSplashScreenLanguageSelection */
JNI(void, LJSplashScreenLanguageSelection, nativeOnTestLibraryLoaded) { LOG(""); }

/* LJNativeActivity */
JNI(void, LJNativeActivity, nativeOnActivityResult, jint req, jint result, jobject data) { LOG("%d, %d, %s", req, result, str(env, data)); }
JNI(jboolean, LJNativeActivity, nativeOnKeyDown, jint keyCode, jobject event) { LOG("%d, %s", keyCode, str(env, event)); return JNI_FALSE; }
JNI(jboolean, LJNativeActivity, nativeOnKeyUp, jint keyCode, jobject event) { LOG("%d, %s", keyCode, str(env, event)); return JNI_FALSE; }
JNI(void, LJNativeActivity, nativeOnMenuEvent) { LOG(""); }
JNI(void, LJNativeActivity, nativeOnCreate) { LOG(""); }
JNI(void, LJNativeActivity, nativeOnStart) { LOG(""); }
JNI(void, LJNativeActivity, nativeOnStop) { LOG(""); }
JNI(void, LJNativeActivity, nativeOnPause) { LOG(""); }
JNI(void, LJNativeActivity, nativeOnResume) { LOG(""); }
JNI(void, LJNativeActivity, nativeOnRestart) { LOG(""); }
JNI(void, LJNativeActivity, nativeOnDestroy) { LOG(""); }
JNI(void, LJNativeActivity, nativeOnConfigurationChanged, jobject newConfig) { LOG("%s", str(env, newConfig)); }
JNI(jboolean, LJNativeActivity, nativeOnOptionsItemSelected, jlong menuHandler, jint itemId) { LOG("%lld, %d", L(menuHandler), itemId); return JNI_FALSE; }
JNI(jboolean, LJNativeActivity, nativeOnBackPressed) { LOG(""); return JNI_TRUE; }
JNI(void, LJNativeActivity, nativeOnKeyboardProxyReceivedKey, jint keyCode, jobject event, jlong pref) { LOG("%d, %s, %lld", keyCode, str(env, event), L(pref)); }
JNI(void, LJNativeActivity, nativeOnNewIntent, jstring szUrl) { LOG("%s", str(env, szUrl)); }
JNI(void, LJNativeActivity, nativeOnClick, jobject view, jlong dialogPtr, jint id) { LOG("%s, %lld, %d", str(env, view), L(dialogPtr), id); }
JNI(void, LJNativeActivity, nativeOnClickControl, jobject view, jlong dialogPtr, jint id) { LOG("%s, %lld, %d", str(env, view), L(dialogPtr), id); }
JNI(void, LJNativeActivity, nativeOnUserLeaveHint) { LOG(""); }
JNI(void, LJNativeActivity, nativeOnRequestPermissionsResult, jint grantResult, jint numRequested) { LOG("%d, %d", grantResult, numRequested); }

/* LJAbsoluteLayout */
JNI(void, LJAbsoluteLayout, nativeOnLayout, jboolean bKeyboardLayout, jlong pKeyboardProxy) { LOG("%s, %lld", B(bKeyboardLayout), L(pKeyboardProxy)); }

/* LJGoogleBillingServiceConnection */
JNI(void, LJGoogleBillingServiceConnection, nativeOnGBOnServiceConnected, jobject service) { LOG("%s", str(env, service)); }
JNI(void, LJGoogleBillingServiceConnection, nativeOnGBOnServiceDisconnected) { LOG(""); }

/* LJHorizontalNumberPicker */
JNI(void, LJHorizontalNumberPicker, nativeOnLayout, jboolean changed, jint l, jint t, jint r, jint b) { LOG("%s, %d, %d, %d, %d", B(changed), l, t, r, b); }
JNI(void, LJHorizontalNumberPicker, nativeStepBtnOnClick, jobject button, jobject edit, jfloat step, jboolean bPlus) { LOG("%s, %s, %g, %s", str(env, button), str(env, edit), step, B(bPlus)); }
JNI(jboolean, LJHorizontalNumberPicker, nativeOnValueChanged, jlong pWindow, jint iChangeCommand, jboolean bIntegerStep) { LOG("%lld, %d, %s", L(pWindow), iChangeCommand, B(bIntegerStep)); return JNI_FALSE; }

/* LJImageButton */
JNI(void, LJImageButton, nativeOnCoolButtonClick, jlong controlPtr, jint id) { LOG("%lld, %d", L(controlPtr), id); }
JNI(void, LJImageButton, nativeOnDraw, jlong controlPtr, jobject canvas) { LOG("%lld, %s", L(controlPtr), str(env, canvas)); }
JNI(void, LJImageButton, nativeOnTouch, jobject e) { LOG("%s", str(env, e)); }

/* LJImageSelectionList */
JNI(void, LJImageSelectionList, nativeOnLayout, jint l, jint t, jint r, jint b) { LOG("%d, %d, %d, %d", l, t, r, b); }

/* LJOnGestureListener */
JNI(void, LJOnGestureListener, nativeOnLongPress, jlong ptr, jfloat x, jfloat y) { LOG("%lld, %g, %g", L(ptr), x, y); }
JNI(jboolean, LJOnGestureListener, nativeOnScroll, jlong ptr, jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat dx, jfloat dy) { LOG("%lld, %g, %g, %g, %g, %g, %g", L(ptr), x1, y1, x2, y2, dx, dy); return JNI_FALSE; }
JNI(jboolean, LJOnGestureListener, nativeOnScrollBegin, jlong ptr, jfloat x, jfloat y) { LOG("%lld, %g, %g", L(ptr), x, y); return JNI_FALSE; }
JNI(void, LJOnGestureListener, nativeOnScrollEnd, jlong ptr) { LOG("%lld", L(ptr)); }
JNI(jboolean, LJOnGestureListener, nativeOnDoubleTap, jlong ptr, jfloat x, jfloat y) { LOG("%lld, %g, %g", L(ptr), x, y); return JNI_FALSE; }
JNI(jboolean, LJOnGestureListener, nativeOnSingleTapConfirmed, jlong ptr, jfloat x, jfloat y) { LOG("%lld, %g, %g", L(ptr), x, y); return JNI_FALSE; }

/* LJNativeOnScaleGestureListener */
JNI(jboolean, LJNativeOnScaleGestureListener, nativeOnScaleBegin, jlong ptr, jfloat focusX, jfloat focusY) { LOG("%lld, %g, %g", L(ptr), focusX, focusY); return JNI_FALSE; }
JNI(jboolean, LJNativeOnScaleGestureListener, nativeOnScale, jlong ptr, jfloat scaleFactor, jfloat focusX, jfloat focusY) { LOG("%lld, %g, %g, %g", L(ptr), scaleFactor, focusX, focusY); return JNI_FALSE; }
JNI(void, LJNativeOnScaleGestureListener, nativeOnScaleEnd, jlong ptr) { LOG("%lld", L(ptr)); }

/* LJPaintControl */
JNI(void, LJPaintControl, nativeOnDraw, jlong pInstance, jobject canvas) { LOG("%lld, %s", L(pInstance), str(env, canvas)); }
JNI(void, LJPaintControl, nativeOnTouch, jlong pInstance, jobject motionEvent) { LOG("%lld, %s", L(pInstance), str(env, motionEvent)); }
JNI(jboolean, LJPaintControl, nativeOnGenericMotionEvent, jlong pInstance, jobject motionEvent) { LOG("%lld, %s", L(pInstance), str(env, motionEvent)); return JNI_FALSE; }
JNI(void, LJPaintControl, nativeOnSizeChanged, jlong pInstance) { LOG("%lld", L(pInstance)); }
JNI(void, LJPaintControl, nativeOnRequestLayout, jlong pInstance, jint nWidth, jint nHeight) { LOG("%lld, %d, %d", L(pInstance), nWidth, nHeight); }
