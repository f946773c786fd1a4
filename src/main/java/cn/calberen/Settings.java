/*
 * Keeps one shared Properties. Class initialisation loads /security.properties from the classpath,
 * and load reads a further file whose keys replace matching ones while other keys keep their
 * classpath values.
 */
package cn.calberen;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings: security.properties from the classpath, overridden by the file given to the start.
 */
public class Settings {
    private static final Properties properties = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/security.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static void load(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
    }

    /**
     * Returns null for a key that neither file defines.
     */
    public static String get(String key) {
        return properties.getProperty(key);
    }
}
