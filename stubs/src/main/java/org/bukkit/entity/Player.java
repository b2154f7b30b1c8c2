// Stand-in for Bukkit's Player: the members the plugins call.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender, OfflinePlayer {
	UUID getUniqueId();

	PlayerInventory getInventory();

	World getWorld();

	Location getLocation();
}
