/*
 * Stand-in for the bridge framework's BridgeCallback (the game-engine bridge, not rebuilt here):
 * the bridge hands each result, a JSON string, back to the caller through onResult.
 */
package com.tds.common.bridge;

public interface BridgeCallback {
  void onResult(String result);
}
