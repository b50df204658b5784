/*
 * Checks the launch sequence: the game starts in state 3, moves by itself to the cover (state 11),
 * and any key there opens the menu (state 4).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void logoThenCoverThenAnyKeyOpensTheMenu() throws Exception {
		Phone.start("memory");
		assertEquals(3, Phone.state());
		Phone.waitState(11);
		Phone.key(-5);
		assertEquals(4, Phone.state());
	}
}
