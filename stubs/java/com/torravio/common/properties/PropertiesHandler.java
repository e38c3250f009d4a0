// Stand-in for the host framework: named settings, read from <name>.properties on the class path.
package com.torravio.common.properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public final class PropertiesHandler {

    private PropertiesHandler() {
    }

    public static Configuration getConfig(String name) throws ConfigurationException {
        return new PropertiesConfiguration(name + ".properties");
    }
}
