// Stand-in for the maker's framework (com.jalderen): marks a request handler and the checks it asks for.
package com.jalderen.core.routes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionKey {
	String value();

	int validate() default 0;
}
