/*
 * Stand-in for the bridge framework's BridgeService annotation: names a service interface the
 * bridge finds by name.
 */
package com.tds.common.bridge.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BridgeService {
  String value();
}
