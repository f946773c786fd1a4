/*
 * Runs the server side of a TLS 1.2 handshake carried inside EAP-TTLS messages, then decrypts
 * client application data and answers with encrypted inner EAP requests. handle(EAPMessage)
 * unwraps the TTLS payload and feeds it record by record to handle(DataInputStream), which
 * switches on the state field and advances it as each handshake step is read or built. ClientHello
 * and ClientKeyExchange supply the randoms and pre-master secret from which calculateMasterSecret
 * fills the master secret and the six key arrays. The Finished, alert and app data helpers then
 * use those arrays for AES-CBC and HMAC-SHA1. Two SHA-256 transcript digests collect the handshake
 * messages; one is consumed when checking the client Finished and the other when building the
 * server Finished, so calls must follow the handshake order.
 */
package cn.calberen.eap;

import cn.calberen.Util;
import cn.calberen.tls.ClientHelloHandShake;
import cn.calberen.tls.ClientKeyExchangeHandShake;
import cn.calberen.tls.HandShake;
import cn.calberen.tls.ServerCertHandShake;
import cn.calberen.tls.ServerHelloHandShake;
import cn.calberen.tls.ServerKeyExchangeHandShake;
import cn.calberen.tls.TLSRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A TTLS state represent the current tls session.
 * <p>
 * This is designed for specific usage and may not meet the generic usage.
 *
 */
public class RadiusTTLSSession {
    /**
     * Handshake steps held in state, numbered in handshake order; handle(DataInputStream) picks
     * its branch by this value.
     */
    private static final int STATE_STARTED = 0;//start point

    private static final int STATE_CLIENT_HELLO = 1;//received client hello. construct server hello.

    private static final int STATE_SERVER_HELLO = 2;//sent server hello. construct certificate

    private static final int STATE_SERVER_HELLO_ACK = 3;

    private static final int STATE_SERVER_CERTIFICATE = 4;//sent server certificate. construct server key exchange if necessary.

    private static final int STATE_SERVER_KEY_EXCHANGE = 5;//sent server key exchange. construct server hello done.

    private static final int STATE_SERVER_HELLO_DONE = 6;


    private static final int STATE_CLIENT_KEY_EXCHANGE = 7;//received client key exchange. generate master secret.

    private static final int STATE_CLIENT_CHANGE_CIPHER_SPEC = 8;//received client change cipher spec.

    private static final int STATE_CLIENT_HANDSHAKE_FINISHED = 9;//received client handshake finished.

    private static final int STATE_SERVER_CHANGE_CIPHER_SPEC = 10;//send server change cipher spec.

    private static final int STATE_SERVER_HANDSHAKE_FINISHED = 11;//send server handshake finished.

    private static final Log logger = LogFactory.getLog(RadiusTTLSSession.class);
    /**
     * Starts at STATE_STARTED, so the first record read must be a ClientHello;
     * handle(DataInputStream) only ever moves it to a higher step.
     */
    private int state = STATE_STARTED;
    /**
     * Client random at client hello handshake
     */
    public byte[] clientRandom;
    /**
     * Server random at server hello handshake
     */

    public byte[] serverRandom;
    /**
     * master secret generated from client random,server random,pre master secret generated from received client key exchange handshake.
     */
    public byte[] masterSecret;
    /**
     * Challenge of the EAP MD5-Challenge request sent in this conversation
     */
    public byte[] md5Challenge;


    /**
     * Key material filled by calculateMasterSecret from the key expansion output: 20-byte
     * HMAC-SHA1 keys, 16-byte AES keys and 16-byte IVs. The array sizes fix how many bytes are
     * copied into each.
     */
    public byte[] clientWriteKeyMac = new byte[20];

    public byte[] serverWriteKeyMac = new byte[20];

    public byte[] clientWriteKey = new byte[16];

    public byte[] serverWriteKey = new byte[16];

    public byte[] clientWriteIV = new byte[16];

    public byte[] serverWriteIV = new byte[16];

    /**
     * Transcript hashes of the handshake messages. Both receive the same bytes until the client
     * Finished is checked, which consumes digestClient; only digestServer then also gets the
     * client Finished plaintext, so the server Finished hash covers it.
     */
    private MessageDigest digestClient;
    private MessageDigest digestServer;
    private String userName;


    /**
     * Record sequence numbers for the app data MACs. clientSequence rises by one after each client
     * app data record whose MAC matches, and serverSequence rises after each server app data
     * record built. The Finished MACs use sequence 0, and these counters start one past it.
     */
    private int clientSequence = 1;
    private int serverSequence = 1;

