// Stands in for JBoss Seam 2's org.jboss.seam.annotations.Scope annotation (read at run time by the container in stubs/host).
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import org.jboss.seam.ScopeType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Scope {
	ScopeType value();
}
