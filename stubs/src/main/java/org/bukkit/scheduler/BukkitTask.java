// Stand-in for Bukkit's BukkitTask: a scheduled task, as the scheduler hands it back (the plugins only keep it).
package org.bukkit.scheduler;

public interface BukkitTask {
}
