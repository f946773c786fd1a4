/*
 * Holds a sign-in reply: Gson fills code and message from the JSON keys of the same names.
 */
package cn.calberen;

public class AuthResponse {
    private int code;
    private String message;

    public AuthResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
