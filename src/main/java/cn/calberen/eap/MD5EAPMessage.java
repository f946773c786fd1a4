/*
 * An EAP MD5-Challenge message whose value is a one-byte size followed by that many bytes. New
 * instances carry a fresh 16-byte random challenge, and parsed ones hold the client's response.
 */
package cn.calberen.eap;

import java.io.DataInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.tinyradius.util.RadiusUtil;

public class MD5EAPMessage extends EAPMessage {
    private static Log logger = LogFactory.getLog(MD5EAPMessage.class);

    String challengeHex;

    public MD5EAPMessage() {
        super();
        this.type = TYPE_MD5;
        this.valueSize = 16;
        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        this.challengeHex = RadiusUtil.getHexString(challenge);
        this.typeData = challenge;
        // 22 = 5 header bytes + 1 size byte + 16 challenge bytes.
        this.length = 22;
        logger.info("EAP MD5-Challenge:" + challengeHex);
    }

    @Override
    protected void readValueData(DataInputStream dis) throws Exception {
        valueSize = dis.readByte();
        // The size byte is signed, so 0 or any value above 127 reads nothing, and typeData keeps
        // the constructor's challenge.
        if (valueSize > 0) {
            typeData = new byte[valueSize];
            dis.read(typeData);
        }
    }

    @Override
    protected byte[] getValueData() {
        // Prepends the size byte, so 16 challenge bytes give 17 value bytes.
        byte[] data = new byte[1 + typeData.length];
        data[0] = valueSize;
        System.arraycopy(typeData, 0, data, 1, typeData.length);
        return data;
    }
}
