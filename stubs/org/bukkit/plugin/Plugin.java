// A stand-in for the Bukkit API, not the real one: it holds only what this plugin calls.
package org.bukkit.plugin;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    FileConfiguration getConfig();
}
