// Stand-in for Bukkit's World: the one member the plugins call.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
	/** Leaves the stack on the ground at the location. */
	Item dropItem(Location location, ItemStack item);
}
