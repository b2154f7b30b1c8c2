/*
 * Runs the shared tests against the 002 plugin. Here a new round announces a 20-minute countdown
 * and tickets sell only in its last three minutes, so openWindow jumps there with the op-only
 * setcountdown. The extra tests cover the buy broadcast, the purchase window and refusals, red
 * draw notices, jackpot announcements, setcountdown and tab completion.
 */
package me.tordelin.skyblocklottery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInServer.StandInPlayer;

/** 002's jobs: the shared ones, then what 002 does its own way. */
class LotteryTest extends SharedLotteryTest {
	String roundStarted() {
		return "A new lottery will start in 20 minutes!";
	}

	void openWindow() {
		// Three minutes left is the first point at which buying is allowed.
		server.run("console lottery setcountdown 3");
	}

	@Test
	void helpShowsOpCommandsToOpsOnly() {
		server.run("alice lottery");
		server.run("console lottery help");
		assertEquals(3, alice.received.size());
		assertFalse(got(alice, "/Lottery start") || got(alice, "/Lottery setCountdown"));
		// One line more than 001's console help: setCountdown <minutes-left>.
		assertEquals(6, server.console.received.size());
		assertTrue(got(server.console, "/Lottery forcedraw") && got(server.console, "/Lottery setCountdown <minutes-left>"));
	}

	@Test
	void buyTakesCobblestoneAndTellsEveryone() {
		openWindow();
		server.run("give alice cobblestone 64");
		server.run("alice lottery buy 10");
		// The buy is broadcast, so bob sees it; the colour codes are the stub's DARK_GREEN and
		// GREEN.
		assertTrue(last(bob).endsWith(" Player \u00a72alice\u00a7a has bought \u00a7210\u00a7a tickets!"));
		assertEquals(54, cobblestone(alice));
	}

	@Test
	void buyOnlyInTheLastThreeMinutesAndWithinTheRules() {
		seconds(1);
		server.run("give alice cobblestone 300");
		server.run("alice lottery buy 10");
		assertTrue(last(alice).endsWith(" You cannot buy tickets yet. Please wait 20 minutes!"));
		// 3.5 minutes left is still outside the window; the 30 seconds run below bring it to 3 and
		// open it.
		server.run("console lottery setcountdown 3.5");
		server.run("alice lottery buy 10");
		assertTrue(last(alice).endsWith(" Please wait 3 minutes!"));
		seconds(30);
		String[][] refused = { { "buy", "please specify the amount you wish to bid." },
				{ "buy ten", "The input ten is invalid. Please provide a number between 1 and 128" },
				{ "buy -3", "The input -3 is invalid. Please provide a number between 1 and 128" } };
		for (String[] line : refused) {
			server.run("alice lottery " + line[0]);
			assertTrue(last(alice).endsWith(line[1]), last(alice));
		}
		// With 300 held, the request for 500 is cut to the cap of 128, which is taken, leaving
		// 172.
		server.run("alice lottery buy 500");
		assertTrue(last(alice).endsWith(" has bought \u00a72128\u00a7a tickets!"));
		server.run("alice lottery buy 1");
		assertTrue(last(alice).endsWith("The amount you have (128) plus the amount 1 is greater than 128. Reduce the amount!"));
		server.run("bob lottery buy 5");
		assertTrue(last(bob).endsWith("You do not have 5 cobblestone in your inventory!"));
		assertEquals(172, cobblestone(alice));
	}

	@Test
	void drawTellsOnlyHoldersOfUnclaimedWinningsInRed() {
		// alice still holds her unclaimed 10 when bob wins, so her notice is dark red with a gray
		// name; carol, who holds nothing, gets green with a white name.
		StandInPlayer carol = server.join("carol");
		win(alice, 10);
		win(bob, 5);
		assertTrue(last(alice).contains("\u00a74 The player \u00a77bob\u00a74 has won the lottery of 5 cobblestone!"));
		assertTrue(last(carol).contains("\u00a7a The player \u00a7fbob\u00a7a has won the lottery of 5 cobblestone!"));
	}

	@Test
	void announcementsWithTheJackpot() {
		openWindow();
		buy(bob, 4);
		seconds(180);
		List<String> said = server.console.received;
		assertTrue(said.get(said.size() - 3).endsWith("1 minute left so buy your tickets while you can! (Current jackpot: 4)"));
		assertTrue(said.get(said.size() - 2).endsWith("30 seconds left so buy your tickets while you can! (Current jackpot: 4)"));
		assertTrue(said.get(said.size() - 1).endsWith("15 seconds left so buy your tickets while you can! (Current jackpot: 4)"));
		// 3.05 minutes is 183 seconds, so three seconds later 180 are left and the window opens
		// with this broadcast.
		server.run("console lottery setcountdown 3.05");
		seconds(3);
		assertTrue(last(bob).endsWith("A new round is starting! Buy your tickets while you still can!"));
	}

	@Test
	void setcountdownTakesMinutesForOpsOnly() {
		seconds(1);
		server.run("console lottery setcountdown 2.5");
		assertTrue(got(server.console, " The time set been set for 2.5 minutes (or 150 seconds)"));
		// The countdown is already inside the window, so the opening is broadcast at once; alice
		// has no earlier message, because the round-start notice comes only at tick 80.
		assertTrue(last(alice).endsWith("A new round is starting! Buy your tickets while you still can!"));
		server.run("console lottery setcountdown 1");
		// A second setcountdown inside an open window announces nothing more.
		assertEquals(1, alice.received.size());
		server.run("console lottery setCountdown soon");
		assertTrue(last(server.console).endsWith(" The input soon is not a number!"));
		server.run("console lottery setcountdown");
		assertTrue(last(server.console).endsWith(" You need to provide the time left"));
		server.run("bob lottery setcountdown 0");
		// bob is not op, so he gets no reply and the countdown stays at 1 minute, as the
		// 30-seconds-left notice below shows.
		assertEquals(1, bob.received.size());
		seconds(30);
		assertTrue(last(bob).endsWith("30 seconds left so buy your tickets while you can! (Current jackpot: 0)"));
	}

	@Test
	void tabCompletionOffersOpCommandsToOpsOnly() {
		assertEquals(Arrays.asList("help", "buy", "claim"), server.complete(alice, "lottery "));
		// Completion spells it setCountDown, while help writes setCountdown.
		assertEquals(Arrays.asList("setCountDown"), server.complete(server.console, "LOTTERY se"));
		server.run("op alice");
		assertEquals(Arrays.asList("start", "setCountDown"), server.complete(alice, "lottery s"));
		assertTrue(server.complete(alice, "lottery buy ").isEmpty());
	}
}
