import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Purchases and the score upload, through the phone's SMS service. */
public class SmsTest {

	/** Presses the left soft key on a purchase screen and returns the request that the billing number got. */
	private static String send() throws Exception {
		final int sent = Connection.billed.size();
		Phone.key(-6);
		Phone.until(() -> Connection.billed.size() > sent);
		return (String) Connection.billed.lastElement();
	}

	/** Plays the service's reply: a text message to the game's port 5002. */
	private static void reply(String text) throws Exception {
		MessageConnection to = (MessageConnection) new Connection().open("sms://10000000:5002");
		TextMessage message = (TextMessage) to.newMessage("text");
		message.setPayloadText(text);
		to.send(message);
	}

	/** Buys on a purchase screen: the request, the service's paid reply, then the state that follows. */
	private static String buy(int next) throws Exception {
		String request = send();
		reply("res01234567890123456789012345678901234567890123456789");
		Phone.waitState(next);
		return request;
	}

	/** A 6-bit digit of RankDecoder's format for each 6 bits of the value, highest first. */
	private static String digits(int value, int count) {
		String s = "";
		for (int i = count - 1; i >= 0; i--) {
			int d = value >> 6 * i & 63;
			s += (char) (d < 43 ? '0' + d : 'a' + d - 43);
		}
		return s;
	}

	@Test
	public void unpaidPurchasesFailBackToTheMenuAndTheUploadWaits() throws Exception {
		Connection.paid = false;
		Phone.menu();
		for (int screen = 17; screen <= 20; screen++) {
			Phone.setState(screen);
			Phone.key(-6);
			Phone.waitState(22);
			Phone.key(-5);
			assertEquals(4, Phone.state());
		}
		Phone.setState(21);
		Phone.key(-6);
		Thread.sleep(1500);
		assertEquals(21, Phone.state());
		assertEquals(0, Phone.num(Phone.get("BubbleGame", "smsTask"), "state"));
	}

	@Test
	public void paidPurchasesActivateItemsAndGiveBombsLivesAndTheNextLevel() throws Exception {
		Connection.paid = true;
		Phone.play();
		Phone.set(Phone.player(), "power", (short) 30000);
		Phone.key(-7);
		assertEquals("65180120601a0100312d01003bb9010", buy(5));
		assertEquals(1, Phone.record("zh")[0]);

		Phone.set("GameScreen", "bombs", (byte) 0);
		Phone.key('9');
		assertEquals(19, Phone.state());
		buy(5);
		assertEquals(6, Phone.num("GameScreen", "bombs"));

		Phone.set("GameScreen", "lives", (byte) 1);
		Phone.setState(20);
		buy(5);
		assertEquals(2, Phone.num("GameScreen", "lives"));

		Phone.set("GameScreen", "theme", (byte) 2);
		Phone.setState(18);
		buy(7);
		assertEquals(1, Phone.record("zh")[2]);
	}

	@Test
	public void paidUploadSendsTheScoreAndTakesTheReturnedRanking() throws Exception {
		Connection.paid = true;
		Phone.menu();
		Phone.set("GameScreen", "score", 4321);
		Phone.setState(21);
		assertEquals("65180120701a0110312d0410e101103bb9010", send());
		String ranking = "/u6";
		for (int i = 0; i < 6; i++) {
			ranking += digits(123456 + i, 3) + digits(9000 - i * 1000, 5) + digits(0, 2);
		}
		reply("rnk" + ranking);
		Phone.waitState(14);
		assertEquals("123xxxxx456", ((String[]) Phone.get(Phone.game, "rankNames"))[0]);
		assertArrayEquals(new int[] { 9000, 8000, 7000, 6000, 5000, 4000 }, (int[]) Phone.get(Phone.game, "rankScores"));
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record("rank")));
		assertEquals("123xxxxx456", saved.readUTF());
		assertEquals(9000, saved.readInt());
	}
}
