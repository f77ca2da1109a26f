/*
 * Loads two property sets once, when the class is initialized: a bundled defaults resource that
 * must exist, and an optional override resource. Lookups prefer the override. A missing or
 * unreadable defaults resource becomes an IllegalStateException, so class initialization fails and
 * every later use of the class fails too.
 */
package com.obsatro.navcloud.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Used to load default properties and override 
 * them with properties file that is provided externaly.
 *
 */
public class PropertiesLoader {
    private static final Properties DEFAULT_PROPERTIES = new Properties();
    private static final Properties CUSTOM_PROPERTIES = new Properties();
    static {
        InputStream inDefaultProperties = null;
        InputStream inCustomProperties = null;
        try {
            inDefaultProperties = PropertiesLoader.class.getClassLoader().getResourceAsStream("com/obsatro/navcloud/client.default.properties");
            // If the defaults resource is absent, the stream is null and load throws; the catch
            // below wraps that exception.
            DEFAULT_PROPERTIES.load(inDefaultProperties);
    
            inCustomProperties = PropertiesLoader.class.getClassLoader().getResourceAsStream("com/obsatro/navcloud/client.properties");
            if (inCustomProperties != null) {
                CUSTOM_PROPERTIES.load(inCustomProperties);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        finally {
            closeQuietly(inDefaultProperties);
            closeQuietly(inCustomProperties);
        }
    }
    
    /**
     * @param key the name of the requested property
     * @return the requested property; null if it is not found
     */
    public static String getProperty(String key) {
        // The containsKey check lets an override win whenever it defines the key: with timeout=30
        // in the defaults and timeout=60 in the override, the result is 60.
        if (CUSTOM_PROPERTIES.containsKey(key)) {
            return CUSTOM_PROPERTIES.getProperty(key);
        }
        else {
            return DEFAULT_PROPERTIES.getProperty(key); 
        }
    }
    
    private static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }   
        }
    }
}
