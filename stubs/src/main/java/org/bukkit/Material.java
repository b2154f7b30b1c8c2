// Stand-in for Bukkit's Material: the item types the plugins use.
package org.bukkit;

public enum Material {
	AIR, COBBLESTONE
}
