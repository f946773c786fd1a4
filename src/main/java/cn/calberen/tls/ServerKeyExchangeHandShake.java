package cn.calberen.tls;

import cn.calberen.Util;
import cn.calberen.eap.RadiusTTLSSession;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class ServerKeyExchangeHandShake extends HandShake {
	private String publicKey = "9fd7ad6dcff4298dd3f96d5b1b2af910a0535b1488d7f8fabb349a982880b615";
	private String privateKey = "YOUR_PRIVATE_KEY_HEX";

	public ServerKeyExchangeHandShake() {
		type = TYPE_SERVER_KEY_EXCHANGE;
	}

	@Override
	public byte[] toBytes(RadiusTTLSSession session) {

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(type);
			Util.writeIntAsThreeBytes(dos, 296);

			dos.writeByte(3);
			dos.writeByte(0);

			dos.writeByte(0x1d);

			dos.writeByte(0X20);
			byte[] pub = Util.hexToData(publicKey);
			dos.write(pub);
			dos.writeShort(0x0401);
			dos.writeShort(0x100);
			dos.flush();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

}
