/*
 * An EAP identity message that, while parsing, decodes its whole value as UTF-8 text into
 * identity.
 */
package cn.calberen.eap;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

public class IdentityEAPMessage extends EAPMessage {

    private String identity;

    public IdentityEAPMessage() {
        super();
        this.type = TYPE_IDENTITY;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    @Override
    protected void readValueData(DataInputStream dis) throws Exception {
        int dataLength = length - 5;
        typeData = new byte[dataLength];
        // identity stays null when the stream yields no bytes.
        int res = dis.read(typeData);
        if (res > 0) {
            identity = new String(typeData, StandardCharsets.UTF_8);
        }
    }
}
