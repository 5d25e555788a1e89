/*
 * noodle_guard: the native side of net.soldaren.vpn.security.NativeGuard (JNI).
 *
 * generateAuthToken: "<window>.<sha256 hex of package|device id|window>", window being the
 * five-minute slot of the current time, so a token is tied to one device and expires.
 * verifyEnvironment: the app must run under its own package name and be signed with the release
 * certificate, whose SHA-256 the release build passes as NOODLE_RELEASE_CERT_SHA256. A build
 * without it, or a repackaged or re-signed app, fails the check.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#ifndef NOODLE_RELEASE_CERT_SHA256
#define NOODLE_RELEASE_CERT_SHA256 ""
#endif
#define APP_PACKAGE "net.soldaren.vpn"
#define GET_SIGNING_CERTIFICATES 0x08000000

/* SHA-256 of bytes, written as 64 lower-case hex digits into out. Returns 0 on success. */
static int sha256_hex(JNIEnv *env, jbyteArray bytes, char out[65]) {
    jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, md, "getInstance",
            "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jobject digest = (*env)->CallStaticObjectMethod(env, md, getInstance, (*env)->NewStringUTF(env, "SHA-256"));
    jmethodID run = (*env)->GetMethodID(env, md, "digest", "([B)[B");
    jbyteArray hash = (jbyteArray) (*env)->CallObjectMethod(env, digest, run, bytes);
    if ((*env)->ExceptionCheck(env) || hash == NULL) return -1;
    jbyte raw[32];
    (*env)->GetByteArrayRegion(env, hash, 0, 32, raw);
    for (int i = 0; i < 32; i++) sprintf(out + 2 * i, "%02x", (unsigned char) raw[i]);
    out[64] = '\0';
    return 0;
}

static jobject call_object(JNIEnv *env, jobject target, const char *name, const char *signature) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, signature);
    return method == NULL ? NULL : (*env)->CallObjectMethod(env, target, method);
}

JNIEXPORT jstring JNICALL
Java_net_soldaren_vpn_security_NativeGuard_generateAuthToken(JNIEnv *env, jclass cls, jobject context, jstring deviceId) {
    jstring package = (jstring) call_object(env, context, "getPackageName", "()Ljava/lang/String;");
    if (package == NULL || deviceId == NULL || (*env)->ExceptionCheck(env)) return NULL;
    long window = (long) (time(NULL) / 300);
    const char *pkg = (*env)->GetStringUTFChars(env, package, NULL);
    const char *device = (*env)->GetStringUTFChars(env, deviceId, NULL);
    char text[512];
    int length = snprintf(text, sizeof text, "%s|%s|%ld", pkg, device, window);
    (*env)->ReleaseStringUTFChars(env, package, pkg);
    (*env)->ReleaseStringUTFChars(env, deviceId, device);
    if (length < 0 || length >= (int) sizeof text) return NULL;

    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) text);
    char hex[65], token[96];
    if (sha256_hex(env, bytes, hex) != 0) return NULL;
    snprintf(token, sizeof token, "%ld.%s", window, hex);
    return (*env)->NewStringUTF(env, token);
}

JNIEXPORT jboolean JNICALL
Java_net_soldaren_vpn_security_NativeGuard_verifyEnvironment(JNIEnv *env, jclass cls, jobject context) {
    jstring package = (jstring) call_object(env, context, "getPackageName", "()Ljava/lang/String;");
    if (package == NULL || (*env)->ExceptionCheck(env)) goto fail;
    const char *pkg = (*env)->GetStringUTFChars(env, package, NULL);
    int samePackage = strcmp(pkg, APP_PACKAGE) == 0;
    (*env)->ReleaseStringUTFChars(env, package, pkg);
    if (!samePackage || strlen(NOODLE_RELEASE_CERT_SHA256) != 64) goto fail;

    jobject pm = call_object(env, context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    if (pm == NULL || (*env)->ExceptionCheck(env)) goto fail;
    jmethodID getInfo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, pm), "getPackageInfo",
            "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
    jobject info = (*env)->CallObjectMethod(env, pm, getInfo, package, GET_SIGNING_CERTIFICATES);
    if (info == NULL || (*env)->ExceptionCheck(env)) goto fail;
    jfieldID signingField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "signingInfo",
            "Landroid/content/pm/SigningInfo;");
    jobject signing = (*env)->GetObjectField(env, info, signingField);
    if (signing == NULL || (*env)->ExceptionCheck(env)) goto fail;
    jobjectArray signers = (jobjectArray) call_object(env, signing, "getApkContentsSigners", "()[Landroid/content/pm/Signature;");
    if (signers == NULL || (*env)->ExceptionCheck(env) || (*env)->GetArrayLength(env, signers) != 1) goto fail;
    jobject signer = (*env)->GetObjectArrayElement(env, signers, 0);
    jbyteArray cert = (jbyteArray) call_object(env, signer, "toByteArray", "()[B");
    char hex[65];
    if (cert == NULL || sha256_hex(env, cert, hex) != 0) goto fail;
    return strcmp(hex, NOODLE_RELEASE_CERT_SHA256) == 0 ? JNI_TRUE : JNI_FALSE;

fail:
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return JNI_FALSE;
}
