/*
 * Integration tests that start a local sign-in server process and the RADIUS server in this JVM,
 * then run eapol_test for alice over TTLS with inner PAP or GTC, outer GTC and MD5. Each test
 * checks one accepted and one rejected exchange in eapol_test's combined output. start chooses the
 * ports that the settings and eapol_test share.
 */
package cn.calberen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server as its start joins it, with the Authing stand-in, driven by eapol_test.
 */
class SecurityServerTest {
    private static Process authing;
    private static int radiusPort;
    private static final Logger logger = Logger.getLogger("cn.calberen");
    private static final ByteArrayOutputStream logged = new ByteArrayOutputStream();
    /**
     * Collects records the cn.calberen logger receives, so a test can search the log text.
     */
    private static final StreamHandler logHandler = new StreamHandler(logged, new SimpleFormatter());

    @BeforeAll
    static void start() throws Exception {
        logger.addHandler(logHandler);
        int authingPort;
        // Binding port 0 yields free TCP and UDP ports; both sockets close at the end of the block
        // so the sign-in process and the RADIUS server can bind them.
        try (ServerSocket socket = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
            authingPort = socket.getLocalPort();
            radiusPort = udp.getLocalPort();
        }
        // Runs the sign-in server as a single-file source program on this test's class path, which
        // supplies Gson, with the users file and the chosen port.
        authing = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "stubs/AuthingStub.java", "stubs/users.properties", String.valueOf(authingPort))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The process prints one line after its server starts, so reading that line waits until
        // sign-in requests can be answered.
        new BufferedReader(new InputStreamReader(authing.getInputStream())).readLine();

        Path settings = Files.createTempFile("security", ".properties");
        // Only the port and the sign-in URL are overridden; every other key, the secret included,
        // keeps its classpath value.
        Files.writeString(settings, "auth.port=" + radiusPort + "\nauthing.url=http://localhost:" + authingPort + "/signin\n");
        SecurityServer.main(new String[]{settings.toString()});
        // Gives the listener time to come up before the first eapol_test run.
        Thread.sleep(500);
    }

    @AfterAll
    static void stop() {
        // Only the sign-in process is stopped; the RADIUS server is not.
        authing.destroy();
    }

    private static String eapolTest(String network, String secret) throws Exception {
        File config = File.createTempFile("eapol", ".conf");
        Files.writeString(config.toPath(), "network={\n key_mgmt=IEEE8021X\n identity=\"alice\"\n" + network + "\n}\n");
        Process process = new ProcessBuilder("eapol_test", "-c", config.getPath(), "-a", "127.0.0.1",
                "-p", String.valueOf(radiusPort), "-s", secret, "-n", "-t", "5").redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    private static void assertAccepted(String network) throws Exception {
        // The secret has to match the server's secret setting for the Message-Authenticator to
        // verify.
        String output = eapolTest(network, "testing123");
        assertTrue(output.contains("Access-Accept") && output.contains("CTRL-EVENT-EAP-SUCCESS"), output);
        assertTrue(output.contains("Welcome alice!"), output);
        // A 4-byte EAP Success has only code, identifier and length, and no data.
        assertTrue(output.contains("len=4) from RADIUS server: EAP Success"), output);
    }

    private static void assertRejected(String network, String reason) throws Exception {
        String output = eapolTest(network, "testing123");
        assertTrue(output.contains("Access-Reject") && !output.contains("Access-Accept"), output);
        assertTrue(output.contains(reason), output);
    }

    @Test
    void ttlsWithInnerPap() throws Exception {
        assertAccepted("eap=TTLS\n password=\"alice-secret\"\n phase2=\"auth=PAP\"");
        // The reason comes from the sign-in server's message, here "wrong password".
        assertRejected("eap=TTLS\n password=\"wrong\"\n phase2=\"auth=PAP\"", "Auth failed for alice. Reason:wrong password");
        logHandler.flush();
        // "alice-secret" in hex: the password sent through the tunnel stays out of the log
        assertFalse(logged.toString().contains("616c6963652d736563726574"));
    }

    @Test
    void ttlsWithInnerGtc() throws Exception {
        assertAccepted("eap=TTLS\n password=\"alice-secret\"\n phase2=\"autheap=GTC\"");
        assertRejected("eap=TTLS\n password=\"wrong\"\n phase2=\"autheap=GTC\"", "CTRL-EVENT-EAP-FAILURE");
    }

    @Test
    void outerGtc() throws Exception {
        assertAccepted("eap=GTC\n password=\"alice-secret\"");
        assertRejected("eap=GTC\n password=\"wrong\"", "CTRL-EVENT-EAP-FAILURE");
    }

    @Test
    void md5() throws Exception {
        assertAccepted("eap=MD5\n password=\"123456\"");
        assertRejected("eap=MD5\n password=\"1234567\"", "Access-Reject");
    }
}
