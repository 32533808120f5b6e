/*
 * Stand-in for the ISC bridge framework's method annotation: names a method of an @IscService
 * that the engine bridge may call.
 */
package com.tds.common.isc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IscMethod {
  String value();
}
