/*
 * Runs a TinyRadius server that answers Access-Requests on the configured address and auth port.
 * Each request goes to one EAPPlugin that lives as long as the server. main loads an optional
 * settings file over the defaults before it reads listen.address and auth.port, and then starts
 * the authentication listener.
 */
package cn.calberen;

import cn.calberen.eap.EAPPlugin;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusServer;

/**
 * The RADIUS authentication server: answers each Access-Request with the EAP plugin.
 * Usage: SecurityServer [settings file]
 */
public class SecurityServer extends RadiusServer {
    private static final Log logger = LogFactory.getLog(SecurityServer.class);

    private final EAPPlugin plugin = new EAPPlugin();

    @Override
    public String getSharedSecret(InetSocketAddress client) {
        // Every client gets the same secret, the one Util also uses for the Message-Authenticator.
        return Settings.get("secret");
    }

    @Override
    public String getUserPassword(String userName) {
        // No password is looked up here; replies come from accessRequestReceived.
        return null;
    }

    @Override
    public RadiusPacket accessRequestReceived(AccessRequest accessRequest, InetSocketAddress client) {
        return plugin.handle(accessRequest);
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            Settings.load(args[0]);
        }
        SecurityServer server = new SecurityServer();
        server.setListenAddress(InetAddress.getByName(Settings.get("listen.address")));
        server.setAuthPort(Integer.parseInt(Settings.get("auth.port")));
        server.start(true, false);
        logger.info("Listening on " + Settings.get("listen.address") + ":" + server.getAuthPort());
    }
}
