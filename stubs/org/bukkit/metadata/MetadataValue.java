// A stand-in for the Bukkit API, not the real one: it holds only what this plugin calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {

    Object value();

    Plugin getOwningPlugin();
}
