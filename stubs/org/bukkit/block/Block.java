// A stand-in for the Bukkit API, not the real one: it holds only what this plugin calls.
package org.bukkit.block;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public interface Block {

    int getTypeId();

    Material getType();

    byte getData();

    Location getLocation();

    boolean hasMetadata(String key);

    List<MetadataValue> getMetadata(String key);

    void setMetadata(String key, MetadataValue value);

    void removeMetadata(String key, Plugin owningPlugin);
}
