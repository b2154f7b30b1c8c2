/*
 * Runs a repeating cobblestone lottery on a Bukkit server. Players turn inventory cobblestone into
 * tickets with /lottery buy, which adds to the bids map and totalTickets. A scheduler task ticking
 * once a second counts down a 20-minute round, draws a winner weighted by ticket count and adds
 * the whole pot to the winners map. Winnings wait there until /lottery claim puts them into the
 * inventory or drops them at the player's feet. Operators can shorten the countdown with forcedraw
 * or reset the round with start, which refunds every bid.
 */
package me.tordelin.skyblocklottery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class Main extends JavaPlugin {

	private String prefix = ChatColor.DARK_GREEN + "[S.B.Lottery]";

	/**
	 * Unclaimed cobblestone per player, summed across every draw won and across refunds to bidders
	 * who were offline at a reset; claim removes the entry.
	 */
	private HashMap<UUID, Integer> winners = new HashMap<UUID, Integer>();
	/**
	 * Tickets per player in the current round: buy keeps each entry at or below 128, and the
	 * entries always add up to totalTickets, which the draw relies on.
	 */
	private HashMap<UUID, Integer> bids = new HashMap<UUID, Integer>();

	private int totalTickets = 0;

	private BukkitTask task;

	/**
	 * Seconds left in the round; starting at -1 makes the timer's first tick open a fresh
	 * 20-minute round at once.
	 */
	private int countdown = -1;

	public void setCountdown(int seconds) {
		countdown = seconds;
	}

	public int getCountdown() {
		return countdown;
	}

	/**
	 * Suggests subcommands whose names begin with the typed first argument, ignoring case; start
	 * and forcedraw are offered only to operators.
	 */
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		List<String> suggestions = new ArrayList<String>();
		if (args.length == 1) {
			if ("help".toLowerCase().startsWith(args[0].toLowerCase()))
				suggestions.add("help");
			if ("buy".toLowerCase().startsWith(args[0].toLowerCase()))
				suggestions.add("buy");
			if ("claim".toLowerCase().startsWith(args[0].toLowerCase()))
				suggestions.add("claim");
			if (sender.isOp()) {
				if ("start".toLowerCase().startsWith(args[0].toLowerCase()))
					suggestions.add("start");
				if ("forcedraw".toLowerCase().startsWith(args[0].toLowerCase()))
					suggestions.add("forcedraw");
			}
		}
		return suggestions;
	}

	public void onEnable() {
		new Updater(this, 270414, true);
		task = new BukkitRunnable() {
			public void run() {
				// Reaching zero ends the round; the countdown is reset to 1200 seconds before
				// anything else, so a round with no bids just restarts with nothing drawn.
				if (getCountdown() <= 0) {
					setCountdown(20 * 60);
					if (bids.size() > 0) {
						// Picks a ticket number from 1 to totalTickets and walks the bids, adding
						// each player's count to current until the number falls inside one
						// player's range. With A holding 3 and B holding 5, a roll of 5 fails A
						// (5-0 > 3), sets current to 3, then hits B (5-3 <= 5).
						int randomChance = ThreadLocalRandom.current().nextInt(totalTickets) + 1;
						int current = 0;
						UUID winner = null;
						for (Map.Entry<UUID, Integer> e : bids.entrySet()) {
							if (randomChance - current <= e.getValue()) {
								winner = e.getKey();
								break;
							} else {
								current += e.getValue();
							}
						}
						// Every online player hears the result, and only the winner gets the green
						// version plus the claim hint.
						for (Player p : Bukkit.getOnlinePlayers()) {
							if (p.getUniqueId().equals(winner)) {
								p.sendMessage(prefix + ChatColor.GREEN + " The player " + ChatColor.WHITE
										+ Bukkit.getOfflinePlayer(winner).getName() + ChatColor.GREEN
										+ " has won the lottery of " + totalTickets + " cobblestone!");
								p.sendMessage(prefix + ChatColor.WHITE + " Claim your cobblestone by using /lottery claim");
							} else {
								p.sendMessage(prefix + ChatColor.DARK_RED + " The player " + ChatColor.GRAY
										+ Bukkit.getOfflinePlayer(winner).getName() + ChatColor.DARK_RED
										+ " has won the lottery of " + totalTickets + " cobblestone!");
							}

						}
						// The whole pot is added to any winnings the player has not yet claimed,
						// then the round's tickets are cleared.
						winners.put(winner, (winners.containsKey(winner) ? winners.get(winner) : 0) + totalTickets);
						bids.clear();
						totalTickets = 0;
						return;
					}

				} else {
					setCountdown(getCountdown() - 1);
					// Checked after the decrement, so unclaimed winnings are reminded to online
					// owners once a minute, whenever the countdown reaches a multiple of 60.
					if (countdown % 60 == 0) {
						for (Map.Entry<UUID, Integer> e : winners.entrySet()) {
							if (Bukkit.getPlayer(e.getKey()) != null) {
								Bukkit.getPlayer(e.getKey()).sendMessage(prefix + ChatColor.WHITE + " You have "
										+ e.getValue()
										+ " unclaimed cobblestone! Use /lottery claim to claim your cobblestone!");
							}
						}
					}

					// Lets implement a countdown
					if (getCountdown() == 20 * 60 - 3) {
						// A round opening is announced three seconds after the reset, when the
						// countdown reaches 1197.
						Bukkit.broadcastMessage(prefix + ChatColor.WHITE + "A new lottery has started, buy your tickets now!");
					} else if (countdown == 300) {
						Bukkit.broadcastMessage(prefix + ChatColor.WHITE + "5 minutes left so buy your tickets while you can!");
					} else if (countdown == 60) {
						Bukkit.broadcastMessage(prefix + ChatColor.WHITE + "1 minute left so buy your tickets while you can!");
					} else if (countdown == 30) {
						Bukkit.broadcastMessage(prefix + ChatColor.WHITE + "30 seconds left so buy your tickets while you can!");
					}

				}
			}
		}.runTaskTimer(this, 20, 20);

	}

	@Override
	public boolean onCommand(final CommandSender sender, Command command, String label, String[] args) {
		// Help is sent for an empty argument list before args[0] is read anywhere below.
		if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
			sendHelp(sender);
			return true;
		}
		// buy and claim need a player; any other sender falls through to the operator commands.
		if (sender instanceof Player) {
			final Player player = (Player) sender;
			if (args[0].equalsIgnoreCase("buy")) {
				if (args.length > 1) {
					int amount = 0;
					try {
						amount = Integer.parseInt(args[1]);
					} catch (Exception e) {
						sender.sendMessage(prefix + ChatColor.DARK_RED + " The input " + args[1]
								+ " is invalid. Please provide a number between 1 and 128");
						return true;
					}
					if (amount < 1) {
						sender.sendMessage(prefix + ChatColor.DARK_RED + " The input " + args[1]
								+ " is invalid. Please provide a number between 1 and 128");
						return true;
					}
					// Over-large requests are cut to 128 rather than refused, and the player's
					// running total is then capped at 128 too: holding 100 tickets and buying 40
					// is refused, since 140 > 128.
					if (amount > 128)
						amount = 128;

					if (bids.containsKey(player.getUniqueId())
							&& (bids.get(player.getUniqueId()) + amount > 128)) {
						sender.sendMessage(prefix + ChatColor.DARK_RED + " The amount you have ("
								+ bids.get(player.getUniqueId()) + ") plus the amount " + amount
								+ " is greater than 128. Reduce the amount!");
						return true;

					}

					int cobbleamount = 0;
					// All cobblestone is counted first, so the removal below only starts when it
					// can take the full amount.
					for (ItemStack stack : player.getInventory().getContents()) {
						if (stack != null && stack.getType() == Material.COBBLESTONE) {
							cobbleamount += stack.getAmount();
						}
					}
					if (cobbleamount < amount) {
						sender.sendMessage(prefix + ChatColor.DARK_RED + " You do not have " + amount
								+ " cobblestone in your inventory!");
						return true;
					}
					int amountNeeded = amount;
					// Takes from slots in order: a larger stack is shrunk and the walk stops, an
					// equal stack is emptied and it stops, a smaller one is emptied and the walk
					// goes on. Needing 70 from stacks of 64 and 20 empties the first and leaves 14
					// in the second.
					for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
						ItemStack item = player.getInventory().getItem(slot);
						if (item != null && item.getType() == Material.COBBLESTONE) {
							if (item.getAmount() > amountNeeded) {
								item.setAmount(item.getAmount() - amountNeeded);
								player.getInventory().setItem(slot, item);
								break;
							} else if (item.getAmount() >= amountNeeded) {
								amountNeeded = 0;
								player.getInventory().setItem(slot, new ItemStack(Material.AIR));
								break;
							} else {
								amountNeeded -= item.getAmount();
								player.getInventory().setItem(slot, new ItemStack(Material.AIR));
							}
						}
					}
					// Tickets are recorded only after the cobblestone is gone from the inventory.
					bids.put(player.getUniqueId(), (bids.containsKey(player.getUniqueId()) ? bids.get(player.getUniqueId())
							: 0) + amount);
					totalTickets += amount;
					sender.sendMessage(
							prefix + ChatColor.WHITE + " You have bought " + amount + " tickets!");
				} else {
					sender.sendMessage(
							prefix + ChatColor.WHITE + " please specify the amount you wish to bid.");
				}
			} else if (args[0].equalsIgnoreCase("claim")) {
				if (!(winners.containsKey(player.getUniqueId()))) {
					sender.sendMessage(prefix + ChatColor.DARK_RED + " You have not won any drawings!");
					return true;
				}
				int left = winners.get(player.getUniqueId());
				// Pays out over the first 36 slots: an empty slot gets a stack of up to 64, and a
				// partial cobblestone stack is topped up. A stack of 50 with 30 owed becomes 64
				// and leaves 16 owed.
				for (int slot = 0; slot < 36; slot++) {
					ItemStack item = player.getInventory().getItem(slot);
					if (item == null || item.getType() == Material.AIR) {
						item = new ItemStack(Material.COBBLESTONE);
						item.setAmount(left > 64 ? 64 : left);
						left = left > 64 ? left - 64 : 0;
						player.getInventory().setItem(slot, item);
					} else if (item.getType() == Material.COBBLESTONE) {
						if (item.getAmount() < 64) {
							int oldAmount = item.getAmount();
							item.setAmount(left > 64 - item.getAmount() ? 64 : item.getAmount() + left);
							left = left > 64 - (oldAmount) ? left - (64 - (oldAmount)) : 0;
						}
					}
					if (left == 0)
						break;
				}

				if (left > 0) {
					// Anything left over is dropped at the player's location in stacks of up to
					// 64; 150 left drops 64, 64 and 22.
					for (int i = 0, stacks = (left / 64) + 1; i < stacks; i++) {

						player.getWorld().dropItem(player.getLocation(), new ItemStack(Material.COBBLESTONE, (left > 64 ? 64 : left)));
						left -= (left > 64 ? 64 : left);
						if (left == 0)
							break;
					}
				}
				sender.sendMessage(prefix + ChatColor.GREEN + " You have claimed your winnings of "
						+ winners.get(player.getUniqueId()) + " cobblestone!");
				// The entry is removed only after the message has read the claimed total from it.
				winners.remove(player.getUniqueId());
			}

		}

		// Setting the countdown to 5 lets the timer run down and draw a few seconds later through
		// the normal path.
		if (args[0].equalsIgnoreCase("forcedraw") && sender.isOp()) {
			setCountdown(5);
			sender.sendMessage(prefix + ChatColor.WHITE + " forcing draw....");
		}
		if (args[0].equalsIgnoreCase("start") && sender.isOp()) {
			// Refunds each bid with the same fill-then-drop method as claim, but over every slot
			// of the inventory.
			for (Map.Entry<UUID, Integer> e : bids.entrySet()) {
				Player p = Bukkit.getPlayer(e.getKey());
				if (p == null) {
					// A bidder who is offline gets the bid back through /lottery claim.
					winners.put(e.getKey(), (winners.containsKey(e.getKey()) ? winners.get(e.getKey()) : 0) + e.getValue());
					continue;
				}
				int left = e.getValue();
				for (int slot = 0; slot < p.getInventory().getSize(); slot++) {
					ItemStack item = p.getInventory().getItem(slot);
					if (item == null || item.getType() == Material.AIR) {
						item = new ItemStack(Material.COBBLESTONE);
						item.setAmount((left > 64) ? 64 : left);
						left = left > 64 ? left - 64 : 0;
						p.getInventory().setItem(slot, item);
					} else if (item.getType() == Material.COBBLESTONE) {
						if (item.getAmount() < 64) {
							int oldAmount = item.getAmount();
							item.setAmount(left > 64 - item.getAmount() ? 64 : item.getAmount() + left);
							left = left > 64 - (oldAmount) ? left - (64 - (oldAmount)) : 0;
						}
					}
					if (left == 0)
						break;
				}
				if (left > 0) {
					for (int i = 0, stacks = (left / 64) + 1; i < stacks; i++) {
						p.getWorld().dropItem(p.getLocation(), new ItemStack(Material.COBBLESTONE, (left > 64 ? 64 : left)));
						left -= (left > 64 ? 64 : left);
						if (left == 0)
							break;
					}
				}
				p.sendMessage(prefix + ChatColor.WHITE + " You have been refunded since the lottery has been reset.");
			}
			// Clearing bids and totalTickets together keeps their sums equal, and the countdown
			// restarts a full 20-minute round.
			bids.clear();
			totalTickets = 0;
			setCountdown(20 * 60);
			return true;
		}
		return true;

	}

	/**
	 * Lists the commands, showing start and forcedraw only to operators.
	 */
	public void sendHelp(CommandSender sender) {
		sender.sendMessage(
				prefix + ChatColor.GRAY + "/Lottery help" + ChatColor.WHITE + " shows all commands for SkyblockLottery.");
		if (sender.isOp()) {
			sender.sendMessage(
					prefix + ChatColor.GRAY + "/Lottery start" + ChatColor.WHITE + " Forcefully starts a new lottery.");
			sender.sendMessage(prefix + ChatColor.GRAY + "/Lottery forcedraw" + ChatColor.WHITE
					+ " Forcefully starts the lottery drawing.");
		}
		sender.sendMessage(prefix + ChatColor.GRAY + "/Lottery buy <amount>" + ChatColor.WHITE
				+ " converts cobblestone to tickets. 128 is the maximum amount of tickets.");
		sender.sendMessage(prefix + ChatColor.GRAY + "/Lottery claim" + ChatColor.WHITE
				+ " allows winners to claim their cobblestone.");

	}

}
