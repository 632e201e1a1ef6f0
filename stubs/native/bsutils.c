/*
 * Stand-in for libbsutils, the native library ObraTix loads (System.loadLibrary("bsutils")).
 * The real library is not available; this one implements the single native method that
 * com.obratix.android.utils.BSJNIUtils declares. It enables no HTTP-DNS resolution: host names
 * are resolved by the platform as usual, and 0 is returned to say so.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_obratix_android_utils_BSJNIUtils_httpDnsEnterprise(JNIEnv *env, jclass clazz)
{
    (void) env;
    (void) clazz;
    return 0;
}
