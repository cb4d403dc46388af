/*
 * Nickname prompt that starts the chat client. main takes the server host from the first argument
 * or a built-in default, uses a fixed port, and shows this frame. Pressing ok or Enter checks the
 * name against the reserved prefixes. An accepted name opens a Client frame, which connects in its
 * own constructor, and only then is this frame disposed. The quit button ends the program.
 */
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class Login extends JFrame implements ActionListener {
	// Server IP
	String host = "203.0.113.10";
	int port = 13139;
	/**
	 * Prefilled with a hint, so pressing ok without editing sends the hint text as the nickname.
	 */
	JTextField tf2 = new JTextField("nickname?", 20);

	public Login(String host, int port) {
		// Hauptfenster
		super("Nicknamen eingeben");
		this.host = host;
		this.port = port;
		// OK/QUIT Buttons
		JButton button2 = new JButton("quit");
		JButton button1 = new JButton("ok");
		button1.addActionListener(this);
		button2.addActionListener(this);
		Container contentPane = getContentPane();
		contentPane.setLayout(new GridLayout(3, 1));
		contentPane.add(tf2);
		contentPane.add(button1);
		contentPane.add(button2);
		// ENTER fuer Textzeile
		tf2.addActionListener(new ActionListener() {
			// Textzeile
			public void actionPerformed(ActionEvent e) {
				// Repeats the ok button's prefix check, because Enter in the field goes to this
				// listener and not to actionPerformed below.
				String user = e.getActionCommand();
				// Spezielle Sonderzeichen werden beim user nicht erlaubt
				if (user.startsWith("$") || user.startsWith("++")
						|| user.startsWith("/") || user.startsWith("[]")
						|| user.startsWith("][") || user.startsWith("%")
						|| user.startsWith("[r]")) {
					tf2.setText("Spezielle Sonderzeichen sind nicht erlaubt");

				} else {
					startClient(e.getActionCommand());
					setVisible(false);
					dispose();
				}
			}
		});
	}

	public void actionPerformed(ActionEvent event) {
		String cmd = event.getActionCommand();
		// Beenden
		if (cmd.equals("quit")) {
			dispose();
			System.exit(0);
		}
		// ok Button
		if (cmd.equals("ok")) {
			String user = tf2.getText();
			// Spezielle Sonderzeichen werden nicht erlaubt
			if (user.startsWith("$") || user.startsWith("++")
					|| user.startsWith("/") || user.startsWith("[]")
					|| user.startsWith("][") || user.startsWith("%")
					|| user.startsWith("[r]")) {
				tf2.setText("Spezielle Sonderzeichen sind nicht erlaubt");
			} else {
				startClient(user);
				setVisible(false);
				dispose();
			}
		}
	}

	/**
	 * The connection and the "$" login happen inside the Client constructor, so this returns only
	 * after connecting succeeds or fails.
	 */
	public void startClient(String user) {
		Client window = new Client(host, port, user);
		window.setSize(600, 600);
		window.setLocation(300, 300);
		window.setVisible(true);
	}

	public static void main(String[] args) throws Exception {
		String host = "203.0.113.10";
		// Server IP als erstes Argument
		if (args.length > 0) {
			host = args[0];
		}
		int port = 13139;
		Login window = new Login(host, port);
		window.setSize(300, 100);
		window.setLocation(300, 300);
		window.setVisible(true);
		window.addWindowListener(new WindowClosingAdapter(true));
	}
}
