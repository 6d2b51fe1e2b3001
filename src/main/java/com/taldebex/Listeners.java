/*
 * Keeps player locks on blocks as Bukkit block metadata: "owner" holds the owner's UUID string and
 * "trusted-players" holds a list of UUID strings, each followed by a comma. A right-click from a
 * player with a pending action in LockCommand.actions runs LOCK, TRUST or UNTRUST on the clicked
 * block and then clears the action. A right-click with no pending action shows lock info or
 * refuses access. Break and explosion handlers either guard locked blocks or drop their metadata,
 * depending on Settings.Protect-Locks. Helper lookups find the paired half of a chest, bed or door
 * so that both halves carry the same lock.
 */
package com.taldebex;

import com.taldebex.commmand.commands.LockCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;

/**
 * Registered as an event listener in Main.onEnable; it keeps no fields, so all lock state lives in
 * block metadata and in LockCommand's static maps.
 */
public class Listeners implements Listener {


    /**
     * Only RIGHT_CLICK_BLOCK is handled, so the clicked block is read only when a block was
     * actually clicked.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        if(event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // A pending action set by a command is used up on the player's next right-click on an
            // allowed block.
            if(LockCommand.actions.containsKey(player)) {
                // Settings.Blocks is read as a list of strings, so the numeric type id is turned
                // into text before the lookup (54 becomes "54"). On any other block nothing
                // happens, and the pending action waits for the next click.
                if(Main.getFileConfiguration().getStringList("Settings.Blocks").contains("" + block.getTypeId())) {
                    Main.LockAction action = LockCommand.actions.get(player);
                    if(action.equals(Main.LockAction.LOCK)) {
                        if(!block.hasMetadata("owner")) {
                            // The chest or bed neighbour is tried first, and the door half only
                            // when there is none.
                            Block otherBlock = getNeighbourHalf(block);
                            if (otherBlock == null) {
                                otherBlock = getOtherDoorHalf(block);
                            }
                            if (otherBlock != null) {
                                Bukkit.broadcastMessage(otherBlock.getLocation().getBlockY() + " " + block.getLocation().getBlockY());
                            }
                            setMetaData(block, "owner", player.getUniqueId().toString());
                            // A neighbour that another player already locked keeps its owner.
                            if(otherBlock != null && !otherBlock.hasMetadata("owner")) {
                                setMetaData(otherBlock, "owner", player.getUniqueId().toString());
                            }
                            player.sendMessage(Main.getFileConfiguration().getString("Messages.Lock-Succeed").replaceAll("&", "§"));
                        } else {
                            // getMetaData returns an Object, and appending "" turns it into the
                            // string that UUID.fromString needs; this branch runs only when
                            // "owner" is set.
                            OfflinePlayer target = Bukkit.getOfflinePlayer(UUID.fromString(getMetaData(block, "owner") + ""));
                            if (!target.getUniqueId().equals(player.getUniqueId())) {
                                String name = target.getName();
                                if (target.getName() == null || target.getName() == "") {
                                    name = "damn I don't know it anymore...";
                                }
                                HashMap<String, Object> placeholders = new HashMap<String, Object>();
                                placeholders.put("{PLAYER}", name);
                                // Mapping "&" to "§" turns the config's colour codes into chat
                                // colour codes, as replaceAll does for the other messages.
                                placeholders.put("&", "§");
                                player.sendMessage(Main.parsePlaceholders(Main.getFileConfiguration().getString("Messages.Already-Protected"), placeholders));
                            } else {
                                player.sendMessage(Main.getFileConfiguration().getString("Messages.Already-Yours").replaceAll("&", "§"));
                            }
                        }
                    } else if(action.equals(Main.LockAction.TRUST)) {
                        if(block.hasMetadata("owner")) {
                            if(isOwner(block, player.getUniqueId())) {

                                List<String> trusted = new ArrayList<String>();
                                UUID to = LockCommand.trust.get(player);
                                StringBuilder sb = new StringBuilder();
                                Block otherBlock = getNeighbourHalf(block);
                                if (otherBlock == null) {
                                    otherBlock = getOtherDoorHalf(block);
                                }
                                // This early return skips the cleanup at the end, so the pending
                                // action is removed here.
                                if (to.equals(player.getUniqueId())) {
                                    player.sendMessage(Main.getFileConfiguration().getString("Messages.Self-Trust").replaceAll("&", "§"));
                                    event.setCancelled(true);
                                    LockCommand.actions.remove(player);
                                    return;
                                }
                                if(block.hasMetadata("trusted-players")) {
                                    // Splitting a stored value such as "u1,u2," drops the trailing
                                    // empty piece and gives [u1, u2].
                                    for(String s : getMetaData(block, "trusted-players").toString().split(",")) {
                                        trusted.add(s);
                                    }
                                }
                                // Each existing id is copied back with its comma while checking
                                // for duplicates, then the new id is added, so "u1,u2," becomes
                                // "u1,u2,u3,".
                                for(String s : trusted) {
                                    if (s.equalsIgnoreCase(to.toString())) {
                                        player.sendMessage(Main.getFileConfiguration().getString("Messages.Already-Trusted").replaceAll("&", "§"));
                                        event.setCancelled(true);
                                        LockCommand.actions.remove(player);
                                        return;
                                    }
                                    sb.append(s + ",");
                                }
                                sb.append(to.toString() + ",");
                                setMetaData(block, "trusted-players", sb.toString());
                                // The other half is only written when this player owns it too, and
                                // it gets this block's full list, replacing its own.
                                if(otherBlock != null && isOwner(otherBlock, player.getUniqueId())) {
                                    setMetaData(otherBlock, "trusted-players", sb.toString());
                                }
                                player.sendMessage(Main.getFileConfiguration().getString("Messages.Player-Trusted").replaceAll("&", "§"));
                                // The trust target is removed only after a successful trust.
                                LockCommand.trust.remove(player);

                            } else {
                                player.sendMessage(Main.getFileConfiguration().getString("Messages.No-Access-Trust").replaceAll("&", "§"));
                            }
                        } else {
                            player.sendMessage(Main.getFileConfiguration().getString("Messages.No-Locked-Block").replaceAll("&", "§"));
                        }
                    } else if(action.equals(Main.LockAction.UNTRUST)) {
                        if(block.hasMetadata("owner")) {
                            if(isOwner(block, player.getUniqueId())) {
                                OfflinePlayer to = Bukkit.getOfflinePlayer(LockCommand.untrust.get(player));
                                if(!to.getUniqueId().equals(player.getUniqueId())) {
                                    Block otherBlock = getNeighbourHalf(block);
                                    if(otherBlock == null) {
                                        otherBlock = getOtherDoorHalf(block);
                                    }
                                    // A player who is not on the list gets a message, and the
                                    // action ends without changing anything.
                                    if(!isTrusted(block, to.getUniqueId())) {
                                        player.sendMessage(Main.getFileConfiguration().getString("Messages.Player-Untrustable").replaceAll("&","§"));
                                        event.setCancelled(true);
                                        LockCommand.actions.remove(player);
                                        return;
                                    }
                                    // Removing the player from both halves of one's own lock keeps
                                    // them in step, as LOCK and TRUST write both.
                                    untrustPlayer(block, to.getUniqueId());
                                    if(otherBlock != null && isOwner(otherBlock, player.getUniqueId())) {
                                        untrustPlayer(otherBlock, to.getUniqueId());
                                    }
                                    player.sendMessage(Main.getFileConfiguration().getString("Messages.Player-Untrusted").replaceAll("&", "§"));
                                    LockCommand.untrust.remove(player);
                                } else {
                                    player.sendMessage(Main.getFileConfiguration().getString("Messages.Self-Trust").replaceAll("&", "§"));
                                }
                            } else {
                                player.sendMessage(Main.getFileConfiguration().getString("Messages.No-Owner").replaceAll("&", "§"));
                            }
                        }
                    }
                    // Every handled attempt cancels the click and clears the pending action,
                    // whether it succeeded or not.
                    event.setCancelled(true);
                    LockCommand.actions.remove(player);
                }
            } else if(block.hasMetadata("owner")) {
                // An owner or trusted player who sneaks sees the lock info instead, and the click
                // is cancelled so the block is not used.
                if(player.isSneaking() && isTrusted(block, player.getUniqueId())) {
                    player.sendMessage("§aLock info:\n§7Owner: " + Bukkit.getOfflinePlayer(UUID.fromString((String) getMetaData(block, "owner"))).getName() + "\n§7Trusted players:");
                    if(block.hasMetadata("trusted-players")) {
                        String[] ids = ((String) getMetaData(block, "trusted-players")).split(",");
                        StringBuilder sb = new StringBuilder();
                        for(String s : ids) {
                            // Entries that do not parse as a UUID are skipped; if none parse, the
                            // output stays empty and "n/a" is shown.
                            try {
                                sb.append("§a- §7" + Bukkit.getOfflinePlayer(UUID.fromString(s)).getName() + "\n");
                            } catch(Exception e) {

                            }
                        }
                        if(sb.length() == 0) {
                            player.sendMessage("§a- §7n/a");
                        } else {
                            player.sendMessage(sb.toString());
                        }
                    } else {
                        player.sendMessage("§a- §7n/a");
                    }
                    event.setCancelled(true);
                } else if(!isTrusted(block, player.getUniqueId())) {
                    player.sendMessage(Main.getFileConfiguration().getString("Messages.No-Access").replaceAll("&", "§"));
                    event.setCancelled(true);
                }
            }
        }
    }

    /**
     * When Protect-Locks is on, only the owner may break a locked block; otherwise anyone may
     * break it, and the lock metadata is removed.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        if(block.hasMetadata("owner")) {
            if(Main.getFileConfiguration().getBoolean("Settings.Protect-Locks")) {
                OfflinePlayer owner = Bukkit.getOfflinePlayer(UUID.fromString(getMetaData(block, "owner") + ""));
                if (!owner.getUniqueId().equals(player.getUniqueId())) {
                    player.sendMessage(Main.getFileConfiguration().getString("Messages.No-Destroy").replaceAll("&", "§"));
                    event.setCancelled(true);
                    return;
                }
            }
            player.sendMessage(Main.getFileConfiguration().getString("Messages.Lock-Destroyed").replaceAll("&", "§"));
            block.removeMetadata("owner", Main.getPlugin());
            block.removeMetadata("trusted-players", Main.getPlugin());
            // Breaking one half of a door or bed breaks the other half too, so its lock goes as
            // well. The other half of a double chest stays standing and keeps its lock.
            Block otherBlock = getOtherDoorHalf(block);
            if(otherBlock == null && block.getType().equals(Material.BED_BLOCK)) {
                otherBlock = getNeighbourHalf(block);
            }
            if(otherBlock != null) {
                removeMetaData(otherBlock, "owner");
                removeMetaData(otherBlock, "trusted-players");
            }
        }
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // Removing a block from the explosion's list keeps the explosion from destroying it;
        // without protection, the lock is dropped from each block that is blown up.
        Iterator<Block> it = event.blockList().iterator();
        while(it.hasNext()) {
            Block block = it.next();
            if(block.hasMetadata("owner")) {
                if(Main.getFileConfiguration().getBoolean("Settings.Protect-Locks")) {
                    it.remove();
                } else {
                    removeMetaData(block, "owner");
                    removeMetaData(block, "trusted-players");
                }
            }
        }
    }

    /**
     * Returns the first metadata value stored under the key, or "" when there is none; callers
     * check hasMetadata before they parse the value as a UUID.
     */
    public static Object getMetaData(Block b, String key) {
        for(MetadataValue val : b.getMetadata(key)) {
            return val.value();
        }
        return "";
    }

