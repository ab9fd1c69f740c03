import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void loaderOpensTheMainMenu() throws Exception {
		Phone.waitFor("main menu", () -> Phone.canvas.mainMenu != null && Phone.canvas.getCurrentDisplayable() == Phone.canvas.mainMenu);
		assertEquals("New game", Phone.canvas.mainMenu.getString(0));
	}
}
