/*
 * An EAP message of GTC type, set after the base constructor runs, that carries a user name and
 * the GTC response through setters.
 */
package cn.calberen.eap;

public class GTCEAPMessage extends EAPMessage {

    private String userName;
    private String gtc;

    public GTCEAPMessage() {
        super();
        this.type = TYPE_GTC;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGTC() {
        return gtc;
    }

    public void setGTC(String gtc) {
        this.gtc = gtc;
    }
}
