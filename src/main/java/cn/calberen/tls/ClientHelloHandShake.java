/*
 * Parses the body of a client hello after HandShake.inflate has taken the four-byte header, and
 * rejects the hello unless its cipher list offers ServerHelloHandShake.cipherChosen. The client
 * random is kept for later use, the session ID bytes are skipped, and nothing after the cipher
 * list is read.
 */
package cn.calberen.tls;

import java.io.DataInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientHelloHandShake extends HelloHandShake {

	private static final Log logger = LogFactory.getLog(ClientHelloHandShake.class);

	private byte[] clientRandom = new byte[32];
	short cipherSuiteLength;
	short[] cipherSuites;

	public ClientHelloHandShake() {
		type = TYPE_CLIENT_HELLO;
	}

	@Override
	public void read(DataInputStream dis) throws Exception {
		majorVersion = dis.readByte();
		minorVersion = dis.readByte();
		dis.read(clientRandom);
		sessionID = dis.readByte();
		// sessionID holds the session ID's length byte, so the ID itself is skipped here.
		dis.skipBytes(sessionID);
		cipherSuiteLength = dis.readShort();
		// The length is in bytes and each suite takes two, so a length of 6 gives 3 entries.
		cipherSuites = new short[cipherSuiteLength / 2];
		boolean found = false;
		for (int i = 0; i < cipherSuites.length; i++) {
			cipherSuites[i] = dis.readShort();
			if (cipherSuites[i] == ServerHelloHandShake.cipherChosen) {
				found = true;
			}
		}
		if (!found) {
			logger.error("Client cipher suite doesn't contain " + ServerHelloHandShake.cipherChosen);
			throw new Exception();
		}
	}

	public byte[] getClientRandom() {
		return clientRandom;
	}
}
