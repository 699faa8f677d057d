/*
 * Declares one callback that hands an implementer a received HTTPRequest; the method name must be
 * spelled exactly as declared.
 */
package com.calberio.nassdk.service.play;

import org.cybergarage.sdk.http.HTTPRequest;

public interface HTTPRequestListener {
	public void httpRequestRecieved(HTTPRequest httpReq);
}
