/*
 * Callback that receives an input stream together with an associated object.
 */
package com.belvinix.service.file;

import java.io.InputStream;

public interface StreamCallback {

	void handleStream(Object obj, InputStream stream);

}
