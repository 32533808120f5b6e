/*
 * Stand-in for the bridge framework's BridgeParam annotation: the key under which the bridge
 * caller sends a parameter's value.
 */
package com.tds.common.bridge.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BridgeParam {
  String value();
}
