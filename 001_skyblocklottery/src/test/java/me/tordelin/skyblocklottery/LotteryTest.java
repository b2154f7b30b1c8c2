/*
 * Runs the shared lottery tests against the 001 plugin and adds checks where 001 differs. Tickets
 * sell all round, so openWindow does nothing, and a round opens with a call to buy. The extra
 * tests send commands through server.run, then read each sender's received messages and alice's
 * cobblestone.
 */
package me.tordelin.skyblocklottery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** 001's jobs: the shared ones, then what 001 does its own way. */
class LotteryTest extends SharedLotteryTest {
	String roundStarted() {
		return "A new lottery has started, buy your tickets now!";
	}

	void openWindow() {
		// 001 sells tickets all round long.
	}

	@Test
	void helpShowsStartAndForcedrawToOpsOnly() {
		// A bare lottery is expected to answer as help does: three lines for alice, who is not op,
		// and five for the op console, whose two extra lines name start and forcedraw.
		server.run("alice lottery");
		server.run("console lottery help");
		assertEquals(3, alice.received.size());
		assertFalse(got(alice, "/Lottery start") || got(alice, "/Lottery forcedraw"));
		assertEquals(5, server.console.received.size());
		assertTrue(got(server.console, "/Lottery start") && got(server.console, "/Lottery forcedraw"));
	}

	@Test
	void buyTakesCobblestoneForTickets() {
		server.run("give alice cobblestone 64");
		server.run("alice lottery buy 10");
		assertTrue(last(alice).endsWith(" You have bought 10 tickets!"));
		assertFalse(got(bob, "bought"));
		// give put all 64 into one empty slot, so 10 tickets leave 54.
		assertEquals(54, cobblestone(alice));
	}

	@Test
	void buyRefusalsAndTheCapOf128() {
		server.run("give alice cobblestone 300");
		String[][] refused = { { "buy", "please specify the amount you wish to bid." },
				{ "buy ten", "The input ten is invalid. Please provide a number between 1 and 128" },
				{ "buy 0", "The input 0 is invalid. Please provide a number between 1 and 128" } };
		for (String[] line : refused) {
			server.run("alice lottery " + line[0]);
			assertTrue(last(alice).endsWith(line[1]), last(alice));
		}
		server.run("alice lottery buy 100");
		// 100 held plus 29 makes 129, over the cap, so this is refused; 28 reaches exactly 128 and
		// leaves 300 - 128 = 172.
		server.run("alice lottery buy 29");
		assertTrue(last(alice).endsWith("The amount you have (100) plus the amount 29 is greater than 128. Reduce the amount!"));
		server.run("alice lottery buy 28");
		assertEquals(172, cobblestone(alice));
		// bob holds none and asks for 200, but the refusal names 128, so an amount over the cap is
		// cut to 128 before the stock is checked.
		server.run("bob lottery buy 200");
		assertTrue(last(bob).endsWith("You do not have 128 cobblestone in your inventory!"));
	}

	@Test
	void announcementsDuringARound() {
		// 1201 seconds is 24020 ticks; the console hears every broadcast and must get exactly
		// these four.
		seconds(1 + 1200);
		List<String> said = server.console.received;
		assertEquals(4, said.size());
		assertTrue(said.get(0).endsWith(roundStarted()));
		assertTrue(said.get(1).endsWith("5 minutes left so buy your tickets while you can!"));
		assertTrue(said.get(2).endsWith("1 minute left so buy your tickets while you can!"));
		assertTrue(said.get(3).endsWith("30 seconds left so buy your tickets while you can!"));
	}

	@Test
	void tabCompletionOffersStartAndForcedrawToOpsOnly() {
		assertEquals(Arrays.asList("help", "buy", "claim"), server.complete(alice, "lottery "));
		// route matches the command name ignoring case, so LOTTERY still reaches the plugin.
		assertEquals(Arrays.asList("start"), server.complete(server.console, "LOTTERY s"));
		server.run("op alice");
		assertEquals(Arrays.asList("forcedraw"), server.complete(alice, "lottery f"));
		assertTrue(server.complete(alice, "lottery buy ").isEmpty());
	}
}
