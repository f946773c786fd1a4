/*
 * An EAP-TTLS message whose value starts with a flags byte. asStart sends just the start flag, and
 * setMessageData adds the length flag and a four-byte length ahead of the payload. merge joins
 * fragments laid out that way into one message, and innerMessage carries a decoded inner reply for
 * the plugin to inspect.
 */
package cn.calberen.eap;

import cn.calberen.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class TTLSEAPMessage extends EAPMessage {

    private static final int LENGTH_BIT = 0x1 << 7;
    private static final int MORE_BIT = 0x1 << 6;
    private static final int START_BIT = 0x1 << 5;
    private static final int VERSION_BIT = 0;

    byte flag;
    int messageLength;

    private EAPMessage innerMessage;

    public TTLSEAPMessage() {
        super();
        this.type = TYPE_TTLS;
        // 5 header bytes plus the flags byte, matching a start message.
        this.length = 6;
    }

    public void asStart() {
        // VERSION_BIT is 0, so the flag becomes 0x20 and the value is that single byte.
        flag |= START_BIT;
        flag |= VERSION_BIT;
        typeData = new byte[1];
        typeData[0] = flag;
    }

    public void setMessageData(byte[] data) {
        // Null or empty data leaves the flag and typeData as they were.
        if (data == null || data.length == 0) {
            return;
        }
        // The length flag is 0x80, so a stored flag with it set prints in toString as a negative
        // byte, e.g. -128.
        flag |= LENGTH_BIT;
        messageLength = data.length;

        try {
            // A 100-byte payload gives 105 value bytes: the flags, 100 as a big-endian int, then
            // the data.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(5 + messageLength);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(flag);
            dos.writeInt(messageLength);
            dos.write(data);

            dos.flush();

            this.typeData = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public EAPMessage getInnerMessage() {
        return innerMessage;
    }

    public void setInnerMessage(EAPMessage innerMessage) {
        this.innerMessage = innerMessage;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\nEAP message type: TTLS 21 (0x15)");
        sb.append("; flag: ").append(flag).append(" (").append(Util.byteToHex(flag)).append(")");
        sb.append("; messageLength: ").append(messageLength).append(" (").append(Util.intToHex(messageLength)).append(")");
        return sb.toString();
    }

    /**
     * Each part must have messageLength set and typeData laid out by setMessageData, since its
     * payload is copied from offset 5. For example, parts of 100 and 40 bytes yield one 140-byte
     * payload in array order, with the length flag set.
     */
    public static TTLSEAPMessage merge(TTLSEAPMessage[] messages) {
        int totalDataLength = 0;
        for (TTLSEAPMessage message : messages) {
            totalDataLength += message.messageLength;
        }
        TTLSEAPMessage res = new TTLSEAPMessage();
        res.flag = (byte) LENGTH_BIT;
        res.messageLength = totalDataLength;
        byte[] data = new byte[totalDataLength];
        int index = 0;

        for (TTLSEAPMessage message : messages) {
            byte[] src = message.typeData;
            int length = message.messageLength;
            System.arraycopy(src, 5, data, index, length);
            index += length;
        }
        res.setMessageData(data);
        return res;
    }
}
