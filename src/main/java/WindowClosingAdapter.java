/*
 * Hides and disposes the window whose close was requested, and ends the whole program with status
 * 0 only when constructed with exitSystem true.
 */
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WindowClosingAdapter extends WindowAdapter {
	private boolean exitSystem;

	public WindowClosingAdapter(boolean exitSystem) {
		this.exitSystem = exitSystem;
	}

	// Fenster schliessen, bei Bedarf Programm beenden
	public void windowClosing(WindowEvent event) {
		Window window = event.getWindow();
		window.setVisible(false);
		window.dispose();
		if (exitSystem) {
			System.exit(0);
		}
	}
}
