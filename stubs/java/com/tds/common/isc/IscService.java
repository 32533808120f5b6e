/*
 * Stand-in for the ISC bridge framework's service annotation: names a class whose methods the
 * engine bridge finds at run time.
 */
package com.tds.common.isc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IscService {
  String value();
}
