/*
 * The shared part of the native stand-ins (the .c files beside it): say() prints one line naming a call
 * and its arguments through System.out, so that Java sees it.
 */
#ifndef SAY_H
#define SAY_H

#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

/* An object's toString(), or for the app's own plain data classes (com.sellerex.*, extending
 * Object) its public fields: {name=value, ...}. */
static jstring describe(JNIEnv *env, jobject value) {
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
    jclass cls = (*env)->GetObjectClass(env, value);
    jstring name = (jstring) (*env)->CallObjectMethod(env, cls, getName);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    int own = strncmp(chars, "com.sellerex.", 13) == 0
              && (*env)->IsSameObject(env, (*env)->GetSuperclass(env, cls), object);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    if (!own) {
        return (jstring) (*env)->CallObjectMethod(env, value, toString);
    }
    jclass fieldClass = (*env)->FindClass(env, "java/lang/reflect/Field");
    jmethodID getFields = (*env)->GetMethodID(env, classClass, "getFields", "()[Ljava/lang/reflect/Field;");
    jmethodID fieldName = (*env)->GetMethodID(env, fieldClass, "getName", "()Ljava/lang/String;");
    jmethodID fieldGet = (*env)->GetMethodID(env, fieldClass, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jobjectArray fields = (jobjectArray) (*env)->CallObjectMethod(env, cls, getFields);
    jstring text = (*env)->NewStringUTF(env, "{");
    for (jsize i = 0; i < (*env)->GetArrayLength(env, fields); i++) {
        jobject field = (*env)->GetObjectArrayElement(env, fields, i);
        text = (*env)->CallObjectMethod(env, text, concat, (*env)->NewStringUTF(env, i ? ", " : ""));
        text = (*env)->CallObjectMethod(env, text, concat, (*env)->CallObjectMethod(env, field, fieldName));
        text = (*env)->CallObjectMethod(env, text, concat, (*env)->NewStringUTF(env, "="));
        jobject fieldValue = (*env)->CallObjectMethod(env, field, fieldGet, value);
        text = (*env)->CallObjectMethod(env, text, concat,
                                        (*env)->CallStaticObjectMethod(env, string, valueOf, fieldValue));
    }
    return (*env)->CallObjectMethod(env, text, concat, (*env)->NewStringUTF(env, "}"));
}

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
            jstring text = describe(env, value);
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

#endif
