/*
 * Stand-in for the uni-app runtime's annotation, which no registry serves: marks a module method
 * that JS may call. Only the member this plug-in uses.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** Whether the host calls the method on the UI thread. */
    boolean uiThread() default true;
}
