/*
 * Loads a single non-negative tick count from a properties file named after the mod in the Fabric
 * config directory, and writes that file with the default value on first run. The result goes into
 * a mutable static field that other code reads once load() has run. A read failure, a missing key,
 * or a value that is unparsable or negative each leaves the field at the default of 60.
 */
package org.hp.relog_health_fix;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Config {
    public static final int DEFAULT_RESTORE_DELAY_TICKS = 60;
    /**
     * The join handler reads this each time it schedules a restore. It holds the default until
     * load() runs, and load() resets it on every failure path, so a repeated load never keeps an
     * older value.
     */
    public static int RESTORE_DELAY_TICKS = DEFAULT_RESTORE_DELAY_TICKS;

    private static final String RESTORE_DELAY_TICKS_KEY = "restoreDelayTicks";
    private static final Logger LOGGER = LoggerFactory.getLogger(Config.class);

    private Config() {
    }

    public static void load() {
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve(RelogHealthFix.MOD_ID + ".properties");
        Properties properties = new Properties();

        try {
            Files.createDirectories(configFile.getParent());

            if (Files.notExists(configFile)) {
                // CREATE_NEW makes the write fail rather than overwrite if the file appears
                // between the check and the write. That failure reaches the catch below like any
                // other I/O error.
                Files.writeString(configFile, RESTORE_DELAY_TICKS_KEY + "=" + DEFAULT_RESTORE_DELAY_TICKS + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            }

            try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not read configuration file {}", configFile, exception);
            RESTORE_DELAY_TICKS = DEFAULT_RESTORE_DELAY_TICKS;
            return;
        }

        String configuredDelay = properties.getProperty(RESTORE_DELAY_TICKS_KEY);
        if (configuredDelay == null) {
            RESTORE_DELAY_TICKS = DEFAULT_RESTORE_DELAY_TICKS;
            return;
        }

        try {
            // The trim accepts spaces around the number, so ' 100 ' gives 100. Text outside the
            // int range also throws here.
            int parsedDelay = Integer.parseInt(configuredDelay.trim());
            if (parsedDelay < 0) {
                // Throwing reuses the catch below, so a negative value such as -5 is logged and
                // replaced by the default in the same way as text like 'abc'.
                throw new NumberFormatException("negative delay");
            }

            RESTORE_DELAY_TICKS = parsedDelay;
        } catch (NumberFormatException exception) {
            RESTORE_DELAY_TICKS = DEFAULT_RESTORE_DELAY_TICKS;
            LOGGER.warn("Invalid {} value '{}'; using {}", RESTORE_DELAY_TICKS_KEY, configuredDelay, DEFAULT_RESTORE_DELAY_TICKS);
        }
    }
}
