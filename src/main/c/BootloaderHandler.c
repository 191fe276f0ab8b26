/*
 * Native bootloader host of the LINK: FragmentLayout.TransferData. Placeholder for the build;
 * the transfer itself comes with the firmware update work.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_ca_renbevik_adapt_fragment_FragmentLayout_TransferData(JNIEnv *env, jclass cls, jstring path, jshort appId, jint maxTransferSize)
{
    (void) env; (void) cls; (void) path; (void) appId; (void) maxTransferSize;
}
