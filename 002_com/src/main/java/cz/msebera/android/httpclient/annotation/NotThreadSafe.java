/*
 * Marks a class whose instances must not be shared between threads; the Android port of the HTTP
 * client has this annotation, its JVM build does not.
 */
package cz.msebera.android.httpclient.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface NotThreadSafe {
}
