// Stand-in for Bukkit's Plugin: what the server knows of a plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
	Server getServer();

	PluginDescriptionFile getDescription();

	Logger getLogger();
}
