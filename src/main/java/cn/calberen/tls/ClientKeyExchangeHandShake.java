/*
 * Reads the RSA-encrypted pre-master secret of a client key exchange and decrypts it with the
 * server's private key from CertManager. A fresh 48-byte random value is set first and is replaced
 * only by a decryption result of exactly 48 bytes.
 */
package cn.calberen.tls;

import cn.calberen.CertManager;
import cn.calberen.Util;

import java.io.DataInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

public class ClientKeyExchangeHandShake extends HandShake {
	private byte[] preMasterSecret;

	public ClientKeyExchangeHandShake() {
		type = TYPE_CLIENT_KEY_EXCHANGE;
	}

	@Override
	public void read(DataInputStream dis) throws Exception {
		// A two-byte length prefix comes first, then that many encrypted bytes.
		short preMasterSecretDataLength = dis.readShort();
		byte[] encryptedPreMasterSecret = new byte[preMasterSecretDataLength];
		dis.read(encryptedPreMasterSecret);
		Cipher decrypt = Cipher.getInstance("RSA");
		decrypt.init(Cipher.PRIVATE_KEY, CertManager.privateKey);
		preMasterSecret = Util.random(48);
		try {
			byte[] decrypted = decrypt.doFinal(encryptedPreMasterSecret);
			if (decrypted.length == preMasterSecret.length) {
				preMasterSecret = decrypted;
			}
		} catch (BadPaddingException e) {
			// a bad padding goes on with the random secret, as a wrong secret does, and the Finished check fails
		}
	}

	public byte[] getPreMasterSecret() {
		return preMasterSecret;
	}
}