    {
        // If SHA-256 is unavailable, the stack trace is printed and both digests stay null. Later
        // digest updates then throw inside handle, and the message yields null.
        try {
            digestClient = MessageDigest.getInstance("SHA-256");
            digestServer = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the reply for one incoming EAP message. It returns null when the message is not
     * TTLS, when nothing needs a reply yet, or when any step throws; the exception is only
     * printed.
     */
    public TTLSEAPMessage handle(EAPMessage message) {

        if (!(message instanceof TTLSEAPMessage)) {
            return null;
        }
        try {
            TTLSEAPMessage ttlseapMessage = (TTLSEAPMessage) message;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ttlseapMessage.typeData));
            // The first type-data byte holds the TTLS flags. Any nonzero value is taken to mean a
            // four-byte total length follows, and reading it leaves the stream at the first TLS
            // record.
            int flag = dis.readByte();
            if (flag != 0x00) {
                ttlseapMessage.messageLength = dis.readInt();
            }

            TTLSEAPMessage response = null;

            // One EAP message can carry several TLS records, e.g. ClientKeyExchange,
            // ChangeCipherSpec and Finished together. Branches that return null let the loop read
            // the next record under the advanced state, and the first non-null reply ends the
            // call.
            do {
                response = handle(dis);
                if (response != null) {
                    return response;
                }
            } while (dis.available() > 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;


    }

    /**
     * Reads the next record or builds the next server message for the current state, advancing
     * state as it goes. Returns null when there is nothing to send yet.
     */
    private TTLSEAPMessage handle(DataInputStream dis) throws Exception{
        if (state == STATE_STARTED) {
            //handle client hello
            TLSRecord record = TLSRecord.inflate(dis);
            // When inflate yields no record, no reply is produced and state stays at
            // STATE_STARTED.
            if (record == null) {
                return null;
            }
            // Only a handshake record is acted on. Its raw bytes go into both transcripts first,
            // since every later handshake message is appended after them in wire order.
            if (record.type == TLSRecord.TYPE_HANDSHAKE) {
                //handShake
                digestClient.update(record.handShakeData);
                digestServer.update(record.handShakeData);
                HandShake handShake = record.handShake;
                if (handShake == null) {
                    return null;
                }
                if (handShake instanceof ClientHelloHandShake) {
                    logger.info("Received ClientHello. Constructing ServerHello");
                    //start to construct message

                    ClientHelloHandShake clientHelloHandShake = (ClientHelloHandShake) handShake;
                    // Kept for the master secret seed, where it precedes serverRandom, and for the
                    // key expansion seed, where it follows it.
                    clientRandom = clientHelloHandShake.getClientRandom();


                    logger.info("Returning ServerHello");
                    // The three server messages are built in one pass and merged into a single
                    // reply, and their transcript updates happen in this order. State is moved
                    // before each build and ends at STATE_SERVER_HELLO_DONE, ready for the
                    // ClientKeyExchange.
                    state = STATE_SERVER_HELLO;

                    TTLSEAPMessage hello = constructServerHello(clientHelloHandShake);


                    state = STATE_SERVER_CERTIFICATE;
                    TTLSEAPMessage cert = constructServerCertificate();

                    state = STATE_SERVER_HELLO_DONE;

                    TTLSEAPMessage done = constructServerHelloDone();

                    return TTLSEAPMessage.merge(new TTLSEAPMessage[]{hello, cert, done});

                }

            }


        } else if (state == STATE_SERVER_HELLO) {
            // Sends the certificate on its own; the next call picks the key exchange or HelloDone
            // branch.
            state = STATE_SERVER_CERTIFICATE;
            logger.info("Constructing server certificate");
            return constructServerCertificate();
        } else if (state == STATE_SERVER_CERTIFICATE) {
            // The key exchange message is sent only when the static
            // ServerHelloHandShake.cipherChosen holds 0xC013. Any other value skips straight to
            // HelloDone.
            if (ServerHelloHandShake.cipherChosen == 0xC013) {
                state = STATE_SERVER_KEY_EXCHANGE;
                return constructServerKeyExchange();
            } else {
                state = STATE_SERVER_HELLO_DONE;
                logger.info("Sending ServerHelloDone");
                return constructServerHelloDone();
            }

        } else if (state == STATE_SERVER_KEY_EXCHANGE) {

            state = STATE_SERVER_HELLO_DONE;
            return constructServerHelloDone();
        } else if (state == STATE_SERVER_HELLO_DONE) {
            //wait for client key exchange

            if (dis.available() > 0) {

                TLSRecord record = TLSRecord.inflate(dis);


                // Only a ClientKeyExchange is accepted here. Its bytes join both transcripts
                // before the master secret is derived, and state advances so the next record in
                // the same message is read as ChangeCipherSpec. Any other record is consumed and
                // ignored with state unchanged, and this branch always returns null.
                if (record.handShake instanceof ClientKeyExchangeHandShake) {
                    digestClient.update(record.handShakeData);
                    digestServer.update(record.handShakeData);

                    ClientKeyExchangeHandShake shake = (ClientKeyExchangeHandShake) record.handShake;
                    calculateMasterSecret(shake.getPreMasterSecret());


                    state = STATE_CLIENT_KEY_EXCHANGE;
                    logger.info("Received Client Key Exchange");
                }
            }

        } else if (state == STATE_CLIENT_KEY_EXCHANGE) {
            //Read client change cipher spec
            TLSRecord record = TLSRecord.inflate(dis);
            // Reads one byte past the record, which is logged as the change cipher spec value.
            // State advances only for a record of the change cipher spec type.
            int definedBySpec = dis.readByte();
            if (record.type == TLSRecord.TYPE_CHANGE_CIPHER_SPEC) {
                state = STATE_CLIENT_CHANGE_CIPHER_SPEC;
            }

            logger.info("Received Client Change Cipher Spec:" + definedBySpec);
        } else if (state == STATE_CLIENT_CHANGE_CIPHER_SPEC) {
            //receive client handshakedone
            //record header: content type and protocol version
            dis.readByte();
            dis.readByte();
            dis.readByte();
            // After the three skipped header bytes (content type and two version bytes) comes the
            // two-byte record length. The expected 64 is a 16-byte IV plus 48 bytes of ciphertext;
            // any other value is only logged.
            int length = dis.readShort();
            if (length != 64) {
                logger.warn("Client finish. data length should be 64 but is " + length);
            }
            byte[] iv = new byte[16];
            dis.read(iv);
            // The rest of the record is ciphertext. A length below 16 makes the array size
            // negative and throws, which handle(EAPMessage) catches.
            byte[] data = new byte[length - iv.length];
            dis.read(data);

            // State is set before verification, so a failed check leaves it at
            // STATE_CLIENT_HANDSHAKE_FINISHED, which no branch handles. Every later call then
            // returns null.
            state = STATE_CLIENT_HANDSHAKE_FINISHED;

            boolean valid = verifyClientFinish(iv, data);
            if (valid) {
                // On success, the ChangeCipherSpec and the encrypted server Finished go out merged
                // in one reply. verifyClientFinish must run first, since it adds the client
                // Finished to digestServer, which constructServerFinished then hashes.
                state = STATE_SERVER_CHANGE_CIPHER_SPEC;
                logger.info("Client handshake finish verified");

                TTLSEAPMessage changeCipher = constructServerChangeCipher();


                state = STATE_SERVER_HANDSHAKE_FINISHED;
                TTLSEAPMessage finish = constructServerFinished();

                return TTLSEAPMessage.merge(new TTLSEAPMessage[]{changeCipher, finish});
            }else{
                logger.error("Client handshake finish verification failed");
            }


        } else if (state == STATE_SERVER_CHANGE_CIPHER_SPEC) {
            state = STATE_SERVER_HANDSHAKE_FINISHED;
            logger.info("Sending server handshake finished");
            return constructServerFinished();
        } else if (state == STATE_SERVER_HANDSHAKE_FINISHED) {
            TLSRecord record = TLSRecord.inflate(dis);


            // After the handshake, each client record is a header, then a 16-byte IV, then
            // record.length - 16 bytes of AES-CBC ciphertext. That ciphertext is decrypted with
            // the client write key before its type is checked.
            byte[] iv = new byte[16];
            dis.read(iv);
            byte[] data = new byte[record.length - iv.length];
            dis.read(data);

            byte[] decrypted = decryptClientData(iv, data);
            // An alert record has its MAC checked and its level and type logged, and no reply
            // follows.
            if (record.type == TLSRecord.TYPE_CLOSE) {
                //tls alert
                verifyClientClose(iv, decrypted);
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(decrypted));
                int alertLevel = d.readByte();
                int alertType = d.readByte();

                logger.error("Client close received. alert level:" + alertLevel + " alert type:" + alertType);

            } else if (record.type == TLSRecord.TYPE_APP_DATA) {

                logger.info("Decrypted client app data: " + decrypted.length + " bytes");
                // A record whose MAC fails is dropped with no reply and without advancing
                // clientSequence, so the next record is checked against the same number.
                if (!verifyClientAppData(decrypted)) {
                    return null;
                }
                clientSequence++;
                // The decrypted bytes are passed to InnerHandler.parse as they are, and the reply
                // depends on the kind of message it returns.
                EAPMessage inner = InnerHandler.parse(decrypted);
                if (inner == null) {
                    //not supported
                    logger.error("inner EAP not supported");
                } else if (inner instanceof TTLSEAPMessage) {
                    return (TTLSEAPMessage) inner;
                } else if (inner instanceof GTCEAPMessage) {
                    // A GTC message with a GTC value is wrapped as the inner message of a new TTLS
                    // reply. One without it supplies the user name, kept for getUserName, and is
                    // sent back to the client as an encrypted request.
                    GTCEAPMessage gtcMessage = (GTCEAPMessage) inner;
                    if(gtcMessage.getGTC()!=null) {
                        TTLSEAPMessage res = new TTLSEAPMessage();
                        res.setInnerMessage(inner);
                        return res;
                    }else {
                        userName = gtcMessage.getUserName();
                        return constructServerAppData(inner);
                    }
                }


            }
        }
        return null;
    }


    /**
     * Builds the ServerHello record and takes serverRandom from it for key derivation. The
     * transcripts are updated only after toBytes, from record.handShakeData.
     */
    private TTLSEAPMessage constructServerHello(HandShake clientHello) {
        TTLSEAPMessage message = new TTLSEAPMessage();
        ServerHelloHandShake handShake = new ServerHelloHandShake();

        serverRandom = handShake.serverRandom;
        TLSRecord record = new TLSRecord();

        record.type = TLSRecord.TYPE_HANDSHAKE;

        record.handShake = handShake;

        byte[] recordData = record.toBytes(this);
        digestClient.update(record.handShakeData);
        digestServer.update(record.handShakeData);
        
        message.setMessageData(recordData);

        return message;
    }

    /**
     * Same sequence for the certificate message: serialize, append record.handShakeData to both
     * transcripts, then wrap.
     */
    private TTLSEAPMessage constructServerCertificate() {
        TTLSEAPMessage message = new TTLSEAPMessage();
        HandShake handShake = new ServerCertHandShake();
        TLSRecord record = new TLSRecord();
        record.type = TLSRecord.TYPE_HANDSHAKE;
        record.handShake = handShake;
        byte[] recordData = record.toBytes(this);
        digestClient.update(record.handShakeData);
        digestServer.update(record.handShakeData);
        message.setMessageData(recordData);
        return message;
    }


    /**
     * Builds the key exchange record; unlike the other handshake builders here, it does not update
     * the transcripts.
     */
    private TTLSEAPMessage constructServerKeyExchange() {
        TTLSEAPMessage message = new TTLSEAPMessage();
        HandShake handShake = new ServerKeyExchangeHandShake();
        TLSRecord record = new TLSRecord();
        record.type = TLSRecord.TYPE_HANDSHAKE;
        record.handShake = handShake;
        byte[] recordData = record.toBytes(this);
        message.setMessageData(recordData);
        return message;
    }


    /**
     * ServerHelloDone carries only the handshake type. Its bytes end the server's part of the
     * transcript before the ClientKeyExchange is added.
     */
    private TTLSEAPMessage constructServerHelloDone() {
        TTLSEAPMessage message = new TTLSEAPMessage();
        HandShake handShake = new HandShake();
        handShake.type = HandShake.TYPE_DONE;

        TLSRecord record = new TLSRecord();
        record.type = TLSRecord.TYPE_HANDSHAKE;
        record.handShake = handShake;

        byte[] recordData = record.toBytes(this);
        digestClient.update(record.handShakeData);
        digestServer.update(record.handShakeData);

        message.setMessageData(recordData);
        return message;
    }

    /**
     * ChangeCipherSpec is not a handshake message, so it is serialized without any transcript
     * update.
     */
    private TTLSEAPMessage constructServerChangeCipher() {
        TTLSEAPMessage message = new TTLSEAPMessage();
        TLSRecord record = new TLSRecord();

        record.type = TLSRecord.TYPE_CHANGE_CIPHER_SPEC;

        byte[] recordData = record.toBytes(this);
        message.setMessageData(recordData);
        return message;
    }

    /**
     * Derives the 48-byte master secret and the key block with the TLS 1.2 PRF over HMAC-SHA256,
     * writing masterSecret and the six key arrays. Both randoms must already be set. On failure
     * the stack trace is printed and the fields keep their previous contents.
     */
    private void calculateMasterSecret(byte[] preMasterSecret) {


        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.write("master secret".getBytes());
            dos.write(clientRandom);
            dos.write(serverRandom);
            byte[] seed = bos.toByteArray();
            // PRF expansion keyed with the pre-master secret: A(1)=HMAC(seed), A(2)=HMAC(A(1)),
            // and each output block is HMAC(A(i)+seed). Two 32-byte blocks give 64 bytes, and the
            // first 48 (p1 plus half of p2) form the master secret.
            byte[] a1 = Util.HMACSHA256(seed, preMasterSecret);
            byte[] a2 = Util.HMACSHA256(a1, preMasterSecret);
            byte[] p1 = Util.HMACSHA256(Util.concatenateBytes(a1, seed), preMasterSecret);
            byte[] p2 = Util.HMACSHA256(Util.concatenateBytes(a2, seed), preMasterSecret);
            byte[] halfp2 = new byte[p2.length / 2];
            System.arraycopy(p2, 0, halfp2, 0, halfp2.length);
            masterSecret = Util.concatenateBytes(p1, halfp2);


            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            // Key expansion puts serverRandom before clientRandom, the reverse of the master
            // secret seed.
            dos.write("key expansion".getBytes());
            dos.write(serverRandom);
            dos.write(clientRandom);
            seed = bos.toByteArray();
            // Four blocks keyed with the master secret give 128 bytes, of which 104 are used
            // below.
            a1 = Util.HMACSHA256(seed, masterSecret);
            a2 = Util.HMACSHA256(a1, masterSecret);
            byte[] a3 = Util.HMACSHA256(a2, masterSecret);
            byte[] a4 = Util.HMACSHA256(a3, masterSecret);
            p1 = Util.HMACSHA256(Util.concatenateBytes(a1, seed), masterSecret);
            p2 = Util.HMACSHA256(Util.concatenateBytes(a2, seed), masterSecret);
            byte[] p3 = Util.HMACSHA256(Util.concatenateBytes(a3, seed), masterSecret);
            byte[] p4 = Util.HMACSHA256(Util.concatenateBytes(a4, seed), masterSecret);

            byte[] p = new byte[p1.length + p2.length + p3.length + p4.length];

            System.arraycopy(p1, 0, p, 0, p1.length);
            System.arraycopy(p2, 0, p, p1.length, p2.length);
            System.arraycopy(p3, 0, p, p1.length + p2.length, p3.length);
            System.arraycopy(p4, 0, p, p1.length + p2.length + p3.length, p4.length);

            // The key block is sliced in order: client MAC key 0-19, server MAC key 20-39, client
            // AES key 40-55, server AES key 56-71, client IV 72-87 and server IV 88-103.
            System.arraycopy(p, 0, clientWriteKeyMac, 0, 20);

            System.arraycopy(p, 20, serverWriteKeyMac, 0, 20);

            System.arraycopy(p, 40, clientWriteKey, 0, 16);

            System.arraycopy(p, 56, serverWriteKey, 0, 16);

            System.arraycopy(p, 72, clientWriteIV, 0, 16);

            System.arraycopy(p, 88, serverWriteIV, 0, 16);


        } catch (IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }


    }

