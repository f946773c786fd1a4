/*
 * Answers RADIUS Access-Requests that carry EAP. After checking the Message-Authenticator, it
 * decodes the EAP messages and chooses a reply by EAP type: an identity triggers a TTLS start,
 * while MD5, GTC and TTLS get type-specific handling. The reply is wrapped in an Access-Challenge,
 * Access-Accept or Access-Reject. Conversation state lives in sessionMap, keyed by the hex form of
 * the RADIUS State value handed to the client, so each round trip must echo the State of the
 * previous answer. Sessions are removed once a final verdict is reached, and credentials end in an
 * authenticate call whose status 200 turns the answer into an accept.
 */
package cn.calberen.eap;

import cn.calberen.AuthResponse;
import cn.calberen.Authing;
import cn.calberen.Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusUtil;

public class EAPPlugin {
    private static final Log logger = LogFactory.getLog(EAPPlugin.class);

    /**
     * Sessions by hex State string; an entry is added when a State is first issued and removed on
     * a final verdict or on an MD5 reply.
     */
    private final Map<String, RadiusTTLSSession> sessionMap = new ConcurrentHashMap<>();

    public RadiusPacket handle(AccessRequest accessRequest) {
        // Attribute 80 is the Message-Authenticator; without it the request is rejected before any
        // EAP parsing.
        RadiusAttribute messageAuthenticator = accessRequest.getAttribute(80);
        if (messageAuthenticator == null) {
            logger.error("Missing Message-Authenticator");
            return reject(accessRequest);
        }

        String ma = RadiusUtil.getHexString(messageAuthenticator.getAttributeData());

        // The received value must equal the one recomputed for this request, otherwise the request
        // is rejected.
        if (!ma.equals(Util.getMessageAuthenticatorAsString(accessRequest))) {
            logger.info("Message-Authenticator incorrect. Most probably caused by wrong Shared Secret");
            return reject(accessRequest);
        }

        List<EAPMessage> messages = Util.getEAPAttribute(accessRequest);
        if (messages == null || messages.size() == 0) {
            return reject(accessRequest);
        }

        RadiusPacket response = null;
        // Every EAP message is handled, but only the last answer is returned; if that one is null
        // the request is rejected.
        for (EAPMessage message : messages) {
            response = handle(accessRequest, message);
        }
        return response == null ? reject(accessRequest) : response;
    }

