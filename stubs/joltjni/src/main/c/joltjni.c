/* Stand-in native for the Jolt JNI binding: a real shared library with nothing in it but this
   marker, so that System.load() of the extracted file succeeds. The physics itself is the plain
   Java stand-in beside it. */
int zarith_joltjni_standin = 1;
