// Stand-in for Kotlin's kotlin.jvm.internal.Intrinsics under the obfuscated name the code calls: hands on to it.
package d.g.b;

import kotlin.jvm.internal.Intrinsics;

public final class j {
    private j() {
    }

    /** throwNpe */
    public static void a() {
        Intrinsics.throwNpe();
    }

    /** checkParameterIsNotNull */
    public static void b(Object value, String paramName) {
        Intrinsics.checkParameterIsNotNull(value, paramName);
    }
}
