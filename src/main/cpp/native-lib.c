#include <jni.h>
#include <stdio.h>

/* ActivitySplash.Settings(): the admin panel's settings address, built from Config.ADMIN_PANEL_URL. */
JNIEXPORT jstring JNICALL
Java_apps_tantawan_survivor_activities_ActivitySplash_Settings(JNIEnv *env, jclass clazz) {
    jclass config = (*env)->FindClass(env, "apps/tantawan/survivor/Config");
    if (config == NULL) return NULL;
    jfieldID field = (*env)->GetStaticFieldID(env, config, "ADMIN_PANEL_URL", "Ljava/lang/String;");
    if (field == NULL) return NULL;
    jstring base = (jstring) (*env)->GetStaticObjectField(env, config, field);
    const char *url = (*env)->GetStringUTFChars(env, base, NULL);
    char address[1024];
    snprintf(address, sizeof address, "%s/api/settings", url);
    (*env)->ReleaseStringUTFChars(env, base, url);
    return (*env)->NewStringUTF(env, address);
}
