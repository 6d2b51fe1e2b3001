// A stand-in for the Bukkit API, not the real one: it holds only what this plugin calls.
package org.bukkit;

import org.bukkit.block.Block;

public class Location {

    private double x;
    private double y;
    private double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location subtract(double x, double y, double z) {
        this.x -= x;
        this.y -= y;
        this.z -= z;
        return this;
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public Block getBlock() {
        return new StandInServer.Place((int) Math.floor(x), getBlockY(), (int) Math.floor(z));
    }
}
