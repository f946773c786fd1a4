package cn.calberen.tls;

import cn.calberen.CertManager;

import java.io.DataInputStream;

import javax.crypto.Cipher;

public class ClientKeyExchangeHandShake extends HandShake {
	private byte[] preMasterSecret;

	public ClientKeyExchangeHandShake() {
		type = TYPE_CLIENT_KEY_EXCHANGE;
	}

	@Override
	public void read(DataInputStream dis) throws Exception {
		short preMasterSecretDataLength = dis.readShort();
		byte[] encryptedPreMasterSecret = new byte[preMasterSecretDataLength];
		dis.read(encryptedPreMasterSecret);
		Cipher decrypt = Cipher.getInstance("RSA");
		decrypt.init(Cipher.PRIVATE_KEY, CertManager.privateKey);
		preMasterSecret = decrypt.doFinal(encryptedPreMasterSecret);
	}

	public byte[] getPreMasterSecret() {
		return preMasterSecret;
	}
}
