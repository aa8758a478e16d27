#include <jni.h>

/* VisualizerView's colour rows, picked by bin % 6. */
static const int AudioColor[6][3] = {
    {255, 0, 0}, {255, 0, 255}, {255, 255, 0}, {0, 255, 255}, {0, 255, 0}, {0, 0, 255}
};

#define CYLINDER_NUM 25 /* the bins VisualizerView reads: 1..25 */
#define LEVEL_STEP 8    /* magnitude / 8 is a bar level ... */
#define MAX_LEVEL 15    /* ... of at most 15 */

JNIEXPORT jstring JNICALL Java_com_cynerex_MusicList_strJNI(JNIEnv *env, jobject thiz, jstring str, jint type)
{
    return str;
}

/* {r, g, b, dim} of one FFT capture: fft[2k], fft[2k+1] is bin k's complex pair; the strongest of
 * bins 1..25 (ties to the higher bin, none above zero gives bin 0) picks row bin % 6, and its
 * level (magnitude / 8, at most 15) scaled to 0..255 is dim. */
JNIEXPORT jintArray JNICALL Java_com_cynerex_MusicList_SyncFft(JNIEnv *env, jobject thiz, jbyteArray fft,
        jint formatNum, jint songIdx, jfloat playtime)
{
    jsize len = (*env)->GetArrayLength(env, fft);
    jbyte *d = (*env)->GetByteArrayElements(env, fft, NULL);
    int maxSq = 0, maxIdx = 0, k, mag = 0, level;
    for (k = CYLINDER_NUM; k >= 1; k--) {
        if (2 * k + 1 >= len) continue;
        int sq = d[2 * k] * d[2 * k] + d[2 * k + 1] * d[2 * k + 1];
        if (sq > maxSq) { maxSq = sq; maxIdx = k; }
    }
    (*env)->ReleaseByteArrayElements(env, fft, d, JNI_ABORT);
    while ((mag + 1) * (mag + 1) <= maxSq) mag++;
    level = mag / LEVEL_STEP;
    if (level > MAX_LEVEL) level = MAX_LEVEL;
    jint out[4] = { AudioColor[maxIdx % 6][0], AudioColor[maxIdx % 6][1], AudioColor[maxIdx % 6][2],
                    level * 255 / MAX_LEVEL };
    jintArray res = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, res, 0, 4, out);
    return res;
}
