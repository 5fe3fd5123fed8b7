/*
 * Stand-in for the native panorama stitcher (libmysoft-opencv-stitch) that
 * com.zalrevio.plugin.mphoto.utils.PanaromaStitchUtils loads; it is not served. Stitching pictures needs
 * OpenCV, which is not rebuilt: the "stitched" picture is the first of the pictures. Returns 0 when it was
 * written, -1 when there is no picture or it cannot be copied.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL
Java_com_zalrevio_plugin_mphoto_utils_PanaromaStitchUtils_panaromaStitch(JNIEnv *env, jobject self, jobjectArray src, jstring dst) {
    if (src == NULL || (*env)->GetArrayLength(env, src) == 0) {
        return -1;
    }
    jstring first = (jstring) (*env)->GetObjectArrayElement(env, src, 0);
    const char *in_path = (*env)->GetStringUTFChars(env, first, NULL);
    const char *out_path = (*env)->GetStringUTFChars(env, dst, NULL);
    int result = -1;
    FILE *in = fopen(in_path, "rb");
    FILE *out = in == NULL ? NULL : fopen(out_path, "wb");
    if (in != NULL && out != NULL) {
        char buffer[8192];
        size_t len;
        result = 0;
        while ((len = fread(buffer, 1, sizeof buffer, in)) > 0) {
            if (fwrite(buffer, 1, len, out) != len) {
                result = -1;
                break;
            }
        }
    }
    if (in != NULL) {
        fclose(in);
    }
    if (out != NULL) {
        fclose(out);
    }
    (*env)->ReleaseStringUTFChars(env, first, in_path);
    (*env)->ReleaseStringUTFChars(env, dst, out_path);
    return result;
}
