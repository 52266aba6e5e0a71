/*
 * Stand-in for FMOD's native library libfmod.so, which is not served. The Java side declares no
 * native methods of FMOD's, so the library is empty: loading it is what the app checks.
 */