    public RadiusPacket handle(AccessRequest accessRequest, EAPMessage message) {
        logger.info("Start handling EAPMessage:" + message);
        RadiusTTLSSession session = null;
        // A request without State, or with a State no longer in the map, proceeds with no session.
        String stateString = accessRequest.getAttributeValue("State");
        if (stateString != null) {
            session = sessionMap.get(stateString);
        }

        int responseType = message.type;
        // In a NAK the first value byte names the type the client wants instead, e.g. 4 for MD5.
        // The branches below switch on that proposed type while message.type still marks the
        // message as a NAK.
        if (message.type == EAPMessage.TYPE_NAK) {
            logger.info("EAP NAK Received");
            if (message.typeData.length > 0) {
                responseType = message.typeData[0];
                logger.info("Proposed EAP:" + responseType);
            }
        }

        // The default answer is a challenge that copies the request authenticator; the MD5 and
        // authentication paths replace or retype it.
        RadiusPacket answer = new RadiusPacket(RadiusPacket.ACCESS_CHALLENGE, accessRequest.getPacketIdentifier());
        answer.setAuthenticator(accessRequest.getAuthenticator());

        EAPMessage responseMessage = null;
        if (responseType == EAPMessage.TYPE_IDENTITY) {
            responseMessage = getDefEAPMessage();
        } else if (responseType == EAPMessage.TYPE_TTLS) {
            // With no session the TTLS exchange is just starting, so a start message is sent;
            // later rounds go to the session's own handler.
            if (session == null) {
                TTLSEAPMessage tlsResponseMessage = new TTLSEAPMessage();
                tlsResponseMessage.asStart();
                responseMessage = tlsResponseMessage;
            } else {
                responseMessage = session.handle(message);
            }

        } else if (responseType == EAPMessage.TYPE_MD5 && message.type == EAPMessage.TYPE_NAK) {
            // A NAK proposing MD5 gets a new message holding fresh random challenge bytes, which
            // are stored in the session further down.
            responseMessage = new MD5EAPMessage();
        } else if (responseType == EAPMessage.TYPE_MD5) {
            // An MD5 reply is only checked against a challenge saved in the session. The session
            // is removed before the check, so each challenge gets a single attempt.
            if (session == null || session.md5Challenge == null) {
                return reject(accessRequest);
            }
            sessionMap.remove(stateString);
            try {
                // md5(identifier, password, challenge)
                MessageDigest md5 = MessageDigest.getInstance("MD5");

                // The digest covers the one id byte, the fixed password literal, then the
                // challenge, in that order. Its hex form is compared with the hex of the client's
                // value bytes.
                md5.update(message.id);
                byte[] pwdBytes = "123456".getBytes(StandardCharsets.US_ASCII);
                md5.update(pwdBytes);
                md5.update(session.md5Challenge);
                byte[] res = md5.digest();

                String s = RadiusUtil.getHexString(res);
                System.out.println("server calc md5:" + s);

                String requestMd5 = RadiusUtil.getHexString(message.typeData);
                System.out.println("reqeust md5:" + requestMd5);


                if (s.equals(requestMd5)) {
                    // On a match, a fresh Access-Accept carries an EAP success with an id one
                    // above the request's. It also carries a zero Message-Authenticator
                    // placeholder that is then overwritten with the value computed from the
                    // assembled packet.
                    answer = new RadiusPacket(RadiusPacket.ACCESS_ACCEPT, accessRequest.getPacketIdentifier());
                    answer.setAuthenticator(accessRequest.getAuthenticator());
                    answer.addAttribute("Reply-Message", "Welcome " + accessRequest.getUserName() + "!");
                    responseMessage = new EAPMessage();
                    responseMessage.code = EAPMessage.CODE_SUCCESS;
                    responseMessage.id = (byte) (message.id + 1);

                    RadiusAttribute attribute = new RadiusAttribute(79, responseMessage.toBytes());
                    answer.addAttribute(attribute);
                    byte[] empty = new byte[16];
                    RadiusAttribute attributeAuth = new RadiusAttribute(80, empty);
                    answer.addAttribute(attributeAuth);

                    byte[] messageAuthenticator = Util.getMessageAuthenticator(answer);
                    attributeAuth.setAttributeData(messageAuthenticator);
                } else {
                    // A mismatch answers with a bare Access-Reject.
                    answer = new RadiusPacket(RadiusPacket.ACCESS_REJECT, accessRequest.getPacketIdentifier());
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // This branch returns here, so no State attribute or EAP challenge is added.
            return answer;
        } else if (responseType == EAPMessage.TYPE_GTC) {
            responseMessage = new GTCEAPMessage();
            if (message.type != EAPMessage.TYPE_NAK) {
                String userName = accessRequest.getUserName();
                String password = new String(message.getValueData());
                authWithAuthing(answer, responseMessage, userName, password);
            }
        } else {
            // Unsupported types leave responseMessage null, and the null return below becomes a
            // reject in the caller when it is the last message.
            logger.error("EAP type not supported. Proposed type:" + responseType);
        }

        if (responseMessage == null) {
            return null;
        }

        // Subclasses leave code at 0, which is turned into a request; a success or failure code
        // already set by the GTC check is kept.
        if (responseMessage.code == 0) {
            responseMessage.code = EAPMessage.CODE_REQUEST;
        }
        // The reply id is the request id plus one, wrapping within a byte: 5 becomes 6 and 255
        // becomes 0.
        responseMessage.id = (byte) (message.id + 1);

        // add state
        byte[] state;
        // A first round gets 16 random State bytes and a new session stored under their hex form.
        // Later rounds drop the first two characters of the incoming State string and decode the
        // rest back into bytes to echo them.
        if (session == null) {
            state = Util.random(16);
            session = new RadiusTTLSSession();
            stateString = RadiusUtil.getHexString(state);
            sessionMap.put(stateString, session);
        } else {
            state = Util.hexToData(stateString.substring(2));
        }
        // The challenge bytes are kept so the client's MD5 reply can be checked in the next round.
        if (responseMessage instanceof MD5EAPMessage) {
            session.md5Challenge = responseMessage.typeData;
        }
        RadiusAttribute attributeState = new RadiusAttribute(24, state);
        answer.addAttribute(attributeState);

        // The Message-Authenticator starts as 16 zero bytes and is filled in only after every
        // other attribute is added, since it is computed from the whole packet.
        byte[] empty = new byte[16];
        RadiusAttribute attributeAuth = new RadiusAttribute(80, empty);
        answer.addAttribute(attributeAuth);

        List<AVP> avps = responseMessage.getAvps();
        // AVPs on the reply supply credentials, with code 1 read as the user name and code 2 as
        // the password. If either is missing, the reply becomes an EAP failure; either way the
        // session ends.
        if (avps != null && avps.size() > 0) {
            sessionMap.remove(stateString);
            String userName = getAVPDataAsString(avps, 1);
            String password = getAVPDataAsString(avps, 2);
            if (userName != null && password != null) {
                authWithAuthing(answer, responseMessage, userName, password);
            } else {
                responseMessage.makeFail();
            }
        } else if (responseMessage instanceof TTLSEAPMessage) {
            // A TTLS reply wrapping an inner GTC message that holds a token is authenticated with
            // the user name kept in the session, after which the session ends.
            if (((TTLSEAPMessage) responseMessage).getInnerMessage() instanceof GTCEAPMessage) {
                GTCEAPMessage gtcMessage = (GTCEAPMessage) ((TTLSEAPMessage) responseMessage).getInnerMessage();
                if (gtcMessage.getGTC() != null) {
                    authWithAuthing(answer, responseMessage, session.getUserName(), gtcMessage.getGTC());
                    sessionMap.remove(stateString);
                }
            }
        }

        logger.info("Sending response EAPMessage:" + responseMessage);
        // Serialization happens after any makeSuccess or makeFail, so the final code and length
        // are what go into the EAP attributes.
        List<RadiusAttribute> eapAttributes = Util.breakEapMessage(responseMessage.toBytes());
        for (RadiusAttribute eapAttribute : eapAttributes) {
            answer.addAttribute(eapAttribute);
        }
        byte[] messageAuthenticator = Util.getMessageAuthenticator(answer);
        attributeAuth.setAttributeData(messageAuthenticator);

        return answer;
    }

    /**
     * Status 200 from the authenticate call makes the answer an Access-Accept and the EAP reply a
     * success. Anything else gives an Access-Reject with the returned reason and an EAP failure.
     * Only the packet type changes, so attributes already added stay.
     */
    private void authWithAuthing(RadiusPacket answer, EAPMessage responseMessage, String userName, String password) {
        AuthResponse response = Authing.authenticate(userName, password);
        int type = response.getCode() == 200
                ? RadiusPacket.ACCESS_ACCEPT
                : RadiusPacket.ACCESS_REJECT;
        answer.setPacketType(type);
        if (answer.getPacketType() == RadiusPacket.ACCESS_ACCEPT) {
            answer.addAttribute("Reply-Message", "Welcome " + userName + "!");
            responseMessage.makeSuccess();
        } else {
            answer.addAttribute("Reply-Message", "Auth failed for " + userName + ". Reason:" + response.getMessage());
            responseMessage.makeFail();
        }
        logger.info("Answer:\n" + answer);
    }

    /**
     * A bare Access-Reject with only the request identifier; no attributes or authenticator are
     * set.
     */
    private RadiusPacket reject(RadiusPacket request) {
        return new RadiusPacket(RadiusPacket.ACCESS_REJECT, request.getPacketIdentifier());
    }

    /**
     * With the local setting fixed to "ttls", this returns a TTLS start message.
     */
    private EAPMessage getDefEAPMessage() {
        EAPMessage message = null;
        String DEF_EAP = "ttls";
        if (DEF_EAP.equals("ttls")) {
            TTLSEAPMessage tlsResponseMessage = new TTLSEAPMessage();
            tlsResponseMessage.asStart();
            message = tlsResponseMessage;
        } else if (DEF_EAP.equals("md5")) {
            message = new MD5EAPMessage();
        }
        return message;
    }

    /**
     * Returns the first AVP with the given code as UTF-8 text without trailing zero bytes, or null
     * when no AVP has that code.
     */
    private String getAVPDataAsString(List<AVP> list, int code) {
        for (AVP avp : list) {
            if (avp.getCode() == code) {
                return new String(trimEnd(avp.getData()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * Drops trailing zero bytes: {0x61, 0x62, 0, 0} becomes {0x61, 0x62}, and an empty or all-zero
     * array gives an empty array. The array must not be null.
     */
    public static byte[] trimEnd(byte[] array) {
        int index = array.length - 1;
        while (index >= 0 && array[index] == 0) {
            index--;
        }
        if (index < 0) {
            return new byte[0];
        }

        byte[] res = new byte[index + 1];
        System.arraycopy(array, 0, res, 0, res.length);
        return res;
    }
}
