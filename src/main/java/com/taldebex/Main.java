/*
 * Plugin entry point: on enable it fills the config with defaults, registers Listeners, sets up
 * commands and starts Metrics. Its static helpers give the plugin instance, the config and
 * placeholder filling to Listeners, and LockAction names the pending actions stored per player.
 */
package com.taldebex;

import com.taldebex.commmand.CommandHandler;

import java.io.IOException;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    /**
     * Names the kinds of action a player can have pending until the next block click.
     */
    public enum LockAction {
        LOCK,
        TRUST,
        UNTRUST
    }

    /**
     * getPlugin looks the plugin up by this name, so it must match the plugin's registered name.
     */
    public static String PLUGIN_NAME = "ChestLocker";
    public void onEnable() {
        Bukkit.getConsoleSender().sendMessage("§a[" + PLUGIN_NAME + "] Plugin has been enabled!");
        // Defaults from the bundled config are copied into missing keys, then written to the
        // config file.
        getConfig().options().copyDefaults(true);
        saveConfig();

        Bukkit.getPluginManager().registerEvents(new Listeners(), this);

        CommandHandler.setupCommands();

        // If Metrics fails to start, the stack trace is printed and enabling carries on.
        try {
            Metrics metrics = new Metrics(this);
            metrics.start();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public void onDisable() {
        Bukkit.getConsoleSender().sendMessage("§c[" + PLUGIN_NAME + "] Plugin has been disabled!");
    }

    public static Plugin getPlugin() {
        return Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
    }

    public static FileConfiguration getFileConfiguration() {
        return getPlugin().getConfig();
    }

    /**
     * Each key is replaced everywhere it occurs, so "&c{PLAYER}" becomes "§c" followed by the
     * name.
     */
    public static String parsePlaceholders(String s, HashMap<String, Object> ph) {
        for(String holder : ph.keySet()) {
            if(s.contains(holder)) {
                s = s.replace(holder, ph.get(holder).toString());
            }
        }
        return s;
    }

}
