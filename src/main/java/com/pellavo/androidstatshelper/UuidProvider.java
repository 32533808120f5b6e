/*
 * Gives each tracking session a new random UUID.
 */
package com.pellavo.androidstatshelper;

import java.util.UUID;

public final class UuidProvider {
  public static String getUuid() {
    return UUID.randomUUID().toString();
  }

  private UuidProvider() {
  }
}
