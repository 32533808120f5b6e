/*
 * Stand-in for the bridge framework's IBridgeService: the marker of services the bridge can call.
 */
package com.tds.common.bridge;

public interface IBridgeService {
}
