package me.tordelin.skyblocklottery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.StandInServer.Sender;
import standin.StandInServer.StandInPlayer;

/**
 * The jobs that both editions do alike, run in each plugin module against its own Main, which the
 * stand-in server loads from plugin.yml; alice and bob are online.
 */
abstract class SharedLotteryTest {
	StandInServer server;
	StandInPlayer alice;
	StandInPlayer bob;

	/** What everyone is told three seconds after a round starts. */
	abstract String roundStarted();

	/** Lets tickets be bought now. */
	abstract void openWindow();

	/**
	 * A new StandInServer for each test re-points Bukkit at itself and enables the plugin, so
	 * every test starts at tick 0 with empty inventories.
	 */
	@BeforeEach
	void start() throws Exception {
		server = new StandInServer(getClass().getClassLoader());
		alice = server.join("alice");
		bob = server.join("bob");
	}

	/**
	 * Throws if the sender has received nothing.
	 */
	static String last(Sender sender) {
		return sender.received.get(sender.received.size() - 1);
	}

	static boolean got(Sender sender, String text) {
		for (String message : sender.received)
			if (message.contains(text))
				return true;
		return false;
	}

	static int cobblestone(StandInPlayer player) {
		int count = 0;
		// getContents hands back a copy of the slot array, so this only reads; null slots and AIR
		// stacks add nothing.
		for (ItemStack stack : player.getInventory().getContents())
			if (stack != null && stack.getType() == Material.COBBLESTONE)
				count += stack.getAmount();
		return count;
	}

	void seconds(int seconds) {
		// 20 ticks a second, so seconds(6) is 120 ticks.
		server.tick(20 * seconds);
	}

	/** The player is given that many cobblestone and buys as many tickets. */
	void buy(StandInPlayer player, int tickets) {
		server.run("give " + player.getName() + " cobblestone " + tickets);
		server.run(player.getName() + " lottery buy " + tickets);
	}

	/** The player buys that many tickets and wins a forced draw alone. */
	void win(StandInPlayer player, int tickets) {
		openWindow();
		// Only this player bids, so there is one possible winner; the six seconds cover the delay
		// before a forced draw lands.
		buy(player, tickets);
		server.run("console lottery forcedraw");
		seconds(6);
	}

	/** Fills all 36 slots with full stacks of cobblestone. */
	private static void fill(StandInPlayer player) {
		for (int slot = 0; slot < 36; slot++)
			player.getInventory().setItem(slot, new ItemStack(Material.COBBLESTONE, 64));
	}

	/** The amounts of the stacks dropped on the ground, oldest first. */
	private List<Integer> dropped() {
		List<Integer> amounts = new ArrayList<Integer>();
		for (int i = 0; i < server.ground.size(); i++)
			amounts.add(server.ground.get(i).getItemStack().getAmount());
		return amounts;
	}

	@Test
	void startRunsTheRoundTimer() {
		// The round opens at tick 80, four seconds after enable; nothing is broadcast before that.
		server.tick(79);
		assertTrue(server.console.received.isEmpty());
		server.tick(1);
		assertTrue(last(alice).endsWith(roundStarted()));
	}

	@Test
	void buyTakesFromSeveralStacksInSlotOrder() {
		openWindow();
		alice.getInventory().setItem(0, new ItemStack(Material.COBBLESTONE, 5));
		alice.getInventory().setItem(3, new ItemStack(Material.COBBLESTONE, 10));
		alice.getInventory().setItem(7, new ItemStack(Material.COBBLESTONE, 20));
		// 35 held in slots 0, 3 and 7: buying 12 takes all 5 from slot 0, then 7 of slot 3's 10,
		// and leaves slot 7 alone; slot 0 is expected to hold an AIR stack, not null.
		server.run("alice lottery buy 12");
		assertEquals(Material.AIR, alice.getInventory().getItem(0).getType());
		assertEquals(3, alice.getInventory().getItem(3).getAmount());
		assertEquals(20, alice.getInventory().getItem(7).getAmount());
	}

