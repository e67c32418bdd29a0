/*
 * Checks Messages lookups by number: arguments filled in from one string or an array, and
 * hasMessage for a known and an unknown id. An unknown id yields the bracketed id followed by the
 * argument. After setLanguage("de"), id 91000037 yields "Back".
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MessagesTest {

	@Test
	void fillsInArgumentsAndShowsUnknownIds() {
		assertEquals("The smart card has reached its limit of 99 signatures.", Messages.getMessage(12000014, "99"));
		assertEquals("A is not issued by B.", Messages.getMessage(90000108, new String[] { "A", "B" }));
		assertTrue(Messages.hasMessage(91000042));
		assertFalse(Messages.hasMessage(20000001));
		assertEquals("[20000001] x", Messages.getMessage(20000001, "x"));
		Messages.setLanguage("de");
		assertEquals("Back", Messages.getMessage(91000037));
	}
}