    /**
     * Decrypts the client Finished and checks its 12-byte verify data and its HMAC-SHA1, returning
     * false on any mismatch or exception. digestClient.digest() resets that transcript, so this
     * gives a meaningful result once per handshake. On success, the 16-byte Finished plaintext
     * goes into digestServer.
     */
    private boolean verifyClientFinish(byte[] iv, byte[] data) {
        try {
            byte[] result = decryptClientData(iv, data);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result));

            // Plaintext layout: byte 0 is the type, bytes 1-3 the length, bytes 4-15 the verify
            // data, bytes 16-35 the HMAC-SHA1, then padding.
            int type = dis.readByte();
            if (type != HandShake.TYPE_FINISHED) {
                return false;
            }

            int b0 = dis.readByte();
            int b1 = dis.readByte();
            int b2 = dis.readByte();

            int messageLength = ((b0 & 255) << 16) | ((b1 & 255) << 8) | (b2 & 255);

            byte[] shaOfAllHandShake = digestClient.digest();

            // verify_data is the first 12 bytes of PRF(master secret, "client finished",
            // transcript hash), so one 32-byte PRF block is enough.
            byte[] seed = Util.concatenateBytes("client finished".getBytes(), shaOfAllHandShake);
            byte[] a1 = Util.HMACSHA256(seed, masterSecret);

