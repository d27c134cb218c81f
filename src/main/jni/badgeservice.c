/*
 * The native barcode library of com.elmeno.badgeservice.BadgeService (liblibzint.so): encodes the
 * pairing codes with zint and hands back the symbol's RGB bitmap as a BmpData.
 */
#include <jni.h>
#include <string.h>
#include <zint.h>

static jobject encode(JNIEnv *env, jstring content, int symbology)
{
    jobject result = NULL;
    if (content == NULL) {
        return NULL;
    }
    const char *text = (*env)->GetStringUTFChars(env, content, NULL);
    struct zint_symbol *symbol = ZBarcode_Create();
    if (symbol != NULL && text != NULL) {
        symbol->symbology = symbology;
        symbol->output_options |= BARCODE_QUIET_ZONES;
        symbol->scale = 2;
        if (ZBarcode_Encode_and_Buffer(symbol, (const unsigned char *) text, (int) strlen(text), 0) < ZINT_ERROR) {
            jsize size = symbol->bitmap_width * symbol->bitmap_height * 3;
            jclass cls = (*env)->FindClass(env, "com/elmeno/badgeservice/BmpData");
            jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
            jbyteArray bmp = (*env)->NewByteArray(env, size);
            (*env)->SetByteArrayRegion(env, bmp, 0, size, (const jbyte *) symbol->bitmap);
            result = (*env)->NewObject(env, cls, ctor);
            (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "bmp", "[B"), bmp);
            (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "width", "I"), symbol->bitmap_width);
            (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "height", "I"), symbol->bitmap_height);
        }
    }
    if (symbol != NULL) {
        ZBarcode_Delete(symbol);
    }
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, content, text);
    }
    return result;
}

JNIEXPORT void JNICALL Java_com_elmeno_badgeservice_BadgeService_init(JNIEnv *env, jclass cls)
{
    /* zint needs no set-up */
}

JNIEXPORT jobject JNICALL Java_com_elmeno_badgeservice_BadgeService_generateQRCodeFromJNI(JNIEnv *env, jclass cls, jstring content)
{
    return encode(env, content, BARCODE_QRCODE);
}

JNIEXPORT jobject JNICALL Java_com_elmeno_badgeservice_BadgeService_generateDmCodeFromJNI(JNIEnv *env, jclass cls, jstring content)
{
    return encode(env, content, BARCODE_DATAMATRIX);
}

JNIEXPORT jobject JNICALL Java_com_elmeno_badgeservice_BadgeService_generateCode128CodeFromJNI(JNIEnv *env, jclass cls, jstring content)
{
    return encode(env, content, BARCODE_CODE128);
}
