// A stand-in for the client of a plugin-statistics service that can't be reached here: it sends
// nothing, and only says on the console that it was started.
package com.taldebex;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class Metrics {

    public Metrics(Plugin plugin) throws IOException {
    }

    public boolean start() {
        Bukkit.getConsoleSender().sendMessage("[Metrics] Started; no statistics service is here, so nothing is sent.");
        return true;
    }
}
