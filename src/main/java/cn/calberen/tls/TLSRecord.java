/*
 * Frames TLS records as a five-byte header of type, version and two-byte length, followed by the
 * body. toBytes takes the body from the attached handshake and passes on the session for the
 * fields that handshake needs. inflate reads one record from a stream and, for handshake records
 * only, reads the body and parses it into a HandShake.
 */
package cn.calberen.tls;

import cn.calberen.eap.RadiusTTLSSession;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class TLSRecord {
	public static final int TYPE_HANDSHAKE = 0x16;
	public static final int TYPE_CHANGE_CIPHER_SPEC = 0x14;
	public static final int TYPE_CLOSE = 0x15;
	public static final int TYPE_APP_DATA = 0x17;
	public static final int MAJOR_VERSION = 0x03;
	public static final int MINOR_VERSION = 0x03;
	public byte type;
	public byte majorVersion = MAJOR_VERSION;
	public byte minorVersion = MINOR_VERSION;
	public int length;
	/**
	 * Raw handshake bytes, filled in on read and refreshed by each toBytes.
	 */
	public byte[] handShakeData;
	public HandShake handShake;

	public byte[] toBytes(RadiusTTLSSession session) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(type);
			dos.writeByte(majorVersion);
			dos.writeByte(minorVersion);
			if (handShake != null) {
				handShakeData = handShake.toBytes(session);
				dos.writeShort(handShakeData.length);
				dos.write(handShakeData);
			} else {
				dos.writeShort(1);
				dos.writeByte(1);
			}
			dos.flush();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	public static TLSRecord inflate(DataInputStream dis) {
		try {
			TLSRecord tlsRecord = new TLSRecord();
			tlsRecord.type = dis.readByte();
			tlsRecord.majorVersion = dis.readByte();
			tlsRecord.minorVersion = dis.readByte();
			tlsRecord.length = dis.readShort();
			// Records of other types leave their body unread in the stream, so the caller has to
			// consume it before reading the next record.
			if (tlsRecord.type == TYPE_HANDSHAKE) {
				tlsRecord.handShakeData = new byte[tlsRecord.length];
				// readFully waits for all length bytes, and a stream that ends early throws, so
				// inflate returns null.
				dis.readFully(tlsRecord.handShakeData);
				tlsRecord.handShake = HandShake.inflate(tlsRecord.handShakeData);
			}
			return tlsRecord;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

}
