/*
 * Builds the server hello with a new 32-byte random from its constructor, the fixed cipherChosen
 * suite, which ClientHelloHandShake also requires the client to offer, and one extension. The body
 * is built first so that its length can be written in the header.
 */
package cn.calberen.tls;

import cn.calberen.Util;
import cn.calberen.eap.RadiusTTLSSession;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ServerHelloHandShake extends HelloHandShake {
	public byte[] serverRandom;
	public static short cipherChosen = 0x002f;

	public ServerHelloHandShake() {
		type = TYPE_SERVER_HELLO;
		serverRandom = Util.random(32);
	}

	@Override
	public void read(DataInputStream dis) throws Exception {

	}

	@Override
	public byte[] toBytes(RadiusTTLSSession session) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(majorVersion);
			dos.writeByte(minorVersion);
			dos.write(serverRandom);
			// sessionID is 0 unless it is set, which sends an empty session ID.
			dos.writeByte(sessionID);
			dos.writeShort(cipherChosen);
			dos.writeByte(compressionMethod);
			// The extensions total 5 bytes: type 0xff01, a two-byte length of 1 and a single zero
			// byte.
			dos.writeShort(5);
			dos.writeShort(0xff01);
			dos.writeShort(1);
			dos.writeByte(0);
			dos.flush();
			byte[] data = bos.toByteArray();
			// The body is 45 bytes: 2 version, 32 random, 1 session ID length, 2 cipher, 1
			// compression and 7 extension bytes.
			int length = data.length;
			bos = new ByteArrayOutputStream(length);
			dos = new DataOutputStream(bos);
			dos.writeByte(type);
			// A short of the upper bits and then the low byte form a three-byte big-endian length,
			// so 45 gives 00 00 2d.
			dos.writeShort(length >> 8);
			dos.writeByte(length & 0xff);
			dos.write(data);
			dos.flush();

			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}

	}
}
