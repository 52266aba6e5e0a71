/*
 * Stand-in for the native library libscid_sdk.so, which is not part of this project (the SCID SDK). It has one
 * JNI function for each native method that the Java and Kotlin code declares for it: each prints one
 * line naming itself and its arguments (through System.out, so that Java sees it) and returns zero,
 * false, null or an empty string. Nothing more: the SDK is not rebuilt.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

/* types: one letter an argument, I int, J long, F float, Z boolean, O object (printed by toString,
 * a string in quotes). */
static void say(JNIEnv *env, const char *name, const char *types, ...) {
    char line[8192];
    va_list args;
    va_start(args, types);
    snprintf(line, sizeof line, "%s(", name);
    for (const char *t = types; *t; t++) {
        size_t used = strlen(line);
        const char *sep = t == types ? "" : ", ";
        if (*t == 'I' || *t == 'Z') {
            int v = va_arg(args, int);
            if (*t == 'Z') snprintf(line + used, sizeof line - used, "%s%s", sep, v ? "true" : "false");
            else snprintf(line + used, sizeof line - used, "%s%d", sep, v);
        } else if (*t == 'J') {
            snprintf(line + used, sizeof line - used, "%s%lld", sep, (long long) va_arg(args, jlong));
        } else if (*t == 'F') {
            snprintf(line + used, sizeof line - used, "%s%g", sep, va_arg(args, double));
        } else {
            jobject value = va_arg(args, jobject);
            if (value == NULL) {
                snprintf(line + used, sizeof line - used, "%snull", sep);
                continue;
            }
            jclass string = (*env)->FindClass(env, "java/lang/String");
            jclass object = (*env)->FindClass(env, "java/lang/Object");
            jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
            jstring text = (jstring) (*env)->CallObjectMethod(env, value, toString);
            const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
            snprintf(line + used, sizeof line - used,
                     (*env)->IsInstanceOf(env, value, string) ? "%s\"%s\"" : "%s%s", sep, chars);
            (*env)->ReleaseStringUTFChars(env, text, chars);
        }
    }
    va_end(args);
    strncat(line, ")", sizeof line - strlen(line) - 1);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_sellerex_id_FlutterSupport_binaryChannelReply(JNIEnv *env, jclass cls, jobject reply, jlong userData) {
    say(env, "FlutterSupport.binaryChannelReply", "OJ", reply, userData);
}

JNIEXPORT void JNICALL Java_com_sellerex_id_FlutterSupport_binaryMessageHandler(JNIEnv *env, jclass cls, jlong userData, jobject input, jobject reply) {
    say(env, "FlutterSupport.binaryMessageHandler", "JOO", userData, input, reply);
}
