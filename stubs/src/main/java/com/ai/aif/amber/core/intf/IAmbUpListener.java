/*
 * Stand-in for the Amber config centre client's listener (the real client can't be had here):
 * the centre calls reload with the new content of the file named by @AmberUpdate.
 */
package com.ai.aif.amber.core.intf;

import java.io.InputStream;

public interface IAmbUpListener {
	void reload(InputStream inputStream);
}
