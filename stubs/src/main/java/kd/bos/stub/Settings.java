// Stand-in for the platform: the settings of stub.properties, each overridable by a system property.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Settings {
    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/stub.properties")) {
            PROPS.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Settings() {
    }

    public static String get(String key) {
        return System.getProperty(key, PROPS.getProperty(key));
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }
}
