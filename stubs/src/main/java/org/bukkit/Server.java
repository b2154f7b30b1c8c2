// Stand-in for Bukkit's Server: the members that the plugins call; standin.StandInServer implements it.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface Server {
	Collection<? extends Player> getOnlinePlayers();

	Player getPlayer(UUID id);

	OfflinePlayer getOfflinePlayer(UUID id);

	/** Sends the message to every online player and the console; returns how many got it. */
	int broadcastMessage(String message);

	/** Where a downloaded plugin jar waits to be installed at the next start. */
	File getUpdateFolderFile();
}
