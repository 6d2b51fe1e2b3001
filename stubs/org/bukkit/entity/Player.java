// A stand-in for the Bukkit API, not the real one: it holds only what this plugin calls.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {

    boolean isSneaking();

    Block getTargetBlock(Set<Material> transparent, int maxDistance);
}
