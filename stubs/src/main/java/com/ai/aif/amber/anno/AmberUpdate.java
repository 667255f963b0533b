/*
 * Stand-in for the Amber config centre client's annotation (the real client can't be had here):
 * marks a callback with the name of the config file the centre pushes to it.
 */
package com.ai.aif.amber.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AmberUpdate {
	String value();
}
