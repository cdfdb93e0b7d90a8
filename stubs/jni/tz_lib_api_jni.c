/* Stands in for the maker's native time-zone library tz_lib_api_jni, which jp.co.dradania.tzlibandroid.TzLibApi loads. */
/*
 * nInit does nothing. nGetTzInfo answers from its inputs alone: the nautical zone that the
 * longitude falls in (15 degrees a zone, centred on multiples of 15), no DST, success. The DST
 * start and end are both the requested date, an empty period.
 *
 * Result layout, as TzLibApi.TzInfo reads it: [0] zone offset (min), [1] DST id, [2] DST now,
 * [3..7] DST start (year, month 1-12, day, hour, minute), [8..12] DST end, [13] DST offset (min),
 * [14] radio id, [15] success.
 */
#include <jni.h>
#include <math.h>

JNIEXPORT void JNICALL
Java_jp_co_dradania_tzlibandroid_TzLibApi_nInit(JNIEnv *env, jclass clazz)
{
    (void) env;
    (void) clazz;
}

JNIEXPORT jintArray JNICALL
Java_jp_co_dradania_tzlibandroid_TzLibApi_nGetTzInfo(JNIEnv *env, jobject self, jintArray dateInfo,
                                                     jdouble latitude, jdouble longitude)
{
    jint date[5] = { 0, 1, 1, 0, 0 };
    jint result[16] = { 0 };
    jintArray array;
    double lon;
    int i;

    (void) self;
    (void) latitude;
    if (dateInfo != NULL && (*env)->GetArrayLength(env, dateInfo) >= 5) {
        (*env)->GetIntArrayRegion(env, dateInfo, 0, 5, date);
    }

    /* Longitude into [-180, 180), then the zone whose centre is nearest: -12 .. +12 hours. */
    lon = fmod(longitude + 180.0, 360.0);
    if (lon < 0) {
        lon += 360.0;
    }
    lon -= 180.0;
    result[0] = (jint) floor(lon / 15.0 + 0.5) * 60;
    for (i = 0; i < 5; i++) {
        result[3 + i] = date[i];
        result[8 + i] = date[i];
    }
    result[15] = 1;

    array = (*env)->NewIntArray(env, 16);
    if (array != NULL) {
        (*env)->SetIntArrayRegion(env, array, 0, 16, result);
    }
    return array;
}
