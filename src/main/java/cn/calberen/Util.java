/*
 * Static helpers that compute the RADIUS Message-Authenticator, join and split EAP-Message
 * attributes, and build, pad and format byte arrays.
 */
package cn.calberen;

import cn.calberen.eap.EAPMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusUtil;

public class Util {
    public static String getMessageAuthenticatorAsString(AccessRequest request) {
        return RadiusUtil.getHexString(getMessageAuthenticator(request));
    }

    /**
     * HMAC-MD5 with the shared secret over the packet as sent, the Message-Authenticator zeroed.
     */
    public static byte[] getMessageAuthenticator(RadiusPacket packet) {
        try {
            // Attributes are serialised first because the header's length field needs their total
            // size; attribute 80 is replaced by 16 zero bytes at the same place.
            ByteArrayOutputStream attributes = new ByteArrayOutputStream();
            for (Object o : packet.getAttributes()) {
                RadiusAttribute attribute = (RadiusAttribute) o;
                if (attribute.getAttributeType() == 80) {
                    attributes.write(new RadiusAttribute(80, new byte[16]).writeAttribute());
                } else {
                    attributes.write(attribute.writeAttribute());
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(packet.getPacketType());
            dos.writeByte(packet.getPacketIdentifier());
            // The length is the 20-byte header plus the attributes: a 12-byte EAP-Message (14-byte
            // attribute) and the 18-byte Message-Authenticator give 52.
            dos.writeShort(RadiusPacket.RADIUS_HEADER_LENGTH + attributes.size());
            dos.write(packet.getAuthenticator());
            attributes.writeTo(dos);

            Mac mac = Mac.getInstance("HmacMD5");
            // Keyed with the same secret setting that SecurityServer gives every client.
            mac.init(new SecretKeySpec(Settings.get("secret").getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            return mac.doFinal(bos.toByteArray());
        } catch (IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            // These checked exceptions become unchecked, so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    public static List<EAPMessage> getEAPAttribute(AccessRequest request) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // An EAP message longer than one attribute arrives split over several type 79 attributes,
        // so their data is joined in order before parsing.
        for (Object o : request.getAttributes(79)) {
            bos.writeBytes(((RadiusAttribute) o).getAttributeData());
        }
        return EAPMessage.readFromBytes(bos.toByteArray());
    }

    public static List<RadiusAttribute> breakEapMessage(byte[] data) {
        List<RadiusAttribute> attributes = new ArrayList<>();
        // A RADIUS attribute holds at most 253 data bytes: 600 bytes give parts of 253, 253 and
        // 94, and empty data gives no attribute.
        for (int i = 0; i < data.length; i += 253) {
            attributes.add(new RadiusAttribute(79, Arrays.copyOfRange(data, i, Math.min(i + 253, data.length))));
        }
        return attributes;
    }

    public static byte[] hexToData(String hex) {
        // Two hex digits per byte: "0aff" gives 0x0a, 0xff; an odd last digit is dropped.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static byte[] random(int n) {
        byte[] data = new byte[n];
        // Draws from the generator in EAPMessage's static random field.
        EAPMessage.random.nextBytes(data);
        return data;
    }

    public static String shortToHex(short s) {
        // Masked so the output is four unsigned digits: (short) -1 gives "0xffff".
        return String.format("0x%04x", s & 0xffff);
    }

    public static String byteToHex(byte b) {
        return String.format("0x%02x", b & 0xff);
    }

    public static String intToHex(int i) {
        return String.format("0x%08x", i);
    }

    public static byte[] HMACSHA256(byte[] data, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    public static byte[] concatenateBytes(byte[] a, byte[] b) {
        byte[] res = new byte[a.length + b.length];
        System.arraycopy(a, 0, res, 0, a.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }

    /**
     * Writes the low 24 bits big-endian: 0x012345 writes 01 23 45, and higher bits are lost.
     */
    public static void writeIntAsThreeBytes(DataOutputStream dos, int value) throws IOException {
        dos.writeByte(value >> 16);
        dos.writeByte(value >> 8);
        dos.writeByte(value);
    }

    /**
     * Pads data with pad up to a multiple of n; unchanged when it is one already.
     */
    public static byte[] makeMultipleOf(byte[] data, int n, byte pad) {
        // Rounds the length up: 5 bytes with n = 8 give 8 (3 pad bytes), 16 with n = 16 stay 16,
        // and empty data stays empty.
        byte[] res = Arrays.copyOf(data, (data.length + n - 1) / n * n);
        Arrays.fill(res, data.length, res.length, pad);
        return res;
    }
}
