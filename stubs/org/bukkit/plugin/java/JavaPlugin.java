// A stand-in for the Bukkit API, not the real one: it holds only what this plugin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private File dataFolder;
    private FileConfiguration config;

    /**
     * The stand-in server calls this before onEnable with the plugin's folder, plugins/<name>.
     */
    public final void init(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /**
     * Reads config.yml from the plugin's folder, with the config.yml bundled in the jar as its
     * defaults.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = new FileConfiguration() {
            };
            try {
                config.load(new File(dataFolder, "config.yml"), getClass().getResourceAsStream("/config.yml"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
