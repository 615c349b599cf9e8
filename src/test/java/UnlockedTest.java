import org.junit.BeforeClass;

// Test base: one emulator for the class, past the purchase offer with the stand-in set to paid

public abstract class UnlockedTest {

	static GameCanvas canvas;

	@BeforeClass
	public static void startUnlocked() throws Exception {
		canvas = Phone.start();
		Phone.unlock();
	}
}
