// Stand-in for Bukkit's BukkitRunnable: a task for the stand-in server's scheduler, run on its main thread.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public abstract class BukkitRunnable implements Runnable {
	/** Runs this task first after delay ticks, then every period ticks. */
	public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
		return ((StandInServer) Bukkit.getServer()).runTaskTimer(this, delay, period);
	}
}
