// A stand-in for the Bukkit API, not the real one: it holds only what this plugin calls.
package org.bukkit;

public enum Material {
    AIR(0),
    STONE(1),
    BED_BLOCK(26),
    CHEST(54),
    FURNACE(61),
    BURNING_FURNACE(62),
    WOODEN_DOOR(64),
    TRAPPED_CHEST(146),
    SPRUCE_DOOR(193),
    BIRCH_DOOR(194),
    JUNGLE_DOOR(195),
    ACACIA_DOOR(196),
    DARK_OAK_DOOR(197);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
