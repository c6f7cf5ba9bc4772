/* placeholder */
#include <jni.h>
