/*
 * Holds the handshake message types and the common header of a type byte plus a three-byte body
 * length. inflate reads that header from a handshake record's bytes, builds the subclass for a
 * client hello or client key exchange, and lets its read parse the body. Server messages override
 * toBytes to build their own bytes.
 */
package cn.calberen.tls;

import cn.calberen.Util;
import cn.calberen.eap.RadiusTTLSSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HandShake {
	public static final int TYPE_CLIENT_HELLO = 0x01;

	public static final int TYPE_SERVER_HELLO = 0x02;
	public static final int TYPE_CERT = 0x0b;
	public static final int TYPE_SERVER_KEY_EXCHANGE = 0x0c;
	public static final int TYPE_DONE = 0x0e;
	public static final int TYPE_CLIENT_KEY_EXCHANGE = 0x10;
	public static final int TYPE_FINISHED = 0x14;

	/**
	 * Length of the whole message as handed to inflate, header included.
	 */
	short length;
	public byte type;
	public int messageLength;

	public static HandShake inflate(byte[] data) {
		try {
			short handShakeLength = (short) data.length;
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			byte type = dis.readByte();
			// Three bytes, big-endian: 00 01 2c gives 300.
			int messageLength = ((dis.readByte() & 0x00ff) << 16) | ((dis.readByte() & 0x00ff) << 8)
					| (dis.readByte() & 0x00ff);
			HandShake handShake = null;
			// Any other type leaves handShake null, so the next line throws and inflate returns
			// null.
			if (type == TYPE_CLIENT_HELLO) {
				handShake = new ClientHelloHandShake();
			}else if(type == TYPE_CLIENT_KEY_EXCHANGE) {
				handShake = new ClientKeyExchangeHandShake();
			}
			handShake.length = handShakeLength;
			handShake.type = type;
			handShake.messageLength = messageLength;
			handShake.read(dis);
			return handShake;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Parses the body that follows the header; the base class reads nothing.
	 */
	public void read(DataInputStream dis) throws Exception {

	}

	/**
	 * Emits a header-only message: the type and a zero body length, four bytes in all.
	 */
	public byte[] toBytes(RadiusTTLSSession session) {

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(type);
			Util.writeIntAsThreeBytes(dos, 0);
			dos.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}
}
