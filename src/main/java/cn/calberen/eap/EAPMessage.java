/*
 * Models an EAP packet and converts it to and from bytes. The parser reads the 5-byte header
 * (code, id, two-byte length, type), picks a subclass by type and lets that subclass's
 * readValueData consume the rest. toBytes rebuilds the header around getValueData, which
 * subclasses override to add their own value layout. The header fields are package-private and are
 * set directly by the plugin and the inner handler. toBytes rewrites length as a side effect, so
 * length read after serialization matches the bytes produced.
 */
package cn.calberen.eap;

import cn.calberen.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.tinyradius.util.RadiusUtil;

public class EAPMessage {

    /**
     * Shared generator; MD5EAPMessage draws its 16-byte challenges from it.
     */
    public static SecureRandom random = new SecureRandom();

    public static final int CODE_REQUEST = 1; // request
    public static final int CODE_RESPONSE = 2; // response
    public static final int CODE_SUCCESS = 3; // success
    public static final int CODE_FAILED = 4; // failed

    public static final int TYPE_IDENTITY = 1; // Identity
    public static final int TYPE_NAK = 3; // NAK(Response only)
    public static final int TYPE_MD5 = 4; // MD5-Challenge
    public static final int TYPE_OTP = 5; // One-Time Password
    public static final int TYPE_GTC = 6; // Generic Token Card
    public static final int TYPE_TLS = 13; // EAP-TLS
    public static final int TYPE_TTLS = 21; // EAP-TTLS
    public static final int TYPE_PEAP = 25; // EAP-PEAP

    byte code;
    byte id;
    short length;
    byte type;
    byte valueSize;
    byte[] typeData;

    /**
     * Attributes parsed from an inner payload; null unless set, and cleared by makeSuccess and
     * makeFail.
     */
    private List<AVP> avps;

    /**
     * Parses back-to-back packets until the buffer is exhausted or one fails to parse, returning
     * those read so far; returns null only on an IOException.
     */
    public static List<EAPMessage> readFromBytes(byte[] data) {
        try {
            List<EAPMessage> res = new ArrayList<>();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            while (dis.available() > 0) {
                EAPMessage message = readFromBytes(dis);
                if (message == null) {
                    return res;
                }
                res.add(message);
            }
            return res;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<EAPMessage> readFromString(String s) {
        return readFromBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    public static EAPMessage readFromBytes(DataInputStream dis) {
        try {
            byte code = dis.readByte();
            // Only codes 1 to 4 are accepted; any other code, including the negative values that
            // bytes above 127 read as, ends parsing with null.
            if (code <= 0 || code > CODE_FAILED) {
                return null;
            }
            byte id = dis.readByte();
            short length = dis.readShort();
            byte type = dis.readByte();

            // The subclass constructor runs first, so its defaults (an MD5 message draws a random
            // challenge) stay in place unless readValueData overwrites them.
            EAPMessage message = null;
            if (type == TYPE_IDENTITY) {
                message = new IdentityEAPMessage();
            } else if (type == TYPE_MD5) {
                message = new MD5EAPMessage();
            } else if (type == TYPE_GTC) {
                message = new GTCEAPMessage();
            } else if (type == TYPE_TLS) {
                message = new TLSEAPMessage();
            } else if (type == TYPE_TTLS) {
                message = new TTLSEAPMessage();
            } else {
                message = new EAPMessage();
            }

            message.code = code;
            message.id = id;
            message.length = length;
            message.type = type;

            // Length counts the 5-byte header, so a length of 6 leaves 1 value byte, and a length
            // of 5 or less leaves typeData unset.
            int dataLength = message.length - 5;
            if (dataLength > 0) {
                message.readValueData(dis);
            }

            return message;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected void readValueData(DataInputStream dis) throws Exception {
        int dataLength = length - 5;
        typeData = new byte[dataLength];
        dis.read(typeData);
    }

    /**
     * Returns an empty array instead of null, so toBytes can always append the value.
     */
    protected byte[] getValueData() {
        if (typeData != null) {
            return typeData;
        }
        return new byte[0];
    }

    public String toHexString() {
        byte[] bytes = toBytes();
        return RadiusUtil.getHexString(bytes);
    }

    public byte[] toBytes() {
        // Success and failure carry no type or data: the packet is the 4-byte header {code, id, 0,
        // 4}.
        if (code == CODE_SUCCESS || code == CODE_FAILED) {
            length = 4;
            return new byte[]{code, id, 0, 4};
        }
        // For other codes the length is 5 header bytes plus the value; a TTLS start with value
        // {0x20} gives length 6 and the bytes code, id, 0, 6, 21, 0x20.
        length = 5;
        byte[] valueData = getValueData();
        if (valueData != null) {
            length += valueData.length;
        }

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(code);
            dos.writeByte(id);
            dos.writeShort(length);
            dos.writeByte(type);

            if (valueData != null) {
                dos.write(valueData);
            }

            dos.flush();

            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only if writing throws, which callers then see as a null result.
        return null;
    }

    public List<AVP> getAvps() {
        return avps;
    }

    public void setAvps(List<AVP> avps) {
        this.avps = avps;
    }

    /**
     * Turns this message into an EAP success, so toBytes emits only the 4-byte header; any AVPs
     * are dropped with it.
     */
    public void makeSuccess() {
        this.code = EAPMessage.CODE_SUCCESS;
        this.length = 4;
        this.avps = null;
    }

    /**
     * Same as makeSuccess but with the failure code.
     */
    public void makeFail() {
        this.code = EAPMessage.CODE_FAILED;
        this.length = 4;
        this.avps = null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("code ").append(code);
        sb.append("-");
        // Codes outside 1 to 4 get no label after the dash.
        if (code == CODE_REQUEST) {
            sb.append("EAP request");
        } else if (code == CODE_RESPONSE) {
            sb.append("EAP response");
        } else if (code == CODE_SUCCESS) {
            sb.append("EAP success");
        } else if (code == CODE_FAILED) {
            sb.append("EAP failed");
        }
        sb.append("; id: ").append(id);
        sb.append("; length: ").append(length).append(" (").append(Util.shortToHex(length)).append(")");
        return sb.toString();
    }
}
