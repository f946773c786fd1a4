/*
 * Stand-in for the Authing sign-in service, which can't be had here; not part of the server.
 * A small HTTP server that answers the sign-in POST that cn.calberen.Authing sends,
 * {"username":...,"password":...}, from a users file (user=password lines):
 * {"code":200,"message":"ok"} when the password matches, else code 400 and the reason.
 *
 * Start: java -cp "target/lib/*" stubs/AuthingStub.java [users file] [port]
 */
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class AuthingStub {
    public static void main(String[] args) throws Exception {
        Properties users = new Properties();
        try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/users.properties")) {
            users.load(in);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        Gson gson = new Gson();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            JsonObject request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            String password = users.getProperty(request.get("username").getAsString());
            JsonObject reply = new JsonObject();
            if (password == null) {
                reply.addProperty("code", 400);
                reply.addProperty("message", "no such user");
            } else if (!password.equals(request.get("password").getAsString())) {
                reply.addProperty("code", 400);
                reply.addProperty("message", "wrong password");
            } else {
                reply.addProperty("code", 200);
                reply.addProperty("message", "ok");
            }
            byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Authing stand-in listening on port " + port);
    }
}
