/*
 * Stand-in for the UPnP library's HTTP request type (served by no registry). Its only use in the
 * app is as the parameter type of HTTPRequestListener.httpRequestRecieved, which nothing
 * implements or calls, so no member of it is used.
 */
package org.cybergarage.sdk.http;

public class HTTPRequest {
}
