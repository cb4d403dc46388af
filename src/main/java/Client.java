/*
 * Swing chat window that talks to a server over a socket by exchanging UTF strings, where a
 * leading or embedded marker decides what each string means. The constructor builds the layout and
 * menu, opens the socket, announces the user with a "$" prefix and starts a reader thread that
 * runs run(). Typed lines and menu actions go through processMessage, which turns commands into
 * marked protocol strings on dout. run() parses incoming strings and updates the chat area, the
 * member list and the quiz answer. Both paths share myGroup and antwort, where "leer" means no
 * group or no open question.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketPermission;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class Client extends JFrame implements ActionListener, Runnable {
	// layout...
	JTextField tf = new JTextField();
	private JTextArea ta = new JTextArea();
	private JTextArea list = new JTextArea();
	// Verbindungen
	private Socket socket;
	private SocketPermission permission;
	private DataOutputStream dout;
	private DataInputStream din;
	// usr und Gruppe
	String username;
	/**
	 * Holds the joined group name, or the marker "leer" when outside any group. run() shows public
	 * messages and refills the online list only while it equals "leer".
	 */
	String myGroup = "leer";
	// Quiz
	String antwort = "leer";

	public Client(String host, int port, String user) {
		// Hauptfenster.
		super("Chat");
		username = user;
		addWindowListener(new WindowClosingAdapter(true));
		// Hauptfenster Layout
		ta.setLineWrap(true); // Zeilenumbruch wird automatisch gemacht.
		ta.setWrapStyleWord(true);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout(10, 10));
		JScrollPane scrollPaneTA = new JScrollPane(ta);
		JScrollPane scrollPaneList = new JScrollPane(list);
		scrollPaneList.setPreferredSize(new Dimension(100, 550));
		scrollPaneTA.setPreferredSize(new Dimension(500, 550));
		contentPane.add("South", tf);
		contentPane.add("Center", scrollPaneTA);
		contentPane.add("West", scrollPaneList);
		ta.setEditable(false);
		list.setEditable(false);
		ta.setText("Herzlich willkommen");
		ta.append("\n");
		JMenuBar menubar = new JMenuBar();
		menubar.add(createFileMenu());
		setJMenuBar(menubar);
		// Nachrichten in Textfeld
		tf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// For a JTextField the action command is the current text unless it was set
				// otherwise, so Enter passes the typed line on.
				processMessage(e.getActionCommand());
			}
		});
		// Verbindungsaufbau
		try {
			System.out.println("nr: ok \n" + permission);

			// Socket zum Server aufbauen.
			socket = new Socket(host, port);
			System.out.println("socket: ok " + socket);
			System.out.println("connected to " + socket);

			// Both streams must exist before the "$" announcement and before the reader thread
			// starts, because run() reads from din straight away.
			din = new DataInputStream(socket.getInputStream());
			dout = new DataOutputStream(socket.getOutputStream());

			// $username wird an Server gesendet, dort interpretiert
			dout.writeUTF("$" + username);

			// Threads für I/O auf dem Socket.
			(new Thread(this)).start();
		} catch (IOException ie) {
			// On failure no reader thread is started. The error text goes to the top of the chat
			// area, where new lines are always placed.
			System.out.println(ie);
			ta.insert("FEHLER beim Verbinden. Server nicht erreichbar oder offline!",
					0);
		}
	}

	/**
	 * actionPerformed dispatches on these item labels, so any label change must be made in both
	 * places. Every item uses this frame as its listener.
	 */
	private JMenu createFileMenu() {
		JMenu ret = new JMenu("Optionen");
		ret.setMnemonic('O');
		JMenuItem mi = new JMenuItem("Gruppe erstellen/beitreten", 'e');
		setCtrlAccelerator(mi, 'E');
		mi.addActionListener(this);
		ret.add(mi);
		mi = new JMenuItem("Gruppe verlassen", 'l');
		setCtrlAccelerator(mi, 'L');
		mi.addActionListener(this);
		ret.add(mi);
		mi = new JMenuItem("Hilfe", 'i');
		setCtrlAccelerator(mi, 'I');
		mi.addActionListener(this);
		ret.add(mi);
		ret.addSeparator();
		mi = new JMenuItem("Beenden");
		mi.addActionListener(this);
		ret.add(mi);
		return ret;
	}

	private void setCtrlAccelerator(JMenuItem mi, char acc) {
		// The char widens to the int key-code overload, and uppercase letters equal their VK_
		// codes, so 'E' gives Ctrl+E.
		KeyStroke ks = KeyStroke.getKeyStroke(acc, Event.CTRL_MASK);
		mi.setAccelerator(ks);
	}

	/**
	 * Lines that start with a reserved prefix are refused, because run() and the protocol use
	 * those prefixes as control markers. The refusal text replaces the input. Otherwise the quiz
	 * check runs first and independently. After it comes exactly one of the !join, !leave or !quiz
	 * branches, or the plain send.
	 */
	private void processMessage(String message) {
		// ignorieren spezieller Sonderzeichen am Anfang einer Nachricht
		if (message.startsWith("$") || message.startsWith("++")
				|| message.startsWith("/") || message.startsWith("[]")
				|| message.startsWith("][") || message.startsWith("%")
				|| message.startsWith("[r]")) {
			tf.setText("Spezielle Sonderzeichen sind am Anfang einer Nachricht nicht erlaubt");
		} else {
			// QuizAntwort
			if (message.indexOf(antwort) != -1) {
				if (antwort != "leer") {
					try {
						dout.writeUTF("%antwort" + message);
						tf.setText("");
					} catch (IOException ie) {
						System.out.println(ie);
					}
				}
			}
			// Gruppe erstellen/beitreten
			if (message.startsWith("!join")) {
				// Skips "!join" and the space after it, so "!join Foo" gives "Foo".
				String group = message.substring(6, message.length());
				System.out.println("neue Gruppe:" + group);
				// Local state is set before the server is told, so group messages that arrive next
				// are already filtered by the new name.
				createGroup(group);
				try {
					dout.writeUTF("[]" + group);
					tf.setText("");
					ta.insert("Gruppe " + group + " beigetreten.\n", 0);
				} catch (IOException ie) {
					System.out.println(ie);
				}
			} else if
			// Gruppe verlassen
			(message.startsWith("!leave")) {

				System.out.println("Gruppe verlassen");
				leaveGroup();
				try {
					// The server gets "][" plus the whole typed line, for example "][!leave " from
					// the menu.
					dout.writeUTF("][" + message);
					tf.setText("");
					ta.insert("Gruppe verlassen.\n", 0);
				} catch (IOException ie) {
					System.out.println(ie);
				}
			} else if
			// Quiz
			(message.startsWith("!quiz")) {
				try {
					dout.writeUTF("%quiz");
					tf.setText("");
				} catch (IOException ie) {
					System.out.println(ie);
				}
			} else {
				try {
					// Any other line, including one that starts with "§" for a private message,
					// goes out unchanged.
					dout.writeUTF(message);
					tf.setText("");
				} catch (IOException ie) {
					System.out.println(ie);
				}
			}
		}
	}

	// Dialog fuer Gruppenerstellung
	static class GroupDialog extends JDialog implements ActionListener {
		/**
		 * Set on each button press and true only for "ok". Pressing Enter in the text field closes
		 * the dialog without setting it.
		 */
		boolean result;
		TextField tf2;
		// um message per uebergebener referenz auf Frame zu schicken
		final Client client;

		/**
		 * The dialog is modal, so setVisible(true) in Client.actionPerformed blocks until one of
		 * the close paths below disposes it.
		 */
		public GroupDialog(Client client, JFrame owner, String msg) {
			super(owner, "Gruppe erstellen/beitreten", true);
			this.client = client;
			tf2 = new TextField("", 20);
			Point parloc = owner.getLocation();
			JButton button1 = new JButton("ok");
			JButton button2 = new JButton("abbrechen");
			Container contentPane = getContentPane();
			contentPane.setPreferredSize(new Dimension(300, 100));
			contentPane.setLayout(new GridLayout(3, 1));
			contentPane.setLocation(parloc.x + 30, parloc.y + 30);
			contentPane.add(tf2);
			contentPane.add(button1);
			contentPane.add(button2);
			button1.addActionListener(this);
			button2.addActionListener(this);
			// ENTER fuer Textzeile
			tf2.addActionListener(new ActionListener() {
				// Textzeile
				public void actionPerformed(ActionEvent e) {
					String neueGruppe = e.getActionCommand();
					// Spezielle Sonderzeichen werden beim Gruppennamen nicht
					// erlaubt
					if (neueGruppe.startsWith("$") || neueGruppe.startsWith("++")
							|| neueGruppe.startsWith("/") || neueGruppe.startsWith("[]")
							|| neueGruppe.startsWith("][") || neueGruppe.startsWith("%")
							|| neueGruppe.startsWith("[r]")) {
						// The rejection text goes into the main window's input field, not into
						// this dialog, and the dialog stays open.
						client.tf.setText("Spezielle Sonderzeichen sind nicht erlaubt");

					} else {
						createGroupMessage(e.getActionCommand());
						setVisible(false);
						dispose();
					}
				}
			});
		}

		/**
		 * Reuses the typed-command path. The name becomes "!join NAME", so processMessage's prefix
		 * check, state update and "[]" send all apply.
		 */
		public void createGroupMessage(String message) {
			message = "!join " + message;
			client.processMessage(message);
		}

		public void actionPerformed(ActionEvent event) {
			result = event.getActionCommand().equals("ok");
			String cmd = event.getActionCommand();
			String neueGruppe = tf2.getText();
			// leere Eingabe oder abbrechen
			if (neueGruppe.equals("") || cmd.equals("abbrechen")) {
				setVisible(false);
				dispose();
			} else {
				// Spezielle Sonderzeichen werden beim Gruppennamen nicht
				// erlaubt
				if (neueGruppe.startsWith("$") || neueGruppe.startsWith("++")
						|| neueGruppe.startsWith("/") || neueGruppe.startsWith("[]")
						|| neueGruppe.startsWith("][") || neueGruppe.startsWith("%")
						|| neueGruppe.startsWith("[r]")) {
					client.tf
							.setText("Spezielle Sonderzeichen sind nicht erlaubt");

				} else {
					createGroupMessage(neueGruppe);
					setVisible(false);
					dispose();
				}
			}
		}

		public boolean getResult() {
			return result;
		}
	}

	// Hilfedialog
	static class HelpDialog extends JDialog implements ActionListener {
		boolean result;
		final Client client;

		/**
		 * Modal, read-only help text. Pressing ok hides and disposes it.
		 */
		public HelpDialog(Client client, JFrame owner, String msg) {
			super(owner, "Hilfe", true);
			this.client = client;
			JButton button1 = new JButton("ok");
			button1.addActionListener(this);
			JTextArea ta2 = new JTextArea();
			ta2.setEditable(false);
			Container contentPane = getContentPane();
			contentPane.setPreferredSize(new Dimension(500, 300));
			contentPane.setLayout(new BorderLayout());
			JScrollPane scrollPaneTA2 = new JScrollPane(ta2);
			scrollPaneTA2.setPreferredSize(new Dimension(500, 300));
			Point parloc = owner.getLocation();
			contentPane.setLocation(parloc.x + 30, parloc.y + 30);
			contentPane.add("Center", scrollPaneTA2);
			contentPane.add("South", button1);
			ta2
					.append("Kommandos in das Textfeld schreiben und mit <Enter> abschicken.\n\n"
							+ "§USERNAME TEXT - Schickt private Nachricht an durch USERNAME angegebenen User.\n"
							+ "!join GRUPPENNAME - Erstellt neue Gruppe, oder tritt einer bestehenden Gruppe bei. \n"
							+ "!leave - Gruppe wird verlassen. \n"
							+ "!quiz - Eine neue Quizfrage wird gestellt. \n"
							+ "\nQuizantworten einfach in den Chat schreiben!\n"
							+ "Noch wird auf Groß/Kleinschreibung geachtet.\n"
							+ "\nDas Programm verwendet den Port 13139, dieser muss durch die Firewall freigegeben sein."
							+ "Viel Spass beim Quiz.\n");
		}

		public void actionPerformed(ActionEvent event) {
			result = event.getActionCommand().equals("ok");
			setVisible(false);
			dispose();
		}

		public boolean getResult() {
			return result;
		}
	}

	// Menuebefehle auswerten
	public void actionPerformed(ActionEvent event) {
		// Compares against the exact labels set in createFileMenu. Each check is a separate if,
		// but at most one can match.
		String cmd = event.getActionCommand();
		if (cmd.equals("Gruppe erstellen/beitreten")) {
			GroupDialog dlg = new GroupDialog(this, this,
					"Gruppe erstellen/beitreten");
			dlg.setSize(300, 100);
			dlg.setLocation(300, 300);
			// Execution blocks here until the modal dialog closes, so the result check runs only
			// after the user is done.
			dlg.setVisible(true);
			if (dlg.getResult()) {
				dlg.setVisible(false);
				dlg.dispose();
			}
		}
		if (cmd.equals("Gruppe verlassen")) {
			// Gruppe jetzt verlassen
			if (myGroup.equals("leer")) {
				ta.append("Du bist in keiner Gruppe.\n");
			} else {
				String message = "!leave ";
				processMessage(message);
			}
		}
		if (cmd.equals("Hilfe")) {
			HelpDialog hdlg = new HelpDialog(this, this, "Hilfe");
			hdlg.setSize(500, 300);
			hdlg.setLocation(300, 300);
			hdlg.setVisible(true);
			if (hdlg.getResult()) {
				hdlg.setVisible(false);
				hdlg.dispose();
			}
		}
		if (cmd.equals("Beenden")) {
			// Programm wird beendet
			setVisible(false);
			dispose();
			// Exiting the JVM also ends the reader thread, which would otherwise keep blocking on
			// readUTF.
			System.exit(0);
		}
	}

	/**
	 * Asks an installed SecurityManager whether connecting to host and port is allowed. It throws
	 * SecurityException if not, and does nothing when none is installed.
	 */
	void checkPermission(String host, int port) throws SecurityException {
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkConnect(host, port);
			System.out.println("checkConnect ok");
		}
	}

	// neue Gruppe erstellen
	void createGroup(String group) {
		// Replaces any previous group and resets the member list to just the group header. Members
		// are added later by "[r]" messages.
		myGroup = group;
		list.setText("--[ " + group + " ]--\n");
	}

	// Gruppe verlassen
	void leaveGroup() {
		// Only the local marker is reset. The list keeps its content until the next "++" from the
		// server clears it.
		myGroup = "leer";
	}

	// Message vom Server auswerten
	public void run() {
		// readUTF blocks for each string, and an IOException, including end of stream, ends the
		// loop and the thread. The branches are tried in order and the first match wins, so a
		// string containing "§" is treated as private even if it also holds "[]".
		try {
			while (true) {
				String message = din.readUTF();
				// Liste von allen die online sind
				if (message.startsWith("++")) {
					// nur eigentliche Liste behalten
					if (myGroup.equals("leer")) {
						// Marks the start of a fresh online list. It is cleared here and refilled
						// by the "$" names that follow. Inside a group the group list is left
						// untouched.
						list.setText("");
					}
				}
				// empfangener Username
				else if (message.startsWith("$")) {
					if (myGroup.equals("leer")) {
						list.append(message + "\n");
					}
				}
				// private Nachricht
				else if (message.indexOf("§") != -1) {
					// username als ganzes Wort in Nachricht finden
					System.out.println(username);
					// (?U) makes \w match Unicode letters and Pattern.quote escapes regex
					// characters in the name. The lookarounds require whole-word matches, so "bob"
					// matches "§bob hi" but not "§bobby hi".
					if (Pattern.compile("(?U)(?<!\\w)" + Pattern.quote(username)
							+ "(?!\\w)").matcher(message).find()) {
						ta.insert(message + "\n", 0);
					}
				}
				// Gruppennachricht
				else if (message.indexOf("[]") != -1) {
					// The group tag is a suffix, so "hi[]Foo" yields group "Foo" and shows "hi".
					String thisGroup = message.substring(message
							.indexOf("[]") + 2, message.length());
					System.out.println("Gruppe?:" + thisGroup);
					System.out.println("myGruppe?:" + myGroup);
					if (thisGroup.equals(myGroup)) {
						message = message.substring(0, message.indexOf("[]"));
						ta.insert(message + "\n", 0);
					}
				}
				// Liste und Mitgliederstatus von Gruppe updaten
				else if (message.startsWith("[re]")) {
					// Skips the 4-character marker, so "[re]Foo" yields "Foo". A match resets the
					// list to its header before the "[r]" entries arrive again.
					String thisGroup = message.substring(message
							.indexOf("[re]") + 4, message.length());
					if (thisGroup.equals(myGroup)) {
						list.setText("--[ " + myGroup + " ]--\n");
					}
				}
				// aktuell eingeloggte von Gruppe kommen rein
				else if (message.startsWith("[r]")) {
					// "[r]Foo/bob" yields group "Foo" and appends "bob" to the list when that is
					// the current group.
					String thisGroup = message.substring(message
							.indexOf("[r]") + 3, message.indexOf("/"));
					if (thisGroup.equals(myGroup)) {
						message = message.substring(message.indexOf("/") + 1,
								message.length());
						list.append(message + "\n");
					}
				}
				// Verarbeitung Quizbot
				// neue Quizfrage
				else if (message.startsWith("%frage")) {
					ta.insert("--QuizBot--: Aufgepasst! Eine neue Quizfrage: \n", 0);
					// The text after the 6-character "%frage" is kept as the expected answer,
					// which processMessage then looks for in typed lines.
					antwort = message.substring(message.indexOf("%frage") + 6,
							message.length());
					System.out.println(antwort);
				}
				// nach richtiger Antwort Frage auf leer/keine Antwort stellen
				else if (message.startsWith("%neu")) {
					// Resets the answer to the marker, so processMessage stops tagging lines as
					// answers.
					antwort = "leer";
				}
				// allgemeine Nachricht, nur ausserhalb einer Gruppe anzeigen
				else {
					// Untagged strings are public chat and are shown only while outside a group.
					if (myGroup.equals("leer")) {
						ta.insert(message + "\n", 0);
					}
				}
			}
		} catch (IOException ie) {
			System.out.println(ie);
		}
	}

	public static void main(String[] args) throws Exception {
		// Starts at the login window, which creates this frame once a nickname is accepted.
		Login.main(args);
	}
}
