// A stand-in for the Bukkit API, not the real one: it holds only what this plugin calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
