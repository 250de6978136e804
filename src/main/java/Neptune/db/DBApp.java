/*
 * Starts the editor by showing a 600 by 400 window whose title says no RCH file is open yet.
 */
package Neptune.db;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DBApp {
	public static void main(String[] argv) throws FileNotFoundException, IOException {
		DBApplicationFrame theFrame = new DBApplicationFrame("DB Editor - (No RCH file opened yet)");
		theFrame.setSize(600,400);
		theFrame.setVisible(true);
	}
}
