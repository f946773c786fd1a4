/*
 * Builds the server key exchange from a new X25519 key pair made for each instance. Its public key
 * is sent as the parameters, signed with the certificate's RSA key over both hello randoms taken
 * from the session. The private half stays in privateKey.
 */
package cn.calberen.tls;

import cn.calberen.CertManager;
import cn.calberen.Util;
import cn.calberen.eap.RadiusTTLSSession;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

public class ServerKeyExchangeHandShake extends HandShake {
	private byte[] publicKey;
	private PrivateKey privateKey;

	public ServerKeyExchangeHandShake() {
		type = TYPE_SERVER_KEY_EXCHANGE;
		try {
			// a fresh X25519 key pair for each handshake
			KeyPair keyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
			byte[] encoded = keyPair.getPublic().getEncoded();
			// The encoded public key ends with the 32 raw key bytes, and only those are sent.
			publicKey = Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
			privateKey = keyPair.getPrivate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte[] toBytes(RadiusTTLSSession session) {

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(type);
			// 296 is 36 parameter bytes plus 2 algorithm bytes, 2 length bytes and 256 signature
			// bytes.
			Util.writeIntAsThreeBytes(dos, 296);

			// Curve type 3 and the two-byte curve id 0x001d come first, then the key's one-byte
			// length 0x20 (32).
			dos.writeByte(3);
			dos.writeByte(0);

			dos.writeByte(0x1d);

			dos.writeByte(0X20);
			dos.write(publicKey);
			dos.flush();
			byte[] params = bos.toByteArray();
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(CertManager.privateKey);
			signature.update(session.clientRandom);
			signature.update(session.serverRandom);
			// The signed data skips the four-byte handshake header, so after the two randoms it
			// covers only the 36 parameter bytes.
			signature.update(params, 4, params.length - 4);
			// Algorithm id 0x0401 and a two-byte length of 0x100 (256 bytes) come before the
			// signature itself.
			dos.writeShort(0x0401);
			dos.writeShort(0x100);
			dos.write(signature.sign());
			dos.flush();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

}
