// Stand-in for Bukkit's PlayerInventory: slots by number, 0 to getSize() - 1.
package org.bukkit.inventory;

public interface PlayerInventory {
	/** The stacks themselves, by slot; an empty slot is null. */
	ItemStack[] getContents();

	int getSize();

	ItemStack getItem(int slot);

	void setItem(int slot, ItemStack item);
}
