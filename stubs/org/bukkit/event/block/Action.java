// A stand-in for the Bukkit API, not the real one: it holds only what this plugin calls.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
