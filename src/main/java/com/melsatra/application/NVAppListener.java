/*
 * Declares a single callback for the end of a UI logout.
 */
package com.melsatra.application;

public interface NVAppListener {
	void onUILogoutComplete();
}
