/*
 * Holds two string constants: a URI for playing files and a file-server domain.
 */
package com.calberio.nassdk;

public class HLGlobalDefine
{
	public final static String HLGLOBALDEFINE_OPEN_FILE_URI = "http://www.media.example/play/PlayFile";
	public final static String HLGLOBALDEFINE_FILE_SRV_DOMAIN = "tcp.file.transfer.example";

}
