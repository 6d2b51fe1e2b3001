/*
 * Handles the /lock command for players, checking a base permission and then, for most
 * subcommands, a permission of its own. Bare /lock, trust <name> and untrust <name> change no
 * block here: they record a pending action in the shared static maps, keyed by the player, and
 * send a guide message. Because each of these first checks the actions map, a player holds at most
 * one pending action at a time. The check subcommand reads the owner and trusted-players metadata
 * of the block the player is looking at and prints them. Reply texts come from the plugin
 * configuration, with & turned into the § colour prefix.
 */
package com.taldebex.commmand.commands;

import com.taldebex.Listeners;
import com.taldebex.Main;

import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LockCommand implements CommandExecutor {

    /**
     * Pending action per player. An entry here blocks any new lock, trust or untrust request from
     * that player, who gets the Double-Action message instead. This class only adds entries and
     * never removes them.
     */
    public static HashMap<Player, Main.LockAction> actions = new HashMap<>();
    /**
     * UUID of the player to be trusted, stored under the same key as a TRUST entry in actions.
     */
    public static HashMap<Player, UUID> trust = new HashMap<>();
    /**
     * UUID of the player to be untrusted, stored under the same key as an UNTRUST entry in
     * actions.
     */
    public static HashMap<Player, UUID> untrust = new HashMap<>();

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Compares the command's registered name rather than the typed label, so aliases still
        // match.
        if (cmd.getName().equalsIgnoreCase("lock")) {
            // Every subcommand depends on the player's identity or line of sight, so other senders
            // fall through to a fixed error.
            if (sender instanceof Player) {
                Player player = (Player) sender;
                // This base permission gates everything. Help and the syntax-error replies need
                // nothing more.
                if (player.hasPermission("clock.cmd.lock")) {
                    //just /lock
                    if (args.length == 0) {
                        if (player.hasPermission("clock.cmd.lock.lock")) {
                            // A lock is started only when no other action is pending for this
                            // player.
                            if (!actions.containsKey(player)) {
                                actions.put(player, Main.LockAction.LOCK);
                                // The replaceAll turns & colour codes in the configured text into
                                // § so the client renders them.
                                player.sendMessage(Main.getFileConfiguration().getString("Messages.Lock-Guider").replaceAll("&", "§"));
                            } else {
                                player.sendMessage(Main.getFileConfiguration().getString("Messages.Double-Action").replaceAll("&", "§"));
                            }
                        } else {
                            player.sendMessage(Main.getFileConfiguration().getString("Messages.No-Permissions").replaceAll("&", "§"));
                        }
                        //only one argument
                    } else if (args.length == 1) {
                        // Help returns early, so it never reaches the other one-argument checks.
                        if (args[0].equalsIgnoreCase("help")) {
                            StringBuilder sb = new StringBuilder();
                            for (String s : Main.getFileConfiguration().getStringList("Messages.Help")) {
                                // Each configured help line ends with a newline, and the whole
                                // help text goes out as one message.
                                sb.append(s.replaceAll("&", "§") + "\n");
                            }
                            // A fixed credits line is appended after the configured lines.
                            sb.append("§7This plugin was made by §aAlexDev§7 and assisted by §aSamHelper§7  ;)");
                            player.sendMessage(sb.toString());
                            return true;
                        }
                        // Trust and untrust need a player name, so with one argument they only
                        // print their syntax message.
                        if (args[0].equalsIgnoreCase("trust")) {
                            player.sendMessage(Main.getFileConfiguration().getString("Messages.Invalid-Trust-Syntax").replaceAll("&", "§"));
                        } else if (args[0].equalsIgnoreCase("untrust")) {
                            player.sendMessage(Main.getFileConfiguration().getString("Messages.Invalid-UnTrust-Syntax").replaceAll("&", "§"));
                        } else if (args[0].equalsIgnoreCase("check")) {
                            if (player.hasPermission("clock.cmd.lock.check")) {
                                // A null transparent set means only air is seen through, and the
                                // search reaches at most 5 blocks ahead.
                                Block target = player.getTargetBlock((Set<Material>) null, 5);
                                // A block counts as locked only when it carries owner metadata.
                                // Anything else, including no block in range, gets Invalid-Target.
                                if (target != null && target.hasMetadata("owner")) {
                                    // The owner is stored as a UUID string and is turned into a
                                    // name through the offline-player lookup, so it does not need
                                    // the owner to be online.
                                    player.sendMessage("§aLock info:\n§7Owner: " + Bukkit.getOfflinePlayer(UUID.fromString((String) Listeners.getMetaData(target, "owner"))).getName() + "\n§7Trusted players:");
                                    // Without trusted-players metadata, the header line is sent
                                    // with no entries below it.
                                    if (target.hasMetadata("trusted-players")) {
                                        // The trusted list is a comma-separated UUID string. For
                                        // example, "uuidA,uuidB" prints two lines. Untrusting
                                        // the last player leaves an empty entry, which is skipped.
                                        for (String s : ((String) Listeners.getMetaData(target, "trusted-players")).split(",")) {
                                            if (!s.isEmpty()) {
                                                player.sendMessage("§a- §7" + Bukkit.getOfflinePlayer(UUID.fromString(s)).getName());
                                            }
                                        }
                                        return true;
                                    }
                                } else {
                                    player.sendMessage(Main.getFileConfiguration().getString("Messages.Invalid-Target").replaceAll("&", "§"));
                                }
                            } else {
                                player.sendMessage(Main.getFileConfiguration().getString("Messages.No-Permissions").replaceAll("&", "§"));
                            }
                        } else {
                            // Any other single argument is reported as invalid syntax.
                            player.sendMessage(Main.getFileConfiguration().getString("Messages.Invalid-Syntax").replaceAll("&", "§"));
                        }
                        //2 args!
                    } else if (args.length == 2) {
                        if (args[0].equalsIgnoreCase("trust")) {
                            //check for permission
                            if (player.hasPermission("clock.cmd.lock.trust")) {
                                // Looks the target up by name, and the target need not be online.
                                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                                if (target != null) {
                                    // Self-trust is refused by comparing UUIDs rather than names.
                                    if (!target.getUniqueId().equals(player.getUniqueId())) {
                                        if (!actions.containsKey(player)) {
                                            // The action and the target UUID are stored together
                                            // under the same player key, so both maps describe the
                                            // same pending request.
                                            actions.put(player, Main.LockAction.TRUST);
                                            trust.put(player, target.getUniqueId());
                                            player.sendMessage(Main.getFileConfiguration().getString("Messages.Trust-Guider")
                                                    .replaceAll("&", "§"));
                                        } else {
                                            player.sendMessage(Main.getFileConfiguration().getString("Messages.Double-Action").replaceAll("&", "§"));
                                        }
                                    } else {
                                        player.sendMessage(Main.getFileConfiguration().getString("Messages.Self-Trust").replaceAll("&", "§"));
                                    }
                                } else {
                                    player.sendMessage(Main.getFileConfiguration().getString("Messages.Player-Not-Found").replaceAll("&", "§"));
                                }
                            } else {
                                player.sendMessage(Main.getFileConfiguration().getString("Messages.No-Permissions").replaceAll("&", "§"));
                            }
                        } else if (args[0].equalsIgnoreCase("untrust")) {
                            //check if player exists
                            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                            if (target != null) {
                                // Here the permission is checked after the player lookup, and
                                // there is no self-target check as in trust.
                                if (player.hasPermission("clock.cmd.lock.untrust")) {
                                    if (!actions.containsKey(player)) {
                                        // Stores the pending UNTRUST, and the line below stores
                                        // the target's UUID under the same player key.
                                        actions.put(player, Main.LockAction.UNTRUST);
                                        untrust.put(player, target.getUniqueId());
                                        player.sendMessage(Main.getFileConfiguration().getString("Messages.UnTrust-Guider")
                                                .replaceAll("&", "§"));
                                    } else {
                                        player.sendMessage(Main.getFileConfiguration().getString("Messages.Double-Action").replaceAll("&", "§"));
                                    }
                                } else {
                                    player.sendMessage(Main.getFileConfiguration().getString("Messages.No-Permissions").replaceAll("&", "§"));
                                }
                            } else {
                                player.sendMessage(Main.getFileConfiguration().getString("Messages.Player-Not-Found").replaceAll("&", "§"));
                            }
                        } else {
                            // Two arguments whose first word is neither trust nor untrust are
                            // invalid syntax.
                            player.sendMessage(Main.getFileConfiguration().getString("Messages.Invalid-Syntax").replaceAll("&", "§"));
                        }
                    } else {
                        // Three or more arguments are always rejected.
                        player.sendMessage(Main.getFileConfiguration().getString("Messages.Invalid-Syntax").replaceAll("&", "§"));
                    }
                } else {
                    player.sendMessage(Main.getFileConfiguration().getString("Messages.No-Permissions").replaceAll("&", "§"));
                }
            } else {
                // Non-player senders get a hardcoded message rather than a configured one.
                sender.sendMessage("§cYou can not run this command from the console!");
            }
        }
        // Always returns true, so Bukkit never prints the command's usage text. Every error is
        // reported by the messages above instead.
        return true;
    }
}
