/*
 * Builds the server certificate message from the certificate bytes held in CertManager. It is
 * send-only, and read ignores its input.
 */
package cn.calberen.tls;

import cn.calberen.CertManager;
import cn.calberen.Util;
import cn.calberen.eap.RadiusTTLSSession;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ServerCertHandShake extends HandShake {

	public ServerCertHandShake() {
		type = TYPE_CERT;
	}

	@Override
	public void read(DataInputStream dis) throws Exception {


	}

	@Override
	public byte[] toBytes(RadiusTTLSSession session) {
		try {
			int cerTotalLength = CertManager.certificateDataLength();
			// The body is the three-byte list length followed by the list, so the message length
			// is 3 more than the list length.
			int length = 3 + cerTotalLength;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(type);
			Util.writeIntAsThreeBytes(dos, length);
			Util.writeIntAsThreeBytes(dos, CertManager.certificateDataLength());
			// Each certificate goes out as a three-byte length followed by its bytes, in the order
			// of CertManager.certs.
			for (int i = 0; i < CertManager.certs.length; i++) {
				byte[] cert = CertManager.certs[i];
				Util.writeIntAsThreeBytes(dos, cert.length);
				dos.write(cert);
			}
			dos.flush();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}
}
