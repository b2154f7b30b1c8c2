// Stand-in for a Bukkit server, not a Minecraft server: it loads one plugin from its plugin.yml, runs its
// timers on one main thread, routes its commands, and reads a console (see main).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server {
	public final PluginDescriptionFile description;
	public final Sender console = new Sender("CONSOLE", true);
	/** What has been dropped, oldest first. */
	public final List<Item> ground = new ArrayList<Item>();
	private final JavaPlugin plugin;
	private final List<Command> commands = new ArrayList<Command>();
	private final Map<String, StandInPlayer> known = new HashMap<String, StandInPlayer>();
	private final List<StandInPlayer> online = new ArrayList<StandInPlayer>();
	private final List<Task> tasks = new ArrayList<Task>();
	private long ticks;

	private final World world = new World() {
		public Item dropItem(Location location, final ItemStack item) {
			Item dropped = new Item() {
				public ItemStack getItemStack() {
					return item;
				}
			};
			ground.add(dropped);
			System.out.println("[world] " + item + " dropped at " + location);
			return dropped;
		}
	};

	/** Reads plugin.yml through the loader, creates its main class and enables it. */
	public StandInServer(ClassLoader loader) throws Exception {
		Bukkit.setServer(this);
		description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
		for (String name : description.getCommands().keySet())
			commands.add(new Command(name));
		plugin = (JavaPlugin) loader.loadClass(description.getMain()).newInstance();
		plugin.onEnable();
	}

	public Collection<? extends Player> getOnlinePlayers() {
		return new ArrayList<StandInPlayer>(online);
	}

	public Player getPlayer(UUID id) {
		return find(online, id);
	}

	public OfflinePlayer getOfflinePlayer(UUID id) {
		return find(known.values(), id);
	}

	private static StandInPlayer find(Collection<StandInPlayer> players, UUID id) {
		for (StandInPlayer player : players)
			if (player.id.equals(id))
				return player;
		return null;
	}

	public int broadcastMessage(String message) {
		for (StandInPlayer player : online)
			player.sendMessage(message);
		console.sendMessage(message);
		return online.size() + 1;
	}

	public File getUpdateFolderFile() {
		return new File("plugins", "update");
	}

	public BukkitTask runTaskTimer(Runnable run, long delay, long period) {
		Task task = new Task(run, ticks + delay, period);
		tasks.add(task);
		return task;
	}

	/** Advances the server by that many ticks (20 a second), running the tasks that are due. */
	public void tick(int count) {
		for (int i = 0; i < count; i++) {
			ticks++;
			for (Task task : new ArrayList<Task>(tasks)) {
				if (task.next == ticks) {
					task.next += task.period;
					task.run.run();
				}
			}
		}
	}

	/** The player of that name, who joins if not online. */
	public StandInPlayer join(String name) {
		StandInPlayer player = known.get(name.toLowerCase());
		if (player == null)
			known.put(name.toLowerCase(), player = new StandInPlayer(name));
		if (!online.contains(player))
			online.add(player);
		return player;
	}

	/**
	 * Runs one console line: "op|give|inv|quit <player> ...", or "<sender> <command> [args...]" where the
	 * sender is "console" or a player's name; a line ending in a tab prints the completions instead.
	 */
	public void run(String line) {
		String[] words = line.trim().split(" +");
		String text = line.substring(line.indexOf(' ') + 1);
		if (words.length < 2)
			System.out.println("[server] unknown line: " + line);
		else if (words[0].equals("op"))
			join(words[1]).op = true;
		else if (words[0].equals("give"))
			join(words[1]).give(Material.valueOf(words[2].toUpperCase()), Integer.parseInt(words[3]));
		else if (words[0].equals("inv"))
			System.out.println("[" + words[1] + "] holds" + join(words[1]).held());
		else if (words[0].equals("quit"))
			online.remove(join(words[1]));
		else {
			Sender sender = words[0].equalsIgnoreCase("console") ? console : join(words[0]);
			if (line.endsWith("\t"))
				System.out.println("[" + sender.getName() + "] completions: " + complete(sender, text.substring(0, text.length() - 1)));
			else
				route(sender, text.trim(), false);
		}
	}

	/** What the plugin suggests for a partly typed command line, such as "lottery f". */
	public List<String> complete(CommandSender sender, String text) {
		return route(sender, text, true);
	}

	private List<String> route(CommandSender sender, String text, boolean complete) {
		String[] words = text.split(" ", -1);
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		for (Command command : commands) {
			if (command.getName().equalsIgnoreCase(words[0])) {
				if (complete)
					return plugin.onTabComplete(sender, command, words[0], args);
				plugin.onCommand(sender, command, words[0], args);
				return null;
			}
		}
		sender.sendMessage("Unknown command: " + words[0]);
		return null;
	}

	/** The console: java -jar stubs.jar <plugin jar>, then one line at a time on standard input (see run). */
	public static void main(String[] args) throws Exception {
		URL jar = new File(args[0]).toURI().toURL();
		StandInServer server = new StandInServer(new URLClassLoader(new URL[] { jar }, StandInServer.class.getClassLoader()));
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread() {
			public void run() {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				try {
					for (String line; (line = in.readLine()) != null;)
						lines.add(line);
				} catch (IOException e) {
					System.out.println("[server] console: " + e);
				}
			}
		};
		reader.start();
		while (true) {
			boolean open = reader.isAlive();
			for (String line; (line = lines.poll()) != null;) {
				try {
					server.run(line);
				} catch (RuntimeException e) {
					System.out.println("[server] " + line + ": " + e);
				}
			}
			if (!open)
				System.exit(0);
			server.tick(1);
			Thread.sleep(50);
		}
	}

	/** A task of the scheduler: next is the tick it runs at. */
	private static class Task implements BukkitTask {
		private final Runnable run;
		private final long period;
		private long next;

		Task(Runnable run, long next, long period) {
			this.run = run;
			this.next = next;
			this.period = period;
		}
	}

	/** A command sender that prints what it receives as "[name] message" and keeps it. */
	public static class Sender implements CommandSender {
		public final List<String> received = new ArrayList<String>();
		private final String name;
		boolean op;

		Sender(String name, boolean op) {
			this.name = name;
			this.op = op;
		}

		public void sendMessage(String message) {
			received.add(message);
			System.out.println("[" + name + "] " + message);
		}

		public boolean isOp() {
			return op;
		}

		public String getName() {
			return name;
		}
	}

	/** A player at the spawn point with 36 inventory slots; not op until opped. */
	public class StandInPlayer extends Sender implements Player {
		private final UUID id = UUID.randomUUID();
		private final ItemStack[] slots = new ItemStack[36];
		private final PlayerInventory inventory = new PlayerInventory() {
			public ItemStack[] getContents() {
				return slots.clone();
			}

			public int getSize() {
				return slots.length;
			}

			public ItemStack getItem(int slot) {
				return slots[slot];
			}

			public void setItem(int slot, ItemStack item) {
				slots[slot] = item;
			}
		};

		StandInPlayer(String name) {
			super(name, false);
		}

		public UUID getUniqueId() {
			return id;
		}

		public PlayerInventory getInventory() {
			return inventory;
		}

		public World getWorld() {
			return world;
		}

		public Location getLocation() {
			return new Location(0, 64, 0);
		}

		/** Each stack held, by slot: " 0: COBBLESTONE x64 ...". */
		String held() {
			String held = "";
			for (int slot = 0; slot < slots.length; slot++)
				if (slots[slot] != null && slots[slot].getType() != Material.AIR)
					held += " " + slot + ": " + slots[slot];
			return held;
		}

		/** Puts that many into empty slots, at most 64 a slot; what does not fit is not given. */
		void give(Material type, int amount) {
			for (int slot = 0; slot < slots.length && amount > 0; slot++) {
				if (slots[slot] == null || slots[slot].getType() == Material.AIR) {
					slots[slot] = new ItemStack(type, Math.min(64, amount));
					amount -= 64;
				}
			}
		}
	}
}
