/*
 * Stand-in for the native library libg.so, which is not part of this project (the game engine). It has one
 * JNI function for each native method that the Java and Kotlin code declares for it: each prints one
 * line naming itself and its arguments (through System.out, so that Java sees it) and returns zero,
 * false, null or an empty string. Nothing more: the engine is not rebuilt.
 */
#include "say.h"

JNIEXPORT jboolean JNICALL Java_com_sellerex_titan_GameApp_backButtonPressed(JNIEnv *env, jclass cls) {
    say(env, "GameApp.backButtonPressed", "");
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_sellerex_titan_GameApp_createGameMain(JNIEnv *env, jclass cls, jobject assetManager, jstring baseDir, jstring cacheDir, jstring externalCacheDir, jlong freeCacheSize, jint screenWidth, jint screenHeight, jint deviceDPI, jfloat ressolutionX, jfloat ressolutionY, jint phoneNumberType, jstring externalFilesDir, jobject gameApp) {
    say(env, "GameApp.createGameMain", "OOOOJIIIFFIOO", assetManager, baseDir, cacheDir, externalCacheDir, freeCacheSize, screenWidth, screenHeight, deviceDPI, ressolutionX, ressolutionY, phoneNumberType, externalFilesDir, gameApp);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_deinit(JNIEnv *env, jclass cls) {
    say(env, "GameApp.deinit", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_dialogDismissed(JNIEnv *env, jclass cls, jint dialogId, jint buttonIndex) {
    say(env, "GameApp.dialogDismissed", "II", dialogId, buttonIndex);
}

JNIEXPORT jint JNICALL Java_com_sellerex_titan_GameApp_getAllowedScreenRotations(JNIEnv *env, jclass cls) {
    say(env, "GameApp.getAllowedScreenRotations", "");
    return 0;
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_handleDeeplinkURL(JNIEnv *env, jclass cls, jstring url) {
    say(env, "GameApp.handleDeeplinkURL", "O", url);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_handleObservation(JNIEnv *env, jclass cls, jint observationCode) {
    say(env, "GameApp.handleObservation", "I", observationCode);
}

JNIEXPORT jboolean JNICALL Java_com_sellerex_titan_GameApp_isScreenResizeSupported(JNIEnv *env, jclass cls) {
    say(env, "GameApp.isScreenResizeSupported", "");
    return 0;
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_logDebuggerException(JNIEnv *env, jclass cls, jstring stackTrace) {
    say(env, "GameApp.logDebuggerException", "O", stackTrace);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnActivityResult(JNIEnv *env, jclass cls, jint requestCode, jint resultCode, jobject data) {
    say(env, "GameApp.nOnActivityResult", "IIO", requestCode, resultCode, data);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnAppStart(JNIEnv *env, jclass cls) {
    say(env, "GameApp.nOnAppStart", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnAppStop(JNIEnv *env, jclass cls) {
    say(env, "GameApp.nOnAppStop", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnApplicationCreate(JNIEnv *env, jclass cls) {
    say(env, "GameApp.nOnApplicationCreate", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnConfigurationChanged(JNIEnv *env, jclass cls, jobject arg0) {
    say(env, "GameApp.nOnConfigurationChanged", "O", arg0);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnCreate(JNIEnv *env, jclass cls) {
    say(env, "GameApp.nOnCreate", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnDestroy(JNIEnv *env, jclass cls) {
    say(env, "GameApp.nOnDestroy", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnDisplayAdded(JNIEnv *env, jclass cls, jint id) {
    say(env, "GameApp.nOnDisplayAdded", "I", id);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnDisplayChanged(JNIEnv *env, jclass cls, jint id) {
    say(env, "GameApp.nOnDisplayChanged", "I", id);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnDisplayRemoved(JNIEnv *env, jclass cls, jint id) {
    say(env, "GameApp.nOnDisplayRemoved", "I", id);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnKeyDownEvent(JNIEnv *env, jclass cls, jint keyCode, jint utfCode) {
    say(env, "GameApp.nOnKeyDownEvent", "II", keyCode, utfCode);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnKeyRemap(JNIEnv *env, jclass cls, jlong id, jobject extras1, jobject extras2, jstring btnDevName) {
    say(env, "GameApp.nOnKeyRemap", "JOOO", id, extras1, extras2, btnDevName);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnKeyUpEvent(JNIEnv *env, jclass cls, jint keyCode, jint utfCode) {
    say(env, "GameApp.nOnKeyUpEvent", "II", keyCode, utfCode);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnMouseEvent(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    say(env, "GameApp.nOnMouseEvent", "FF", x, y);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnMouseHoverEvent(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    say(env, "GameApp.nOnMouseHoverEvent", "FF", x, y);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnPause(JNIEnv *env, jclass cls) {
    say(env, "GameApp.nOnPause", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnRestart(JNIEnv *env, jclass cls) {
    say(env, "GameApp.nOnRestart", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnResume(JNIEnv *env, jclass cls) {
    say(env, "GameApp.nOnResume", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnStart(JNIEnv *env, jclass cls) {
    say(env, "GameApp.nOnStart", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnStop(JNIEnv *env, jclass cls) {
    say(env, "GameApp.nOnStop", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnSurfaceChanged(JNIEnv *env, jclass cls, jobject surface, jint width, jint height) {
    say(env, "GameApp.nOnSurfaceChanged", "OII", surface, width, height);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnSurfaceCreated(JNIEnv *env, jclass cls, jobject surface) {
    say(env, "GameApp.nOnSurfaceCreated", "O", surface);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnSurfaceDestroyed(JNIEnv *env, jclass cls, jobject surface) {
    say(env, "GameApp.nOnSurfaceDestroyed", "O", surface);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnTouchEvent(JNIEnv *env, jclass cls, jint x, jint y, jint action, jint pointerId) {
    say(env, "GameApp.nOnTouchEvent", "IIII", x, y, action, pointerId);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnTrimMemory(JNIEnv *env, jclass cls, jint level) {
    say(env, "GameApp.nOnTrimMemory", "I", level);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nOnWindowFocusChanged(JNIEnv *env, jclass cls, jboolean hasFocus) {
    say(env, "GameApp.nOnWindowFocusChanged", "Z", hasFocus);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_nRunFromUiThread(JNIEnv *env, jclass cls, jlong ptr) {
    say(env, "GameApp.nRunFromUiThread", "J", ptr);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_notificationCanceled(JNIEnv *env, jclass cls, jobject notificationData) {
    say(env, "GameApp.notificationCanceled", "O", notificationData);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_notificationDelivered(JNIEnv *env, jclass cls, jobject notificationData) {
    say(env, "GameApp.notificationDelivered", "O", notificationData);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_notificationReceived(JNIEnv *env, jclass cls, jobject notificationData) {
    say(env, "GameApp.notificationReceived", "O", notificationData);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_notificationReceivedOnly(JNIEnv *env, jclass cls, jobject notificationData) {
    say(env, "GameApp.notificationReceivedOnly", "O", notificationData);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_notificationScheduled(JNIEnv *env, jclass cls, jobject notificationData) {
    say(env, "GameApp.notificationScheduled", "O", notificationData);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_setDeviceVerificationResult(JNIEnv *env, jclass cls, jboolean integrityChecked, jboolean deviceIsTrusted, jstring errorMessage) {
    say(env, "GameApp.setDeviceVerificationResult", "ZZO", integrityChecked, deviceIsTrusted, errorMessage);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_setPushNotificationValues(JNIEnv *env, jclass cls, jint errorCode, jstring deviceToken, jstring error) {
    say(env, "GameApp.setPushNotificationValues", "IOO", errorCode, deviceToken, error);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_GameApp_setSafeMargins(JNIEnv *env, jclass cls, jint bottom, jint top, jint left, jint right) {
    say(env, "GameApp.setSafeMargins", "IIII", bottom, top, left, right);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_NativeHTTPClientManager_connectionFinished(JNIEnv *env, jclass cls, jint tag, jint status, jint responseCode, jobject data) {
    say(env, "NativeHTTPClientManager.connectionFinished", "IIIO", tag, status, responseCode, data);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_PurchaseManager_productDetailsFailed(JNIEnv *env, jclass cls, jint errorCode, jstring description) {
    say(env, "PurchaseManager.productDetailsFailed", "IO", errorCode, description);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_PurchaseManager_productDetailsReceived(JNIEnv *env, jclass cls, jstring productID, jstring title, jstring description, jstring price, jstring currencyCode) {
    say(env, "PurchaseManager.productDetailsReceived", "OOOOO", productID, title, description, price, currencyCode);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_PurchaseManager_purchaseCanceled(JNIEnv *env, jclass cls, jstring productID) {
    say(env, "PurchaseManager.purchaseCanceled", "O", productID);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_PurchaseManager_purchaseFailed(JNIEnv *env, jclass cls, jstring productID, jint errorCode, jstring description) {
    say(env, "PurchaseManager.purchaseFailed", "OIO", productID, errorCode, description);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_PurchaseManager_purchaseSucceeded(JNIEnv *env, jclass cls, jstring productID, jstring transactionId, jstring receipt, jstring signature) {
    say(env, "PurchaseManager.purchaseSucceeded", "OOOO", productID, transactionId, receipt, signature);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_ScExternalWebView_onClosed(JNIEnv *env, jobject self) {
    say(env, "ScExternalWebView.onClosed", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_ScExternalWebView_onPageFailed(JNIEnv *env, jobject self, jstring url) {
    say(env, "ScExternalWebView.onPageFailed", "O", url);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_ScExternalWebView_onPageFinished(JNIEnv *env, jobject self, jstring url) {
    say(env, "ScExternalWebView.onPageFinished", "O", url);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_ThermalMonitor_updatePrediction(JNIEnv *env, jobject self, jfloat prediction) {
    say(env, "ThermalMonitor.updatePrediction", "F", prediction);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanApplication_nOnNativeLibrariesLoaded(JNIEnv *env, jclass cls) {
    say(env, "TitanApplication.nOnNativeLibrariesLoaded", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_hideNative(JNIEnv *env, jobject self) {
    say(env, "TitanWebView.hideNative", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onCookiesDeleted(JNIEnv *env, jobject self) {
    say(env, "TitanWebView.onCookiesDeleted", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onNavigationBarTrailingAction(JNIEnv *env, jobject self) {
    say(env, "TitanWebView.onNavigationBarTrailingAction", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onPageFinished(JNIEnv *env, jobject self, jstring url) {
    say(env, "TitanWebView.onPageFinished", "O", url);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onPageStarted(JNIEnv *env, jobject self, jstring url) {
    say(env, "TitanWebView.onPageStarted", "O", url);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onReceivedError(JNIEnv *env, jobject self, jstring url, jstring description) {
    say(env, "TitanWebView.onReceivedError", "OO", url, description);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onSwipeRight(JNIEnv *env, jobject self) {
    say(env, "TitanWebView.onSwipeRight", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onWebViewClosed(JNIEnv *env, jobject self) {
    say(env, "TitanWebView.onWebViewClosed", "");
}

JNIEXPORT jstring JNICALL Java_com_sellerex_titan_TitanWebView_postMessage(JNIEnv *env, jobject self, jstring message, jstring params) {
    say(env, "TitanWebView.postMessage", "OO", message, params);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_com_sellerex_titan_TitanWebView_shouldOverrideUrlLoading(JNIEnv *env, jobject self, jstring url) {
    say(env, "TitanWebView.shouldOverrideUrlLoading", "O", url);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_getFontPath(JNIEnv *env, jclass cls, jstring fontName) {
    say(env, "VirtualKeyboardHandler.getFontPath", "O", fontName);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_inputEscPressed(JNIEnv *env, jclass cls) {
    say(env, "VirtualKeyboardHandler.inputEscPressed", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_inputKeyboardDismissed(JNIEnv *env, jclass cls) {
    say(env, "VirtualKeyboardHandler.inputKeyboardDismissed", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_inputOkPressed(JNIEnv *env, jclass cls) {
    say(env, "VirtualKeyboardHandler.inputOkPressed", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_inputSelectionChanged(JNIEnv *env, jclass cls, jint anchor, jint focus) {
    say(env, "VirtualKeyboardHandler.inputSelectionChanged", "II", anchor, focus);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_inputTextChanged(JNIEnv *env, jclass cls, jstring text) {
    say(env, "VirtualKeyboardHandler.inputTextChanged", "O", text);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_VirtualKeyboardHandler_keyboardSizeChanged(JNIEnv *env, jclass cls, jfloat safeWidth, jfloat safeHeight) {
    say(env, "VirtualKeyboardHandler.keyboardSizeChanged", "FF", safeWidth, safeHeight);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_usercentrics_UsercentricsSDK_gotConsent(JNIEnv *env, jobject self, jstring consents, jboolean shouldUpdate, jboolean consentedToAllNecessary) {
    say(env, "UsercentricsSDK.gotConsent", "OZZ", consents, shouldUpdate, consentedToAllNecessary);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_usercentrics_UsercentricsSDK_gotFailure(JNIEnv *env, jobject self) {
    say(env, "UsercentricsSDK.gotFailure", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_usercentrics_UsercentricsSDK_popupClosed(JNIEnv *env, jobject self) {
    say(env, "UsercentricsSDK.popupClosed", "");
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_usercentrics_UsercentricsSDK_popupShowing(JNIEnv *env, jobject self) {
    say(env, "UsercentricsSDK.popupShowing", "");
}
