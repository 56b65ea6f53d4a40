/*
 * Gives a command class the name that Main compares, ignoring case, with -command=. Runtime
 * retention lets the reflection scan read it.
 */
package com.brabetra.transformer.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Target({ ElementType.TYPE })
public @interface Command {

	public String name();

}
