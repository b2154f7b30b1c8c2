package me.tordelin.skyblocklottery;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.java.JavaPlugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Looks up the plugin's newest file on BukkitDev (the ServerMods API) off the main thread. A newer
 * version is logged and, when download is true, saved into the update folder, where the server
 * installs it at the next start. The system property updater.url replaces the address of the list.
 */
public class Updater {

	private static final String FILES = "https://servermods.forgesvc.net/servermods/files?projectIds=";

	public Updater(final JavaPlugin plugin, final int projectId, final boolean download) {
		new Thread("Updater") {
			public void run() {
				try {
					check(plugin, System.getProperty("updater.url", FILES + projectId), download);
				} catch (Exception e) {
					plugin.getLogger().warning("Could not check for updates: " + e);
				}
			}
		}.start();
	}

	private static void check(JavaPlugin plugin, String address, boolean download) throws Exception {
		JsonArray files;
		try (InputStream in = new URL(address).openStream()) {
			files = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonArray();
		}
		// The list is oldest first; a name ends in its version, as in "SkyblockLottery v1.1".
		JsonObject newest = files.get(files.size() - 1).getAsJsonObject();
		String name = newest.get("name").getAsString();
		String version = name.substring(name.lastIndexOf(' ') + 1).replaceFirst("^[vV]", "");
		if (version.equals(plugin.getDescription().getVersion()))
			return;
		plugin.getLogger().info(name + " is available (this is " + plugin.getDescription().getVersion() + ")");
		if (!download)
			return;
		File folder = plugin.getServer().getUpdateFolderFile();
		folder.mkdirs();
		File target = new File(folder, newest.get("fileName").getAsString());
		try (InputStream in = new URL(newest.get("downloadUrl").getAsString()).openStream()) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		plugin.getLogger().info("Downloaded " + name + " to " + target + "; it is installed at the next start");
	}
}
