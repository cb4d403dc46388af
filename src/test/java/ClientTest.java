/*
 * Drives the chat client and its login window against a socket the test owns: setUp binds a
 * loopback ServerSocket, accept takes the client's connection, readUTF checks what the client
 * sends and writeUTF feeds it server lines. Client state is read from its input field, its menu,
 * showing dialogs and, by reflection, its text areas ta and list. tearDown disposes every window
 * so later tests never find earlier frames or dialogs showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Der Test spielt den Server: readUTF/writeUTF auf einem Port von 127.0.0.1
public class ClientTest {
	private ServerSocket server;
	private Socket peer;
	private DataInputStream din;
	private DataOutputStream dout;
	private Client client;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back with getLocalPort; the 5 s timeout
		// makes a client that never connects fail accept instead of hanging the test.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
	}

	@After
	public void tearDown() throws Exception {
		// Disposed windows stop showing, so the isShowing scans in openDialog and the login test
		// skip them.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
		server.close();
		if (peer != null) {
			peer.close();
		}
	}

	private void accept() throws Exception {
		peer = server.accept();
		// A message the client never sends then ends readUTF with a timeout exception rather than
		// a hang.
		peer.setSoTimeout(5000);
		din = new DataInputStream(peer.getInputStream());
		dout = new DataOutputStream(peer.getOutputStream());
	}

	// Client verbinden, Anmeldung "$anna" lesen
	private void connect() throws Exception {
		client = new Client("127.0.0.1", server.getLocalPort(), "anna");
		accept();
		assertEquals("$anna", din.readUTF());
	}

	private void send(String... messages) throws Exception {
		for (String m : messages) {
			dout.writeUTF(m);
		}
	}

	private void type(String line) {
		// postActionEvent notifies the field's action listeners on this thread, as Enter would,
		// before type returns.
		client.tf.setText(line);
		client.tf.postActionEvent();
	}

	private String text(String name) throws Exception {
		Field f = Client.class.getDeclaredField(name);
		f.setAccessible(true);
		return ((JTextArea) f.get(client)).getText();
	}

	// wartet, bis der Lesethread des Clients den Text zeigt
	private String waitFor(String name, String part) throws Exception {
		// 100 tries at 50 ms give about 5 s.
		for (int i = 0; i < 100; i++) {
			if (text(name).contains(part)) {
				return text(name);
			}
			Thread.sleep(50);
		}
		fail(name + " zeigt nie: " + part + "\n" + text(name));
		return null;
	}

	private void menu(String label) throws Exception {
		// Only the first menu is searched; getItem gives null for separators, hence the null
		// check.
		JMenu m = client.getJMenuBar().getMenu(0);
		for (int i = 0; i < m.getItemCount(); i++) {
			if (m.getItem(i) != null && m.getItem(i).getText().equals(label)) {
				// invokeLater queues the click on the event thread, so a modal dialog it opens
				// cannot block the test; callers poll for the effect.
				SwingUtilities.invokeLater(m.getItem(i)::doClick);
				return;
			}
		}
		fail("kein Menuepunkt " + label);
	}

	private JDialog openDialog(String label) throws Exception {
		menu(label);
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		fail("Dialog " + label + " geht nicht auf");
		return null;
	}

	private void press(JDialog dlg, String cmd) throws Exception {
		// The dialog must itself be the ActionListener; invokeAndWait runs the call on the event
		// thread and returns after it, so its effects are visible at once.
		SwingUtilities.invokeAndWait(() -> ((ActionListener) dlg)
				.actionPerformed(new ActionEvent(dlg, ActionEvent.ACTION_PERFORMED, cmd)));
	}

	@Test
	public void loginRefusesSpecialNameThenOpensChat() throws Exception {
		Login login = new Login("127.0.0.1", server.getLocalPort());
		login.setVisible(true);
		// A name starting with $ must be refused with a notice in the field; the plain name with
		// command ok then connects and logs in.
		login.tf2.setText("$anna");
		login.tf2.postActionEvent();
		assertEquals("Spezielle Sonderzeichen sind nicht erlaubt", login.tf2.getText());
		login.tf2.setText("anna");
		login.actionPerformed(new ActionEvent(login, ActionEvent.ACTION_PERFORMED, "ok"));
		accept();
		assertEquals("$anna", din.readUTF());
		assertFalse(login.isShowing());
		boolean chat = false;
		// Login must hide and show a Client frame titled Chat, found by scanning all frames.
		for (Frame f : Frame.getFrames()) {
			chat |= f instanceof Client && f.isShowing() && f.getTitle().equals("Chat");
		}
		assertTrue(chat);
	}

	@Test
	public void publicLinesGoOutAndNewestStandsOnTop() throws Exception {
		connect();
		type("hallo");
		assertEquals("hallo", din.readUTF());
		assertEquals("", client.tf.getText());
		send("bob: eins", "bob: zwei");
		// Sent eins then zwei, shown zwei above eins: the client puts each new line at the top.
		assertTrue(waitFor("ta", "bob: zwei").startsWith("bob: zwei\nbob: eins\n"));
	}

	@Test
	public void onlineListFollowsServer() throws Exception {
		connect();
		// ++ restarts the online list and each $name adds one entry; ende is sent last, so once it
		// shows, the second list has been applied.
		send("++", "$anna", "$bob");
		waitFor("list", "$anna\n$bob\n");
		send("++", "$bob", "ende");
		waitFor("ta", "ende");
		assertEquals("$bob\n", text("list"));
	}

	@Test
	public void privateLineShownOnlyWithOwnName() throws Exception {
		connect();
		// Lines with § show only when anna is sender or named receiver as a whole name, so lines
		// to or from annabelle stay hidden.
		send("bob: §anna geheim", "bob: §carl fremd", "anna: §bob von mir",
				"bob: §annabelle fremd", "annabelle: §bob fremd", "ende");
		String shown = waitFor("ta", "ende");
		assertTrue(shown.contains("bob: §anna geheim"));
		assertTrue(shown.contains("anna: §bob von mir"));
		assertFalse(shown.contains("fremd"));
	}

	@Test
	public void groupShowsMembersAndOnlyItsLines() throws Exception {
		connect();
		type("!join rot");
		assertEquals("[]rot", din.readUTF());
		assertTrue(text("ta").startsWith("Gruppe rot beigetreten.\n"));
		assertEquals("--[ rot ]--\n", text("list"));
		// [re] resets a group's members and [r]group/name adds one; blau members, the ++/$ online
		// list and lines tagged with another group or untagged must not show, and own-group lines
		// lose their []rot tag.
		send("[re]rot", "[r]rot/anna", "[r]rot/bob", "[r]blau/carl", "++", "$dora",
				"carl: fremd[]blau", "dora: draussen", "bob: drinnen[]rot");
		String shown = waitFor("ta", "bob: drinnen\n");
		assertFalse(shown.contains("fremd"));
		assertFalse(shown.contains("draussen"));
		assertEquals("--[ rot ]--\nanna\nbob\n", text("list"));
	}

	@Test
	public void groupDialogRefusesClosesAndJoins() throws Exception {
		connect();
		JDialog dlg = openDialog("Gruppe erstellen/beitreten");
		TextField name = ((Client.GroupDialog) dlg).tf2;
		// A name containing [] is refused in the main field with the dialog left open; an empty
		// name and abbrechen close it without sending.
		name.setText("[]rot");
		press(dlg, "ok");
		assertEquals("Spezielle Sonderzeichen sind nicht erlaubt", client.tf.getText());
		assertTrue(dlg.isShowing());
		name.setText("");
		press(dlg, "ok");
		assertFalse(dlg.isShowing());
		dlg = openDialog("Gruppe erstellen/beitreten");
		((Client.GroupDialog) dlg).tf2.setText("gelb");
		press(dlg, "abbrechen");
		assertFalse(dlg.isShowing());
		dlg = openDialog("Gruppe erstellen/beitreten");
		((Client.GroupDialog) dlg).tf2.setText("blau");
		press(dlg, "ok");
		assertFalse(dlg.isShowing());
		// nur der letzte Dialog hat etwas geschickt
		assertEquals("[]blau", din.readUTF());
		assertEquals("--[ blau ]--\n", text("list"));
	}

	@Test
	public void leaveFromMenuThenNoGroup() throws Exception {
		connect();
		type("!join rot");
		assertEquals("[]rot", din.readUTF());
		menu("Gruppe verlassen");
		// Leaving again without a group only prints a notice, and later lines go out plain.
		assertEquals("][!leave ", din.readUTF());
		waitFor("ta", "Gruppe verlassen.\n");
		send("bob: wieder offen");
		waitFor("ta", "bob: wieder offen\n");
		menu("Gruppe verlassen");
		waitFor("ta", "Du bist in keiner Gruppe.\n");
		type("hallo");
		assertEquals("hallo", din.readUTF());
	}

	@Test
	public void quizAnswerIsSentUntilSolved() throws Exception {
		connect();
		type("!quiz");
		assertEquals("%quiz", din.readUTF());
		send("QuizBot: Hauptstadt von Frankreich?", "%frageParis", "ende");
		assertTrue(waitFor("ta", "ende").contains(
				"--QuizBot--: Aufgepasst! Eine neue Quizfrage: \nQuizBot: Hauptstadt"));
		// Only while an answer from %frage is set does a line containing it go out twice, as
		// %antwort plus line then plain; %neu clears it.
		type("London");
		assertEquals("London", din.readUTF());
		type("ist es Paris");
		assertEquals("%antwortist es Paris", din.readUTF());
		assertEquals("ist es Paris", din.readUTF());
		send("%neu", "ende2");
		waitFor("ta", "ende2");
		type("Paris");
		assertEquals("Paris", din.readUTF());
	}

	@Test
	public void helpDialogListsCommandsAndCloses() throws Exception {
		connect();
		JDialog dlg = openDialog("Hilfe");
		// The help text is a JTextArea in the scroll pane that is the content pane's first
		// component.
		JScrollPane pane = (JScrollPane) dlg.getContentPane().getComponent(0);
		String help = ((JTextArea) pane.getViewport().getView()).getText();
		assertTrue(help.contains("§USERNAME TEXT"));
		assertTrue(help.contains("!join GRUPPENNAME"));
		press(dlg, "ok");
		assertFalse(dlg.isShowing());
	}

	@Test
	public void specialLineIsRefusedAndNotSent() throws Exception {
		connect();
		type("[r]rot");
		// A line starting with a group marker is refused in the field and not sent, so the next
		// readUTF yields hallo.
		assertEquals("Spezielle Sonderzeichen sind am Anfang einer Nachricht nicht erlaubt",
				client.tf.getText());
		type("hallo");
		assertEquals("hallo", din.readUTF());
	}

	@Test
	public void noServerShowsError() throws Exception {
		int port = server.getLocalPort();
		server.close();
		// The closed port refuses the connection; the Client constructor must report it in ta
		// instead of throwing.
		client = new Client("127.0.0.1", port, "anna");
		assertTrue(text("ta").startsWith("FEHLER beim Verbinden. Server nicht erreichbar oder offline!"));
	}
}
