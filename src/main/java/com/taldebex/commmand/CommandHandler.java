/*
 * Registers the executor for the lock command with the server.
 */
package com.taldebex.commmand;

import com.taldebex.commmand.commands.LockCommand;

import org.bukkit.Bukkit;

public class CommandHandler {

    public static void setupCommands() {
        Bukkit.getPluginCommand("lock").setExecutor(new LockCommand());
    }

}
