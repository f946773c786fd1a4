/*
 * Turns a sequence of attributes, each led by a four-byte code, into one EAP reply. An embedded
 * EAP packet under code 0x4f yields a GTC message at once. Codes 1 and 2 are gathered as AVPs on a
 * TTLS message that is returned when the data runs out.
 */
package cn.calberen.eap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InnerHandler {

    private static final Log logger = LogFactory.getLog(InnerHandler.class);

    public static EAPMessage parse(byte[] data) {
        try {
            TTLSEAPMessage result = new TTLSEAPMessage();
            List<AVP> avps = new ArrayList<>();
            result.setAvps(avps);

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            while (dis.available() > 0) {
                int code = dis.readInt();
                // Parsing stops at the first code other than 1, 2 or 0x4f, returning the AVPs
                // collected so far.
                if (!supported(code)) {
                    return result;
                }

                if (code == 0x4f) {
                    // skip the AVP flags and length
                    dis.readInt();

                    // The EAP packet follows the four skipped bytes directly, and its own length
                    // field decides how much is read.
                    EAPMessage requestMessage = EAPMessage.readFromBytes(dis);
                    // An inner identity becomes a GTC message carrying the user name, with an id
                    // one above the inner request's.
                    if (requestMessage.type == EAPMessage.TYPE_IDENTITY) {
                        GTCEAPMessage innerEAP = new GTCEAPMessage();
                        innerEAP.setUserName(((IdentityEAPMessage) requestMessage).getIdentity());
                        innerEAP.id = (byte) (requestMessage.id + 1);
                        return innerEAP;
                    } else if (requestMessage.type == EAPMessage.TYPE_GTC) {
                        // An inner GTC reply's value bytes are the token, decoded as UTF-8.
                        GTCEAPMessage innerEAP = new GTCEAPMessage();
                        innerEAP.id = (byte) (requestMessage.id + 1);
                        String gtc = new String(requestMessage.getValueData(), StandardCharsets.UTF_8);
                        innerEAP.setGTC(gtc);
                        return innerEAP;
                    } else {
                        // Other inner types are logged, and the loop reads on from the current
                        // position.
                        logger.error("Inner EAP failed for type:" + requestMessage.type);
                    }
                } else {
                    // AVP.parse consumes the rest of the attribute including its padding, so the
                    // next read starts at the next code.
                    List<AVP> avp = AVP.parse(code, dis);
                    if (avp != null) {
                        avps.addAll(avp);
                    }
                }
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean supported(int code) {
        return code == 0x01 || code == 0x02 || code == 0x4f;
    }
}
