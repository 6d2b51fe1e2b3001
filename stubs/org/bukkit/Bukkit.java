// A stand-in for the Bukkit API, not the real one: it holds only what this plugin calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {

    private Bukkit() {
    }

    public static ConsoleCommandSender getConsoleSender() {
        return StandInServer.CONSOLE;
    }

    public static PluginManager getPluginManager() {
        return StandInServer.MANAGER;
    }

    public static PluginCommand getPluginCommand(String name) {
        return StandInServer.COMMANDS.get(name);
    }

    /**
     * Returns the number of players who received the message.
     */
    public static int broadcastMessage(String message) {
        StandInServer.print("broadcast", message);
        return StandInServer.PLAYERS.size();
    }

    /**
     * The name is known for players who joined since the server started, else it is null.
     */
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return new StandInServer.Human(StandInServer.NAMES.get(id), id);
    }

    /**
     * An online player answers to their name in any case; anyone else gets the offline-mode UUID.
     */
    public static OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer online = StandInServer.PLAYERS.get(name.toLowerCase());
        return online != null ? online : new StandInServer.Human(name, StandInServer.uuid(name));
    }
}
