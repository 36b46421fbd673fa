// Stand-in for the host's javax.annotation.Nullable (JSR 305, on the game's classpath); Kotlin reads it as "may be null".
package javax.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Nullable { }
