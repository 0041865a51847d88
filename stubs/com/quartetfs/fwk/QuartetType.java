/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class as the implementation that {@link Registry#create(Class)} gives for an interface. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetType {

	/** @return the interface this class implements for the registry */
	Class<?> intf();

	/** @return a human readable description */
	String description() default "";
}
