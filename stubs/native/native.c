/*
 * Stand-in for the program's native library (the one MerlinApp.loadLibraries loads).
 * The real library can't be had; this C replacement provides the JNI entry points the Java code
 * declares, doing plain work.
 */
#include <jni.h>