	@Test
	void drawPicksOneOfTwoBiddersAndTellsEveryone() {
		StandInPlayer carol = server.join("carol");
		openWindow();
		buy(alice, 10);
		buy(bob, 5);
		server.run("console lottery forcedraw");
		seconds(6);
		for (Sender player : Arrays.asList(alice, bob, carol))
			assertTrue(got(player, " has won the lottery of 15 cobblestone!"));
		// The draw is random, so the winner is whoever got the claim prompt.
		StandInPlayer winner = got(alice, "Claim your cobblestone by using /lottery claim") ? alice : bob;
		StandInPlayer loser = winner == alice ? bob : alice;
		assertFalse(got(loser, "Claim your cobblestone"));
		server.run(winner.getName() + " lottery claim");
		assertTrue(last(winner).endsWith("You have claimed your winnings of 15 cobblestone!"));
		seconds(3);
		assertTrue(last(carol).endsWith(roundStarted()));
	}

	@Test
	void drawNamesAWinnerWhoHasLeft() {
		openWindow();
		buy(alice, 10);
		server.run("quit alice");
		server.run("console lottery forcedraw");
		seconds(6);
		// Each .. matches one two-character colour code; alice is offline, but the server still
		// knows her name.
		assertTrue(last(bob).matches(".* The player ..alice.. has won the lottery of 10 cobblestone!"));
	}

	@Test
	void onlineWinnersAreRemindedEveryMinute() {
		win(alice, 10);
		// The reminder comes a minute after the win, not at 59 seconds; once alice quits, 60 more
		// seconds bring her none.
		seconds(59);
		assertFalse(got(alice, "unclaimed"));
		seconds(1);
		assertTrue(last(alice).endsWith(" You have 10 unclaimed cobblestone! Use /lottery claim to claim your cobblestone!"));
		server.run("quit alice");
		int before = alice.received.size();
		seconds(60);
		assertEquals(before, alice.received.size());
	}

	@Test
	void claimGivesTheWinningsOnce() {
		server.run("bob lottery claim");
		assertTrue(last(bob).endsWith(" You have not won any drawings!"));
		win(alice, 10);
		server.run("alice lottery claim");
		assertTrue(last(alice).endsWith(" You have claimed your winnings of 10 cobblestone!"));
		assertEquals(10, cobblestone(alice));
		server.run("alice lottery claim");
		assertTrue(last(alice).endsWith(" You have not won any drawings!"));
	}

	@Test
	void claimAfterTwoDrawsTopsUpFillsAndDropsTheRest() {
		win(alice, 128);
		win(alice, 128);
		fill(alice);
		// Every slot holds 64 except slot 4 with 40 and slot 9 empty. The 256 won top slot 4 up by
		// 24 and fill slot 9 with 64; the other 168 drop as 64, 64 and 40.
		alice.getInventory().setItem(4, new ItemStack(Material.COBBLESTONE, 40));
		alice.getInventory().setItem(9, null);
		server.run("alice lottery claim");
		assertTrue(last(alice).endsWith(" You have claimed your winnings of 256 cobblestone!"));
		assertEquals(64, alice.getInventory().getItem(4).getAmount());
		assertEquals(64, alice.getInventory().getItem(9).getAmount());
		assertEquals(Arrays.asList(64, 64, 40), dropped());
	}

	@Test
	void forcedrawDrawsAboutSixSecondsLater() {
		openWindow();
		buy(alice, 10);
		// alice is not op, so no draw is forced by her.
		server.run("alice lottery forcedraw");
		assertFalse(got(alice, "forcing draw"));
		server.run("console lottery forcedraw");
		assertTrue(last(server.console).endsWith(" forcing draw...."));
		seconds(5);
		assertFalse(got(alice, "has won"));
		seconds(1);
		assertTrue(got(alice, "has won the lottery of 10 cobblestone!"));
	}

	@Test
	void startRefundsEveryBidIntoAFullInventory() {
		openWindow();
		buy(alice, 100);
		buy(bob, 10);
		// bob is not op, so nothing is refunded and alice still has none.
		server.run("bob lottery start");
		assertEquals(0, cobblestone(alice));
		server.run("quit bob");
		fill(alice);
		// alice's 100 cannot fit her full inventory and land on the ground as 64 and 36; bob, now
		// offline, gets his 10 later through claim.
		server.run("console lottery start");
		assertTrue(last(alice).endsWith(" You have been refunded since the lottery has been reset."));
		assertEquals(Arrays.asList(64, 36), dropped());
		server.run("bob lottery claim");
		assertEquals(10, cobblestone(bob));
		// Every bid has been refunded, so the pool is empty and a forced draw names no winner.
		server.run("console lottery forcedraw");
		seconds(6);
		assertFalse(got(alice, "has won"));
	}
}
