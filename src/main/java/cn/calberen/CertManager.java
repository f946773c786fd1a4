/*
 * Loads the first key entry of the PKCS12 keystore named by the settings once, at class
 * initialisation: its private key and its certificate chain as DER bytes. Other classes read the
 * public static fields directly, and certificateDataLength sizes the chain for a message. A
 * failure opening or reading the keystore is only logged, which leaves the fields null.
 */
package cn.calberen;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The server's private key and certificate chain, from the PKCS12 keystore that the settings name.
 */
public class CertManager {
    private static final Log logger = LogFactory.getLog(CertManager.class);

    public static PrivateKey privateKey;

    /**
     * DER encoded certificates, leaf first.
     */
    public static byte[][] certs;

    static {
        // The same password opens the store and the key entry.
        char[] password = Settings.get("keystore.password").toCharArray();
        try (InputStream in = new FileInputStream(Settings.get("keystore"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    privateKey = (PrivateKey) keyStore.getKey(alias, password);
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    certs = new byte[chain.length][];
                    for (int i = 0; i < chain.length; i++) {
                        certs[i] = chain[i].getEncoded();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("Cannot load keystore " + Settings.get("keystore"), e);
        }
    }

    public static int certificateDataLength() {
        int length = 0;
        for (byte[] cert : certs) {
            // Each certificate adds 3 bytes for a 24-bit length prefix, so chains of 1000 and 800
            // bytes give 1003 + 803 = 1806.
            length += 3 + cert.length;
        }
        return length;
    }
}
