/*
 * Posts a user name and password as JSON to the sign-in URL from the settings, with the user pool
 * id header, and turns the JSON reply into an AuthResponse. A failure while sending or parsing
 * becomes a code 500 reply carrying the exception text, not an exception.
 */
package cn.calberen;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client of the Authing sign-in service: checks a user's password.
 */
public class Authing {
    private static final Log logger = LogFactory.getLog(Authing.class);

    /**
     * Created once and reused by every call.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    private static final Gson gson = new Gson();

    public static AuthResponse authenticate(String userName, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("username", userName);
        body.addProperty("password", password);
        // Settings are read on each call, so values from a settings file loaded at start apply;
        // building the request is outside the try, so its exceptions reach the caller.
        HttpRequest request = HttpRequest.newBuilder(URI.create(Settings.get("authing.url")))
                .header("Content-Type", "application/json")
                .header("x-authing-userpool-id", Settings.get("authing.userpool.id"))
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        try {
            String reply = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
            return gson.fromJson(reply, AuthResponse.class);
        } catch (Exception e) {
            logger.error("Authing request failed", e);
            return new AuthResponse(500, e.toString());
        }
    }
}