            byte[] p1 = Util.HMACSHA256(Util.concatenateBytes(a1, seed), masterSecret);

            byte[] verifyData = new byte[12];
            System.arraycopy(p1, 0, verifyData, 0, verifyData.length);


            for (int i = 0; i < verifyData.length; i++) {
                if (verifyData[i] != result[4 + i]) {
                    return false;
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The MAC input is sequence 0, content type, version and a length of 16, followed by
            // the 16 plaintext bytes of the Finished message.
            byte[] seq = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            dos.write(seq);
            dos.write(TLSRecord.TYPE_HANDSHAKE);

            dos.writeShort(0x0303);
            dos.writeShort(16);
            dos.write(result, 0, 16);

            byte[] macData = bos.toByteArray();
            String algorithm = "HmacSHA1";

            SecretKeySpec secretKeySpec = new SecretKeySpec(clientWriteKeyMac, algorithm);
            Mac mac = Mac.getInstance(algorithm);
            mac.init(secretKeySpec);
            byte[] macSha = mac.doFinal(macData);

            for (int i = 0; i < macSha.length; i++) {
                if (macSha[i] != result[16 + i]) {
                    return false;
                }
            }

            // Adding the client Finished here makes the server Finished hash cover every handshake
            // message, including this one.
            byte[] handShakeData = new byte[16];
            System.arraycopy(result, 0, handShakeData, 0, handShakeData.length);
            digestServer.update(handShakeData);


            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the encrypted server Finished record: 16 plaintext bytes, a 20-byte HMAC-SHA1 and
     * padding, 48 bytes in all. These are encrypted with AES-CBC under serverWriteKey and a fresh
     * random IV. digestServer.digest() consumes the server transcript, so this must follow
     * verifyClientFinish.
     */
    private TTLSEAPMessage constructServerFinished() throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        TTLSEAPMessage message = new TTLSEAPMessage();


        byte[] shaOfAllHandShake = digestServer.digest();

        byte[] seed = Util.concatenateBytes("server finished".getBytes(), shaOfAllHandShake);
        byte[] a1 = Util.HMACSHA256(seed, masterSecret);

        byte[] p1 = Util.HMACSHA256(Util.concatenateBytes(a1, seed), masterSecret);

        byte[] verifyData = new byte[12];
        System.arraycopy(p1, 0, verifyData, 0, verifyData.length);

        byte[] dataNeedEncryption = new byte[48];


        // Header (4), verify data (12) and MAC (20) use 36 of the 48 bytes, leaving 12. Filling
        // with 0x0B gives eleven padding bytes plus a final length byte of 11, so the cipher adds
        // no padding.
        for (int i = 0; i < dataNeedEncryption.length; i++) {
            dataNeedEncryption[i] = 0x0B;
        }

        //handshake
        dataNeedEncryption[0] = HandShake.TYPE_FINISHED;

        // Three-byte handshake length 0x00000C, the 12 bytes of verify data.
        dataNeedEncryption[1] = 0x00;

        dataNeedEncryption[2] = 0x00;

        dataNeedEncryption[3] = 0x0C;

        System.arraycopy(verifyData, 0, dataNeedEncryption, 4, verifyData.length);


        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // sequence,64bits.
        byte[] seq = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        dos.write(seq);
        dos.write(TLSRecord.TYPE_HANDSHAKE);

        //tls version 771
        dos.writeShort(0x0303);
        dos.writeShort(16);
        dos.write(dataNeedEncryption, 0, 16);

        byte[] macData = bos.toByteArray();
        String algorithm = "HmacSHA1";

        SecretKeySpec secretKeySpec = new SecretKeySpec(serverWriteKeyMac, algorithm);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(secretKeySpec);
        byte[] macSha = mac.doFinal(macData);

        // The MAC overwrites the fill at bytes 16-35, and bytes 36-47 keep 0x0B.
        System.arraycopy(macSha, 0, dataNeedEncryption, 16, macSha.length);


        //dataNeedEncryption is fixed to be bytes of multiple 16
        byte[] iv = Util.random(16);

        SecretKey aesKey = new SecretKeySpec(serverWriteKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));

        byte[] encrypted = cipher.doFinal(dataNeedEncryption);


        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);

