package com.adventnet.servicedesk.server.utils;

import com.adventnet.persistence.internal.AppResources;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class SDDataManager {

    private static SDDataManager sdDataManager = null;

    public static SDDataManager getInstance() {
        if (sdDataManager == null) {
            sdDataManager = new SDDataManager();
        }
        return sdDataManager;
    }

    /** The running build, such as "14305"; the installer writes a new one to the settings file. */
    public String getBuildNumber() {
        return getSettings().getProperty("build.number");
    }

    /** The server's settings, read on each call from conf/server.properties in the server home. */
    public Properties getSettings() {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(AppResources.SERVER_HOME, "conf", "server.properties"))) {
            settings.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings;
    }
}
