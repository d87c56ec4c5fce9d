// Stand-in for Kotlin's kotlin.Metadata annotation under the obfuscated name the code uses, with the
// elements the code sets: a = data (d1), b = strings (d2).
package d;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface j_2 {
    String[] a() default {};

    String[] b() default {};
}