        dos.writeByte(TLSRecord.TYPE_HANDSHAKE);

        dos.writeByte(TLSRecord.MAJOR_VERSION);

        dos.writeByte(TLSRecord.MINOR_VERSION);

        // Record length is the 16-byte IV plus 48 bytes of ciphertext, 64, the same size expected
        // for the client Finished.
        int length = iv.length + encrypted.length;
        dos.writeShort(length);
        dos.write(iv);
        dos.write(encrypted);
        byte[] recordData = bos.toByteArray();
        message.setMessageData(recordData);


        // The built record is decrypted again and checked. A failure is only logged, and the
        // message is still returned.
        if (!verifyServer(shaOfAllHandShake, iv, encrypted)) {
            logger.error("verify server failed");
        }


        return message;
    }

    /**
     * Decrypts the server's own Finished with the server key and repeats the verify data and MAC
     * checks. PKCS5 unpadding strips the last eleven 0x0B bytes, leaving 37, so the MAC at 16-35
     * stays in range.
     */
    private boolean verifyServer(byte[] shaOfAllHandShake, byte[] iv, byte[] data) {
        try {

            SecretKey aesKey = new SecretKeySpec(serverWriteKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
            byte[] result = cipher.doFinal(data);

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(result));
            int type = dis.readByte();
            if (type != HandShake.TYPE_FINISHED) {
                return false;
            }

            int b0 = dis.readByte();
            int b1 = dis.readByte();
            int b2 = dis.readByte();

            int messageLength = ((b0 & 255) << 16) | ((b1 & 255) << 8) | (b2 & 255);

            byte[] seed = Util.concatenateBytes("server finished".getBytes(), shaOfAllHandShake);
            byte[] a1 = Util.HMACSHA256(seed, masterSecret);

            byte[] p2 = Util.HMACSHA256(Util.concatenateBytes(a1, seed), masterSecret);

            byte[] verifyData = new byte[12];
            System.arraycopy(p2, 0, verifyData, 0, verifyData.length);


            for (int i = 0; i < verifyData.length; i++) {
                if (verifyData[i] != result[4 + i]) {
                    return false;
                }
            }


            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            byte[] seq = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            dos.write(seq);
            dos.write(TLSRecord.TYPE_HANDSHAKE);

            dos.writeShort(0x0303);
            dos.writeShort(16);
            dos.write(result, 0, 16);

            byte[] macData = bos.toByteArray();
            String algorithm = "HmacSHA1";

            SecretKeySpec secretKeySpec = new SecretKeySpec(serverWriteKeyMac, algorithm);
            Mac mac = Mac.getInstance(algorithm);
            mac.init(secretKeySpec);
            byte[] macSha = mac.doFinal(macData);

            for (int i = 0; i < macSha.length; i++) {
                if (macSha[i] != result[16 + i]) {
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * AES-CBC decryption under clientWriteKey with no unpadding, so the result keeps the MAC,
     * padding and length byte. data must be a multiple of 16 bytes, or doFinal throws.
     */
    private byte[] decryptClientData(byte[] iv, byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException {
        SecretKey aesKey = new SecretKeySpec(clientWriteKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
        cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * Checks the HMAC-SHA1 on a decrypted alert, whose first two bytes are level and type and
     * whose MAC starts at byte 2. The MAC input uses sequence 1. A mismatch is only logged, and
     * nothing is returned to the caller.
     */
    private void verifyClientClose(byte[] iv, byte[] data) throws IOException, NoSuchAlgorithmException, InvalidKeyException {


        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // sequence,64bits.
        byte[] seq = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        seq[7] = 1;
        dos.write(seq);
        dos.write(TLSRecord.TYPE_CLOSE);

        //tls version 771
        dos.writeShort(0x0303);

        //payload size
        dos.writeShort(2);
        dos.writeByte(data[0]);
        dos.writeByte(data[1]);
        byte[] macData = bos.toByteArray();
        String algorithm = "HmacSHA1";

        SecretKeySpec secretKeySpec = new SecretKeySpec(clientWriteKeyMac, algorithm);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(secretKeySpec);
        byte[] macSha = mac.doFinal(macData);

        boolean valid = true;

        for (int i = 0; i < macSha.length; i++) {
            if (macSha[i] != data[2 + i]) {
                valid = false;
                break;
            }
        }
        if (!valid) {
            logger.error("client close message mac verify failed");
        }

    }

    /**
     * Checks the HMAC-SHA1 of a decrypted app data record laid out as data, a 20-byte MAC, padding
     * bytes, then one padding-length byte. After logging, it returns false when the buffer is
     * under 21 bytes, when the padding length leaves no room, or when the MAC differs.
     */
    private boolean verifyClientAppData(byte[] adata) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        int macLength = 20;
        if (adata == null || adata.length < macLength + 1) {
            logger.error("client app message mac verify failed");
            return false;
        }
        int paddingLength = adata[adata.length - 1] & 0xFF;
        // E.g. 48 decrypted bytes ending in 5 give 48 - 5 - 1 - 20 = 22 data bytes, the MAC at
        // 22-41 and padding at 42-47.
        int dataLength = adata.length - paddingLength - 1 - macLength;
        if (dataLength < 0) {
            logger.error("client app message mac verify failed");
            return false;
        }
        byte[] data = new byte[dataLength];
        System.arraycopy(adata, 0, data, 0, dataLength);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // sequence,64bits.
        dos.writeLong(clientSequence);
        dos.write(TLSRecord.TYPE_APP_DATA);

        //tls version 771
        dos.writeShort(0x0303);
        dos.writeShort(data.length);
        dos.write(data);

        byte[] macData = bos.toByteArray();
        String algorithm = "HmacSHA1";

        SecretKeySpec secretKeySpec = new SecretKeySpec(clientWriteKeyMac, algorithm);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(secretKeySpec);
        byte[] macSha = mac.doFinal(macData);

        byte[] receivedMac = new byte[macLength];
        System.arraycopy(adata, dataLength, receivedMac, 0, macLength);
        boolean valid = MessageDigest.isEqual(macSha, receivedMac);
        if (!valid) {
            logger.error("client app message mac verify failed");
        }
        return valid;
    }


    /**
     * Sends an inner EAP message back to the client as an encrypted TLS app data record, after
     * setting its code to request. The inner bytes get an eight-byte header (the integer 79, then
     * 8 plus the inner length) and are padded to a multiple of 4. They are then MACed with the
     * server sequence, padded to a multiple of 16, and encrypted with AES-CBC under serverWriteKey
     * and a random IV.
     */
    private TTLSEAPMessage constructServerAppData(EAPMessage inner) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        //send the inner EAP request as server app data
        inner.code = EAPMessage.CODE_REQUEST;
        byte[] innerBytes = inner.toBytes();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(79);
        dos.writeInt(8 + inner.length);
        dos.write(innerBytes);

        byte[] eapData = Util.makeMultipleOf(bos.toByteArray(), 4, (byte) 0);


        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);
        // sequence,64bits.
        byte[] seq = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        // Only the low byte of serverSequence is placed in the last sequence byte, and the counter
        // rises once per record built.
        seq[7] = (byte) serverSequence++;
        dos.write(seq);
        //content type 23 appdata
        dos.write(TLSRecord.TYPE_APP_DATA);

        //tls version 771
        dos.writeShort(0x0303);
        dos.writeShort(eapData.length);
        dos.write(eapData);

        byte[] macData = bos.toByteArray();
        String algorithm = "HmacSHA1";

        SecretKeySpec secretKeySpec = new SecretKeySpec(serverWriteKeyMac, algorithm);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(secretKeySpec);
        byte[] macSha = mac.doFinal(macData);

        byte[] dataNeedEncryption = Util.concatenateBytes(eapData, macSha);
        // padLength is 15 minus the length mod 16. With 28 bytes of eapData and a 20-byte MAC, 48
        // % 16 = 0 gives 15. One byte of that value is appended, and the result is brought to a
        // multiple of 16 with padLength as the fill.
        byte padLength = (byte) (15 - dataNeedEncryption.length % 16);
        dataNeedEncryption = Util.makeMultipleOf(Util.concatenateBytes(dataNeedEncryption, new byte[]{padLength}), 16, padLength);

        //dataNeedEncryption is fixed to be bytes of multiple 16
        byte[] iv = Util.random(16);

        SecretKey aesKey = new SecretKeySpec(serverWriteKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));

        byte[] encrypted = cipher.doFinal(dataNeedEncryption);

        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);


        //content type
        dos.writeByte(TLSRecord.TYPE_APP_DATA);
        //tls version 771
        dos.writeByte(TLSRecord.MAJOR_VERSION);
        //tls sub version
        dos.writeByte(TLSRecord.MINOR_VERSION);
        //payload size,2 bytes
        int length = iv.length + encrypted.length;
        dos.writeShort(length);

        dos.write(iv);
        dos.write(encrypted);


        TTLSEAPMessage message = new TTLSEAPMessage();
        byte[] recordData = bos.toByteArray();
        message.setMessageData(recordData);

        return message;
    }

    /**
     * Null until a GTC message without a GTC value has been received.
     */
    public String getUserName() {
        return userName;
    }
}
