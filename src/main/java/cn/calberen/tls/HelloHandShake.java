/*
 * Version bytes 3,3 and session fields shared by client and server hello.
 */
package cn.calberen.tls;

public abstract class HelloHandShake extends HandShake {
	protected byte majorVersion = 0x03;
	protected byte minorVersion = 0x03;
	protected byte sessionID;
	protected byte compressionMethod;

}
