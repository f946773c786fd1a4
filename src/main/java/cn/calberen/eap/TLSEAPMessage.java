package cn.calberen.eap;

/*
 * Flags
 * 0 1 2 3 4 5 6 7
 * L M S R R V V V
 *
 * L: TLS Message Length included
 * M: More fragments
 * S: Start
 * R: Reserved
 * V: Version
 */
public class TLSEAPMessage extends EAPMessage {

    byte flag;

    public TLSEAPMessage() {
        super();
        this.type = TYPE_TLS;
    }

    /**
     * 0x20 is the S (Start) bit in the flag layout above.
     */
    public void asStart() {
        flag = 0x20;
    }
}
