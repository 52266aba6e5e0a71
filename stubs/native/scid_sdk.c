/*
 * Stand-in for the native library libscid_sdk.so, which is not part of this project (the SCID SDK). It has one
 * JNI function for each native method that the Java and Kotlin code declares for it: each prints one
 * line naming itself and its arguments (through System.out, so that Java sees it) and returns zero,
 * false, null or an empty string. Nothing more: the SDK is not rebuilt.
 */
#include "say.h"

JNIEXPORT void JNICALL Java_com_sellerex_id_FlutterSupport_binaryChannelReply(JNIEnv *env, jclass cls, jobject reply, jlong userData) {
    say(env, "FlutterSupport.binaryChannelReply", "OJ", reply, userData);
}

JNIEXPORT void JNICALL Java_com_sellerex_id_FlutterSupport_binaryMessageHandler(JNIEnv *env, jclass cls, jlong userData, jobject input, jobject reply) {
    say(env, "FlutterSupport.binaryMessageHandler", "JOO", userData, input, reply);
}