    /**
     * Stores the value under this plugin, replacing any value the plugin set earlier for that key.
     */
    public static void setMetaData(Block b, String key, String value) {
        b.setMetadata(key, new FixedMetadataValue(Main.getPlugin(), value));
    }

    public void removeMetaData(Block b, String key) {
        if(b.hasMetadata(key)) {
            b.removeMetadata(key, Main.getPlugin());
        }
    }

    /**
     * The owner always counts as trusted; other ids are matched against the stored list without
     * regard to letter case.
     */
    public static boolean isTrusted(Block b, UUID id) {
        if(isOwner(b, id)) {
            return true;
        } else {
            if (b.hasMetadata("trusted-players")) {
                String[] ids = ((String) getMetaData(b, "trusted-players")).split(",");
                for (String s : ids) {
                    if (s.equalsIgnoreCase(id.toString())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The stored string is parsed as a UUID and compared with the given id through the offline
     * player's UUID.
     */
    public static boolean isOwner(Block b, UUID id) {
        if(b.hasMetadata("owner")) {
            OfflinePlayer owner = Bukkit.getOfflinePlayer(UUID.fromString(getMetaData(b, "owner") + ""));
            if(owner.getUniqueId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the list without the given id and keeps the comma-terminated form; removing the
     * last id leaves "" while the key stays set.
     */
    public static void untrustPlayer(Block b, UUID id) {
        if(b.hasMetadata("trusted-players")) {
            String[] ids = ((String) getMetaData(b, "trusted-players")).split(",");
            StringBuilder sb = new StringBuilder();
            for (String s : ids) {
                if(!s.equalsIgnoreCase(id.toString())) {
                    sb.append(s + ",");
                }
            }
            setMetaData(b, "trusted-players", sb.toString());
        }
    }

    // Finds the neighbouring half of a double chest or bed, if any
    private Block getNeighbourHalf(Block block) {
        Location loc = block.getLocation();
        Material type = null;
        if(block.getType().equals(Material.CHEST) || block.getType().equals(Material.TRAPPED_CHEST) || block.getType().equals(Material.BED_BLOCK)) {
            // Location.subtract changes loc in place, so the steps add up: for a block at
            // (10,64,10) the checks run at (10,64,9), (10,64,11), (9,64,10) and then (11,64,10).
            loc.subtract(0, 0, 1);
            type = loc.getBlock().getType();
            // The first neighbour of the same type is returned, even when it is a separate single
            // chest.
            if(type != null && type.equals(block.getType())) {
                return loc.getBlock();
            } else {
                loc.subtract(0, 0, -2);
                type = loc.getBlock().getType();
                if(type != null && type.equals(block.getType())) {
                    return loc.getBlock();
                } else {
                    loc.subtract(1, 0, 1);
                    type = loc.getBlock().getType();
                    if(type != null && type.equals(block.getType())) {
                        return loc.getBlock();
                    } else {
                        loc.subtract(-2, 0, 0);
                        type = loc.getBlock().getType();
                        if(type != null && type.equals(block.getType())) {
                            return loc.getBlock();
                        } else {
                            return null;
                        }
                    }
                }
            }
        } else {
            return null;
        }
    }

    // Returns the other half of a door; data >= 8 marks the upper half
    private Block getOtherDoorHalf(Block block) {
        Location loc = block.getLocation();
        // Only blocks whose type id is in this array are treated as doors; all others give null.
        int[] ids = {64, 193, 194, 195, 196, 197};
        boolean found = false;
        for(int id : ids) {
            if(id == block.getTypeId()) {
                found = true;
                break;
            }
        }
        if(found) {
            // A block with data 9 returns the block below it, and one with data 3 returns the
            // block above it.
            if (block.getData() >= 8) {
                loc.subtract(0, 1, 0);
                return loc.getBlock();
            } else if (block.getData() < 8) {
                loc.subtract(0, -1, 0);
                return loc.getBlock();
            }
        }
        return null;
    }

}
