/*
 * Stand-in for the installer's native helper libNotnolib (outside code): yrjrgpenkjzp(versionCode)
 * gives the manifest URL for this version code, built from the Java system property
 * alveria.manifest.base, which points at this machine's download server: <base>/manifest-<code>.json.
 * With the property unset it gives null, and the installer shows its error.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_com_an1_unpackdata_MainActivity_yrjrgpenkjzp(JNIEnv *env, jobject self, jlong versionCode) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring base = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "alveria.manifest.base"));
    if (base == NULL) return NULL;
    const char *b = (*env)->GetStringUTFChars(env, base, NULL);
    char url[1024];
    snprintf(url, sizeof url, "%s/manifest-%lld.json", b, (long long) versionCode);
    (*env)->ReleaseStringUTFChars(env, base, b);
    return (*env)->NewStringUTF(env, url);
}
