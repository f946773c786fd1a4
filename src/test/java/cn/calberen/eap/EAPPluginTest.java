/*
 * Unit tests that call EAPPlugin.handle directly with hand-built Access-Requests. They cover the
 * Message-Authenticator check, Nak handling, MD5 challenge freshness and trimEnd.
 */
package cn.calberen.eap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.calberen.Util;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;

class EAPPluginTest {
    private final EAPPlugin plugin = new EAPPlugin();

    /**
     * Builds an Access-Request with identifier 7, a random authenticator and one EAP-Message, plus
     * a Message-Authenticator with the given 16 bytes unless those are null.
     */
    private static AccessRequest request(byte[] eap, byte[] messageAuthenticator) {
        AccessRequest request = new AccessRequest();
        request.setPacketIdentifier(7);
        request.setAuthenticator(Util.random(16));
        request.addAttribute(new RadiusAttribute(79, eap));
        if (messageAuthenticator != null) {
            request.addAttribute(new RadiusAttribute(80, messageAuthenticator));
        }
        return request;
    }

    private static AccessRequest signed(byte[] eap) {
        AccessRequest request = request(eap, new byte[16]);
        // The zero placeholder goes in first so the HMAC covers the final layout; then its data is
        // replaced in place.
        request.getAttribute(80).setAttributeData(Util.getMessageAuthenticator(request));
        return request;
    }

    @Test
    void rejectsMissingOrWrongMessageAuthenticator() {
        // EAP Response, identifier 1, length 10 = 4 header + 1 type (Identity) + 5 for alice.
        byte[] identity = {2, 1, 0, 10, 1, 'a', 'l', 'i', 'c', 'e'};
        assertEquals(RadiusPacket.ACCESS_CHALLENGE, plugin.handle(signed(identity)).getPacketType());
        assertEquals(RadiusPacket.ACCESS_REJECT, plugin.handle(request(identity, null)).getPacketType());
        assertEquals(RadiusPacket.ACCESS_REJECT, plugin.handle(request(identity, new byte[16])).getPacketType());
    }

    @Test
    void rejectsNakForUnsupportedType() {
        // Nak (type 3) responses asking for type 21, TTLS, or type 25, PEAP; only TTLS gets a
        // challenge.
        byte[] nakForTtls = {2, 2, 0, 6, 3, 21};
        byte[] nakForPeap = {2, 2, 0, 6, 3, 25};
        assertEquals(RadiusPacket.ACCESS_CHALLENGE, plugin.handle(signed(nakForTtls)).getPacketType());
        assertEquals(RadiusPacket.ACCESS_REJECT, plugin.handle(signed(nakForPeap)).getPacketType());
    }

    @Test
    void sendsAFreshMd5Challenge() {
        byte[] nakForMd5 = {2, 2, 0, 6, 3, 4};
        byte[] first = plugin.handle(signed(nakForMd5)).getAttribute(79).getAttributeData();
        byte[] second = plugin.handle(signed(nakForMd5)).getAttribute(79).getAttributeData();
        assertEquals(EAPMessage.TYPE_MD5, first[4]);
        // Bytes 6 to 21 are the 16-byte challenge after the 4-byte header, the type and the
        // value-size; two requests must get different values.
        assertFalse(Arrays.equals(Arrays.copyOfRange(first, 6, 22), Arrays.copyOfRange(second, 6, 22)));
    }

    @Test
    void trimsEmptyAndZeroAvpData() {
        assertEquals(0, EAPPlugin.trimEnd(new byte[0]).length);
        assertEquals(2, EAPPlugin.trimEnd(new byte[]{'a', 'b', 0, 0}).length);
    }
}
