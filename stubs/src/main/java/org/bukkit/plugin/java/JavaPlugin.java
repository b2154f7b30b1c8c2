// Stand-in for Bukkit's JavaPlugin: what a plugin's main class overrides, and its server, plugin.yml and logger.
package org.bukkit.plugin.java;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {
	/**
	 * Abstract here, so Main must override all three; Bukkit's JavaPlugin gives defaults for each.
	 */
	public abstract void onEnable();

	public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);

	public abstract List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);

	public final Server getServer() {
		return Bukkit.getServer();
	}

	public final PluginDescriptionFile getDescription() {
		return ((StandInServer) getServer()).description;
	}

	public final Logger getLogger() {
		return Logger.getLogger(getDescription().getName());
	}
}
