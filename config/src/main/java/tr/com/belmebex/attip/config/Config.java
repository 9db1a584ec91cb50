package tr.com.belmebex.attip.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * ATTIP settings, read once from the config.properties shipped beside this class.
 * "datasource" is the JNDI name of the ATTIP DataSource.
 */
public class Config {

    /**
     * Built when the class loads, so a failed read surfaces as ExceptionInInitializerError, not
     * IllegalStateException.
     */
    private static final Config INSTANCE = new Config();

    private final Properties properties = new Properties();

    private Config() {
        // The name is resolved relative to this class's package.
        try (InputStream in = Config.class.getResourceAsStream("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read config.properties", e);
        }
    }

    public static Config getInstance() {
        return INSTANCE;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
