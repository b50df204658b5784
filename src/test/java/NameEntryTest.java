import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class NameEntryTest {

	@Test
	public void decliningTheUploadAfterAGameOverRecordsTheNamedScore() throws Exception {
		Phone.menu();
		Phone.set("GameScreen", "score", 1234);
		Phone.setState(16);
		Phone.countdown();
		Phone.key(-5);
		assertEquals(21, Phone.state());
		Phone.key(-7);
		assertEquals(15, Phone.state());
		// up from A wraps to V; down from V wraps to A; left from A wraps past 后退 and _ to Z
		Phone.key(-1, -6, -2, -6, -3, -3, -3, -6);
		assertEquals("VAZ", new String((char[]) Phone.get(Phone.game, "nameChars")));
		Phone.key(-7);
		assertEquals(14, Phone.state());
		assertEquals("VAZ", ((String[]) Phone.get(Phone.game, "rankNames"))[0]);
		assertEquals(1234, ((int[]) Phone.get(Phone.game, "rankScores"))[0]);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record("rank")));
		assertEquals("VAZ", saved.readUTF());
		assertEquals(1234, saved.readInt());
	}
}
