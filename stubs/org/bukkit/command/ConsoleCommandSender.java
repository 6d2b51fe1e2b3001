// A stand-in for the Bukkit API, not the real one: it holds only what this plugin calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
