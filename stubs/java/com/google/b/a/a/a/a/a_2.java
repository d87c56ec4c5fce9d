// Stand-in for the desugaring runtime's ThrowableExtension under the obfuscated name the code calls.
package com.google.b.a.a.a.a;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public final class a_2 {
    private a_2() {
    }

    /** printStackTrace */
    public static void a(Throwable throwable) {
        ThrowableExtension.printStackTrace(throwable);
    }
}
