/*
 * Stand-in for the game's native library libcocos2dcpp (the cocos2d-x game, not served anywhere).
 * RequestKeyGen turns a seed into raw key text, the same text for the same seed; SetPath reports
 * what the app hands to the game through android.util.Log under the tag "nativehelper".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_org_Calmevan_LLPractice_AESUtils_RequestKeyGen(JNIEnv *env, jclass cls, jstring seed) {
	unsigned long long hash = 1469598103934665603ULL;
	char text[64];
	if (seed != NULL) {
		const char *s = (*env)->GetStringUTFChars(env, seed, NULL);
		for (const char *p = s; *p; p++) {
			hash ^= (unsigned char) *p;
			hash *= 1099511628211ULL;
		}
		(*env)->ReleaseStringUTFChars(env, seed, s);
	}
	snprintf(text, sizeof text, "llp-%016llx", hash);
	return (*env)->NewStringUTF(env, text);
}

static const char *field(JNIEnv *env, jobject info, const char *name, jstring *held) {
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), name, "Ljava/lang/String;");
	*held = (jstring) (*env)->GetObjectField(env, info, id);
	return *held ? (*env)->GetStringUTFChars(env, *held, NULL) : "null";
}

JNIEXPORT void JNICALL Java_org_Calmevan_LLPractice_nativehelper_SetPath(JNIEnv *env, jclass cls, jobject info, jstring path, jboolean useMediaPlayer) {
	jstring id, music, map;
	const char *idc = field(env, info, "live_id", &id);
	const char *musicc = field(env, info, "Music_filename", &music);
	const char *mapc = field(env, info, "Beatmap_filename", &map);
	const char *pathc = (*env)->GetStringUTFChars(env, path, NULL);
	jint mode = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "gamemode", "I"));
	char line[2048];
	snprintf(line, sizeof line, "live=%s path=%s music=%s map=%s gamemode=%d mediaplayer=%d", idc, pathc, musicc, mapc, (int) mode, (int) useMediaPlayer);
	if (id) (*env)->ReleaseStringUTFChars(env, id, idc);
	if (music) (*env)->ReleaseStringUTFChars(env, music, musicc);
	if (map) (*env)->ReleaseStringUTFChars(env, map, mapc);
	(*env)->ReleaseStringUTFChars(env, path, pathc);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "nativehelper"), (*env)->NewStringUTF(env, line));
}
