/*
 * Reads one attribute from a stream after the caller has already consumed its four-byte code. The
 * attribute is a flags byte, a three-byte big-endian length, an optional vendor id, the data, then
 * padding to a four-byte boundary.
 */
package cn.calberen.eap;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AVP {
    private static final Log logger = LogFactory.getLog(AVP.class);

    private int code;
    private int length;
    private byte[] data;

    public static List<AVP> parse(int code, DataInputStream dis) {
        List<AVP> list = new ArrayList<>();
        try {
            byte flag = dis.readByte();
            int length = ((dis.readByte() & 0xff) << 16) | ((dis.readByte() & 0xff) << 8) | (dis.readByte() & 0xff);
            // The length covers 8 header bytes (4 code, 1 flags, 3 length), so a length of 13
            // leaves 5 data bytes. When flag bit 0x80 is set, a four-byte vendor id follows and 12
            // bytes are taken off instead.
            int dataLength = length - 8;

            if ((flag & 0x80) != 0) {
                int vendorId = dis.readInt();
                logger.info("ignoring vendor avp:" + vendorId);
                dataLength = length - 12;
            }

            AVP avp = new AVP();
            avp.code = code;
            avp.length = length;
            avp.data = new byte[dataLength];
            dis.read(avp.data);
            list.add(avp);

            // padding to 4-octets
            int padding = (4 - (dataLength) % 4) % 4;
            // Padding counts data bytes only: 5 data bytes give (4 - 1) % 4 = 3 skipped bytes,
            // while 8 give 0.
            dis.skip(padding);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    public int getCode() {
        return code;
    }

    public int getLength() {
        return length;
    }

    public byte[] getData() {
        return data;
    }
}
