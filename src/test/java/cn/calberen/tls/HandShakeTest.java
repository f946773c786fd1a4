/*
 * Feeds hand-built handshake bodies to HandShake.inflate and checks the parsed ClientHello random
 * and the ClientKeyExchange pre-master secret.
 */
package cn.calberen.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HandShakeTest {

	@Test
	void readsClientHelloWithSessionId() throws Exception {
		byte[] clientRandom = new byte[32];
		Arrays.fill(clientRandom, (byte) 7);
		byte[] sessionId = new byte[32];
		Arrays.fill(sessionId, (byte) 0x11);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// Type, then a 3-byte length 73 = 2 version + 32 random + 1 + 32 session id + 2 + 2 cipher
		// + 2 compression bytes.
		dos.write(new byte[]{HandShake.TYPE_CLIENT_HELLO, 0, 0, 73, 3, 3});
		dos.write(clientRandom);
		dos.writeByte(sessionId.length);
		dos.write(sessionId);
		dos.writeShort(2);
		dos.writeShort(ServerHelloHandShake.cipherChosen);
		dos.write(new byte[]{1, 0});
		ClientHelloHandShake hello = (ClientHelloHandShake) HandShake.inflate(bos.toByteArray());
		assertArrayEquals(clientRandom, hello.getClientRandom());
	}

	@Test
	void goesOnWithARandomSecretAfterBadPadding() {
		byte[] data = new byte[6 + 256];
		Arrays.fill(data, (byte) 1);
		data[0] = HandShake.TYPE_CLIENT_KEY_EXCHANGE;
		// Length 0x000102 = 258 covers the 2-byte length 0x0100 and 256 bytes of 0x01 with bad
		// padding, yet a 48-byte secret is expected rather than an error.
		data[1] = 0;
		data[2] = 1;
		data[3] = 2;
		data[4] = 1;
		data[5] = 0;
		ClientKeyExchangeHandShake keyExchange = (ClientKeyExchangeHandShake) HandShake.inflate(data);
		assertEquals(48, keyExchange.getPreMasterSecret().length);
	}
}
