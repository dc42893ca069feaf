/*
 * Single-method callback that receives an IP string and a port number.
 */
package com.prirono.android.client;

public interface PrironoPortListener {
	void onPortBound(String ip, int port);
}
