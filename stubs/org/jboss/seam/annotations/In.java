// Stands in for JBoss Seam 2's org.jboss.seam.annotations.In annotation (read at run time by the container in stubs/host).
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface In {
	/** The context variable name or a #{...} expression; the field name when empty. */
	String value() default "";
	boolean create() default false;
	boolean required() default true;
}
