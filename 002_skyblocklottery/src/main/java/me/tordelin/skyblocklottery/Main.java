/*
 * Runs a cobblestone lottery as a Bukkit plugin. A repeating task counts a round down once per
 * second and broadcasts reminders. Players buy tickets with cobblestone only during the last 180
 * seconds of a round. At zero, one weighted random draw picks a winner, whose prize waits in
 * winners until /lottery claim hands it out. The timer task and onCommand share and change the
 * countdown, bids, totalTickets and winners state; operators can reset, shorten or refund a round.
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

public class Main extends JavaPlugin {

	/**
	 * Put in front of every chat message the plugin sends.
	 */
	private String prefix = ChatColor.DARK_GREEN + "[S.B.Lottery]";
	/**
	 * Prize each player has not yet claimed. It adds up across draws and offline refunds and is
	 * removed on claim.
	 */
	private HashMap<UUID, Integer> winners = new HashMap<UUID, Integer>();
	/**
	 * Tickets bought this round per player, one ticket per cobblestone; buy keeps each value at
	 * 128 or less.
	 */
	private HashMap<UUID, Integer> bids = new HashMap<UUID, Integer>();

	/**
	 * Sum of all values in bids, which is also the jackpot; buy, the draw and start keep the two
	 * in step.
	 */
	private int totalTickets = 0;

	/**
	 * Seconds left in the round. Starting at -1 sends the first tick into the draw branch, which
	 * with no bids just resets the round to 1200.
	 */
	private int countdown = -1;

	/**
	 * Takes any value without checks; zero or a negative value makes the next tick run the draw.
	 */
	public void setCountdown(int seconds) {
		countdown = seconds;
	}

	public int getCountdown() {
		return countdown;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command,
			String alias, String[] args) {
		// Matches the typed first argument as a case-insensitive prefix, so an empty argument
		// offers every subcommand; later arguments get an empty list.
		List<String> toReturn = new ArrayList<String>();
		if (args.length == 1) {
			if ("help".toLowerCase().startsWith(args[0].toLowerCase()))
				toReturn.add("help");
			if ("buy".toLowerCase().startsWith(args[0].toLowerCase()))
				toReturn.add("buy");
			if ("claim".toLowerCase().startsWith(args[0].toLowerCase()))
				toReturn.add("claim");
			// Operator-only subcommands are suggested only to operators.
			if (sender.isOp()) {
				if ("start".toLowerCase().startsWith(args[0].toLowerCase()))
					toReturn.add("start");
				if ("forcedraw".toLowerCase().startsWith(args[0].toLowerCase()))
					toReturn.add("forceDraw");
				if ("setcountdown".toLowerCase()
						.startsWith(args[0].toLowerCase()))
					toReturn.add("setCountDown");
			}
		}

		return toReturn;
	}

	@Override
	public void onEnable() {
		new Updater(this, 270414, true);
		// Runs once per second (20 ticks delay and period), either counting down or, at zero,
		// drawing and starting the next round.
		new BukkitRunnable() {

			public void run() {
				if (getCountdown() > 0) {
					setCountdown(getCountdown() - 1);
					// On every whole minute, online players with an unclaimed prize are reminded
					// of it; offline winners are skipped.
					if(getCountdown()%60==0){
						for(Map.Entry<UUID, Integer> l : winners.entrySet()){
							if(Bukkit.getPlayer(l.getKey())!=null){
								Bukkit.getPlayer(l.getKey()).sendMessage(prefix+ChatColor.WHITE+" You have "+l.getValue()+" unclaimed cobblestone! Use /lottery claim to claim your cobblestone!");
							}
						}	
					}
					// 1197 is three seconds after the reset to 1200, so the announcement follows a
					// draw.
					if (getCountdown() == 1200 - 3) {
						Bukkit.broadcastMessage(prefix + ChatColor.WHITE
								+ "A new lottery will start in 20 minutes!");
					} else if (countdown == 3 * 60) {
						Bukkit.broadcastMessage(prefix
								+ ChatColor.WHITE
								+ "A new round is starting! Buy your tickets while you still can!");
					} else if (countdown == 1 * 60) {
						Bukkit.broadcastMessage(prefix
								+ ChatColor.WHITE
								+ "1 minute left so buy your tickets while you can! (Current jackpot: "
								+ totalTickets + ")");
					} else if (countdown == 30) {
						Bukkit.broadcastMessage(prefix
								+ ChatColor.WHITE
								+ "30 seconds left so buy your tickets while you can! (Current jackpot: "
								+ totalTickets + ")");
					} else if (countdown == 15) {
						Bukkit.broadcastMessage(prefix
								+ ChatColor.WHITE
								+ "15 seconds left so buy your tickets while you can! (Current jackpot: "
								+ totalTickets + ")");
					}

				} else {
					// The reset comes before the empty check so that a round with no bids still
					// restarts.
					setCountdown(1200);
					if (bids.size() <= 0) {
						return;
					}
					// Pick a ticket number and walk the bids to find whose range holds it
					int winningnumber = ThreadLocalRandom.current().nextInt(
							totalTickets) + 1;
					// Running total of tickets in the entries already passed. Example: bids A=3
					// and B=5 give numbers 1 to 8; for 6, A fails (6-0 > 3), lastCount becomes 3,
					// and B wins (6-3 ≤ 5). Each player's chance is their share of the tickets.
					int lastCount = 0;
					UUID winner = null;
					for (Map.Entry<UUID, Integer> l : bids.entrySet()) {
						if (winningnumber - lastCount <= l.getValue()) {
							winner = l.getKey();
							break;
						}
						lastCount += l.getValue();
					}
					for (Player p : Bukkit.getOnlinePlayers()) {
						// The winner and players with no unclaimed prize see the green message;
						// players still holding an unclaimed prize see the red one.
						if (p.getUniqueId().equals(winner)
								|| !winners.containsKey(p.getUniqueId())) {
							p.sendMessage(prefix + ChatColor.GREEN
									+ " The player " + ChatColor.WHITE
									+ Bukkit.getOfflinePlayer(winner).getName()
									+ ChatColor.GREEN
									+ " has won the lottery of " + totalTickets
									+ " cobblestone!");
							if (p.getUniqueId().equals(winner)) {
								p.sendMessage(prefix + ChatColor.WHITE
										+ " Claim your cobblestone by using /lottery claim");
							}
						} else {
							p.sendMessage(prefix + ChatColor.DARK_RED
									+ " The player " + ChatColor.GRAY
									+ Bukkit.getOfflinePlayer(winner).getName()
									+ ChatColor.DARK_RED
									+ " has won the lottery of " + totalTickets
									+ " cobblestone!");
						}
					}
					// Adds the jackpot to any prize not yet claimed, e.g. 40 waiting plus a 100
					// jackpot leaves 140.
					winners.put(winner,
							(winners.containsKey(winner) ? winners.get(winner)
									: 0) + totalTickets);
					// Cleared only after the prize is recorded, because the jackpot is read from
					// totalTickets above.
					bids.clear();
					totalTickets = 0;
				}
			}
		}.runTaskTimer(this, 20, 20);
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command,
			String label, String[] args) {

		// Help is handled for any sender. buy and claim need a Player; other senders fall through
		// to the operator checks. Every path returns true.
		if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
			sendHelp(sender);
			return true;
		}
		if (sender instanceof Player) {
			Player player = (Player) sender;

			if (args[0].equalsIgnoreCase("buy")) {
				// Integer division in the message rounds down, e.g. 500 seconds shows as 8
				// minutes.
				if (getCountdown() > 180) {
					sender.sendMessage(prefix + ChatColor.WHITE
							+ " You cannot buy tickets yet. Please wait "
							+ getCountdown() / 60 + " minutes!");
					return true;
				}

				if (args.length > 1) {

					int amount = 0;
					try {
						amount = Integer.parseInt(args[1]);
					} catch (Exception e) {
						sender.sendMessage(prefix + ChatColor.DARK_RED
								+ " The input " + args[1]
								+ " is invalid. Please provide a number between 1 and 128");
						return true;
					}
					if (amount < 1) {
						sender.sendMessage(prefix + ChatColor.DARK_RED
								+ " The input " + args[1]
								+ " is invalid. Please provide a number between 1 and 128");
						return true;
					}

					// Larger requests are lowered to 128 instead of rejected.
					if (amount > 128)
						amount = 128;

					if (bids.containsKey(player.getUniqueId())) {
						// The per-round limit covers earlier purchases too: holding 100 and asking
						// for 50 gives 150 and is refused.
						if ((bids.get(player.getUniqueId()) + amount) > 128) {
							sender.sendMessage(prefix+ChatColor.DARK_RED+" The amount you have ("+bids.get(player.getUniqueId())+") plus the amount "+amount+" is greater than 128. Reduce the amount!");
							return true;
						}
					}

					int cobbleamount = 0;
					// Counts every cobblestone first so the removal loop below never takes only
					// part of the price.
					for (ItemStack is : player.getInventory().getContents()) {
						if (is != null && is.getType() == Material.COBBLESTONE) {
							cobbleamount += is.getAmount();
						}
					}
					if (cobbleamount < amount) {
						sender.sendMessage(prefix + ChatColor.DARK_RED
								+ " You do not have " + amount
								+ " cobblestone in your inventory!");
						return true;
					}
					int amountNeeded = amount;
					// Takes cobblestone from the lowest slots first. Example: need 70 with stacks
					// of 64 and 20: the first slot is cleared, 6 remain, and the second stack
					// drops to 14.
					for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
						ItemStack item = player.getInventory().getItem(slot);
						if (item != null
								&& item.getType() == Material.COBBLESTONE) {
							if (item.getAmount() > amountNeeded) {
								item.setAmount(item.getAmount() - amountNeeded);
								player.getInventory().setItem(slot, item);
								break;
							} else if (item.getAmount() >= amountNeeded) {
								amountNeeded = 0;
								player.getInventory().setItem(slot,
										new ItemStack(Material.AIR));
								break;
							} else {
								amountNeeded -= item.getAmount();
								player.getInventory().setItem(slot,
										new ItemStack(Material.AIR));

							}
						}
					}
					// Adds to any earlier purchase this round; the jackpot grows by the same
					// amount.
					bids.put(player.getUniqueId(),
							(bids.containsKey(player.getUniqueId())?bids.get(player.getUniqueId()):0) + amount);
					totalTickets += amount;
					Bukkit.broadcastMessage(prefix + ChatColor.GREEN
							+ " Player " + ChatColor.DARK_GREEN
							+ sender.getName() + ChatColor.GREEN
							+ " has bought " + ChatColor.DARK_GREEN + amount
							+ ChatColor.GREEN + " tickets!");
				} else {
					sender.sendMessage(prefix + ChatColor.WHITE
							+ " please specify the amount you wish to bid.");
				}
			} else if (args[0].equalsIgnoreCase("claim")) {
				if (!winners.containsKey(player.getUniqueId())) {
					sender.sendMessage(prefix + ChatColor.DARK_RED
							+ " You have not won any drawings!");
					return true;
				}

				int left = winners.get(player.getUniqueId());
				// Covers slots 0 to 35. Empty slots get new stacks of up to 64 and partial
				// cobblestone stacks are topped up to 64, until the prize runs out.
				for (int slot = 0; slot < 36; slot++) {
					ItemStack item = player.getInventory().getItem(slot);
					if (item == null || item.getType() == Material.AIR) {
						item = new ItemStack(Material.COBBLESTONE);
						item.setAmount(left > 64 ? 64 : left);
						left = left > 64 ? (left - 64) : 0;
						player.getInventory().setItem(slot, item);
					} else if (item.getType() == Material.COBBLESTONE
							&& item.getAmount() < 64) {
						int oldAmount = item.getAmount();
						item.setAmount(
								left > (64 - item.getAmount()) ? 64 : item
										.getAmount() + left);
						left = left > (64 - oldAmount) ? (left - (64 - oldAmount))
								: 0;
					}
					if (left == 0)
						break;
				}
				if (left > 0) {
					// Anything that did not fit is dropped at the player's feet in stacks of at
					// most 64; left/64+1 is an upper bound and the loop stops once left reaches 0.
					// Example: 130 drops 64, 64 and 2.
					for (int i = 0, stacks = (left / 64) + 1; i < stacks; i++) {
						player.getWorld().dropItem(
								player.getLocation(),
								new ItemStack(Material.COBBLESTONE,
										left > 64 ? 64 : left));
						left -= left > 64 ? 64 : left;
						if (left == 0)
							break;
					}
				}
				// The amount is read before the entry is removed so the message can show it.
				sender.sendMessage(prefix + ChatColor.GREEN
						+ " You have claimed your winnings of "
						+ winners.get(player.getUniqueId()) + " cobblestone!");
				winners.remove(player.getUniqueId());
			}
		}
		if (args[0].equalsIgnoreCase("setcountdown") && sender.isOp()) {

			if (args.length > 1) {
				int seconds = 0;
				try {
					// The argument is in minutes and may have decimals; 2.5 becomes 150 seconds,
					// and the cast drops any fraction of a second.
					seconds = (int) (Double.parseDouble(args[1]) * 60);
				} catch (Exception e) {
					sender.sendMessage(prefix + ChatColor.DARK_RED
							+ " The input " + args[1] + " is not a number!");
					return true;
				}
				int previousCountdown = getCountdown();
				setCountdown(seconds);
				sender.sendMessage(prefix + ChatColor.WHITE
						+ " The time set been set for " + args[1]
						+ " minutes (or " + seconds + " seconds)");
				// The timer only announces at exactly 180, so jumping past it here would skip the
				// opening message; this sends it instead.
				if (previousCountdown > 180 && getCountdown() <= 180) {
					Bukkit.broadcastMessage(prefix + ChatColor.WHITE
							+ "A new round is starting! Buy your tickets while you still can!");
				}
			} else {
				sender.sendMessage(prefix + ChatColor.WHITE
						+ " You need to provide the time left");
			}
		}
		if (args[0].equalsIgnoreCase("forcedraw") && sender.isOp()) {
			// Five seconds lets the timer run the normal draw on its own ticks.
			setCountdown(5);
			sender.sendMessage(prefix + ChatColor.WHITE + " forcing draw....");
		}
		// Returns every bid: online bidders get cobblestone back, offline bidders have it added to
		// their unclaimed prize. Then the round restarts with no tickets.
		if (args[0].equalsIgnoreCase("start") && sender.isOp()) {
			for (Map.Entry<UUID, Integer> l : bids.entrySet()) {
				Player p = Bukkit.getPlayer(l.getKey());
				if (p == null) {
					// A bidder who is offline gets the bid back through /lottery claim.
					winners.put(l.getKey(),
							(winners.containsKey(l.getKey()) ? winners.get(l.getKey())
									: 0) + l.getValue());
					continue;
				}
				int left = l.getValue();
				// Same filling as in claim, but over the whole inventory size instead of the first
				// 36 slots.
				for (int slot = 0; slot < p.getInventory().getSize(); slot++) {
					ItemStack item = p.getInventory().getItem(slot);
					if (item == null || item.getType() == Material.AIR) {
						item = new ItemStack(Material.COBBLESTONE);
						item.setAmount(left > 64 ? 64 : left);
						left = left > 64 ? (left - 64) : 0;
						p.getInventory().setItem(slot, item);
					} else if (item.getType() == Material.COBBLESTONE
							&& item.getAmount() < 64) {
						int oldAmount = item.getAmount();
						item.setAmount(
								left > (64 - item.getAmount()) ? 64 : item
										.getAmount() + left);
						left = left > (64 - oldAmount) ? (left - (64 - oldAmount))
								: 0;
					}
					if (left == 0)
						break;
				}
				if (left > 0) {
					for (int i = 0, stacks = (left / 64) + 1; i < stacks; i++) {
						p.getWorld().dropItem(
								p.getLocation(),
								new ItemStack(Material.COBBLESTONE,
										left > 64 ? 64 : left));
						left -= left > 64 ? 64 : left;
						if (left == 0)
							break;
					}
				}
				p.sendMessage(prefix
						+ ChatColor.WHITE
						+ " You have been refunded since the lottery has been reset.");

			}
			// Cleared after the loop because the loop reads bids.
			bids.clear();
			totalTickets = 0;
			setCountdown(1200);
			return true;
		}
		return true;
	}

	/**
	 * Lists the commands; start, forcedraw and setCountdown appear only for operators, matching
	 * the tab completion.
	 */
	public void sendHelp(CommandSender sender) {
		sender.sendMessage(prefix + ChatColor.GRAY + "/Lottery help"
				+ ChatColor.WHITE + " shows all commands for SkyblockLottery.");
		if (sender.isOp()) {
			sender.sendMessage(prefix + ChatColor.GRAY + "/Lottery start"
					+ ChatColor.WHITE + " Forcefully starts a new lottery.");
			sender.sendMessage(prefix + ChatColor.GRAY + "/Lottery forcedraw"
					+ ChatColor.WHITE
					+ " Forcefully starts the lottery drawing.");
			sender.sendMessage(prefix + ChatColor.GRAY
					+ "/Lottery setCountdown <minutes-left>" + ChatColor.WHITE
					+ " changes the countdown to <minutes left>. Can contain decimal.");
		}
		sender.sendMessage(prefix + ChatColor.GRAY
				+ "/Lottery buy <amount>"
				+ ChatColor.WHITE
				+ " converts cobblestone to tickets. 128 is the maximum amount of tickets.");
		sender.sendMessage(prefix + ChatColor.GRAY + "/Lottery claim"
				+ ChatColor.WHITE + " allows winners to claim their cobblestone.");

	}

}
