// Ersatz fuer den Chat-Server (ein eigenes Programm, nicht in diesem Projekt),
// damit der Client hier laufen kann. Start: java stubs/ChatServer.java [port]
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ChatServer {
	// alle Verbindungen
	static List<Verbindung> verbindungen = new ArrayList<Verbindung>();
	// Quiz: Frage und Antwort abwechselnd
	static String[] quiz = { "Wie heisst die Hauptstadt von Frankreich?", "Paris",
			"Welcher Planet ist der Sonne am naechsten?", "Merkur",
			"Wer schrieb den Faust?", "Goethe",
			"Welches Metall ist bei Zimmertemperatur fluessig?", "Quecksilber",
			"Wie viele Beine hat eine Spinne?", "acht" };
	static String antwort = null;

	public static void main(String[] args) throws IOException {
		int port = 13139;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		ServerSocket server = new ServerSocket(port);
		System.out.println("Chat-Server laeuft auf Port " + port);
		while (true) {
			Verbindung v = new Verbindung(server.accept());
			synchronized (verbindungen) {
				verbindungen.add(v);
			}
			(new Thread(v)).start();
		}
	}

	// Nachricht an alle schicken
	static void sendeAllen(String message) {
		synchronized (verbindungen) {
			for (Verbindung v : verbindungen) {
				try {
					v.dout.writeUTF(message);
				} catch (IOException ie) {
					System.out.println(ie);
				}
			}
		}
	}

	// Liste von allen die online sind
	static void onlineListe() {
		synchronized (verbindungen) {
			sendeAllen("++");
			for (Verbindung v : verbindungen) {
				if (v.name != null) {
					sendeAllen("$" + v.name);
				}
			}
		}
	}

	// Mitglieder einer Gruppe
	static void gruppenListe(String gruppe) {
		synchronized (verbindungen) {
			sendeAllen("[re]" + gruppe);
			for (Verbindung v : verbindungen) {
				if (gruppe.equals(v.gruppe)) {
					sendeAllen("[r]" + gruppe + "/" + v.name);
				}
			}
		}
	}

	// neue Quizfrage, Antwort merken
	static synchronized void neueFrage() {
		int i = new Random().nextInt(quiz.length / 2) * 2;
		antwort = quiz[i + 1];
		sendeAllen("QuizBot: " + quiz[i]);
		sendeAllen("%frage" + antwort);
	}

	// richtige Antwort: Gewinner nennen, Frage loeschen
	static synchronized void pruefeAntwort(String name, String message) {
		if (antwort != null && message.indexOf(antwort) != -1) {
			sendeAllen("QuizBot: " + name + " hat die richtige Antwort gewusst: " + antwort);
			sendeAllen("%neu");
			antwort = null;
		}
	}

	static class Verbindung implements Runnable {
		Socket socket;
		DataInputStream din;
		DataOutputStream dout;
		String name;
		String gruppe;

		Verbindung(Socket socket) throws IOException {
			this.socket = socket;
			din = new DataInputStream(socket.getInputStream());
			dout = new DataOutputStream(socket.getOutputStream());
		}

		// Gruppe verlassen, Listen bei allen erneuern
		void verlassen() {
			String alteGruppe = gruppe;
			gruppe = null;
			if (alteGruppe != null) {
				gruppenListe(alteGruppe);
			}
			onlineListe();
		}

		public void run() {
			try {
				while (true) {
					String message = din.readUTF();
					if (name == null && message.startsWith("$")) {
						name = message.substring(1);
						onlineListe();
					} else if (message.startsWith("[]")) {
						String alteGruppe = gruppe;
						gruppe = message.substring(2);
						if (alteGruppe != null) {
							gruppenListe(alteGruppe);
						}
						gruppenListe(gruppe);
					} else if (message.startsWith("][")) {
						verlassen();
					} else if (message.equals("%quiz")) {
						neueFrage();
					} else if (message.startsWith("%antwort")) {
						pruefeAntwort(name, message.substring(8));
					} else if (message.indexOf("\u00a7") != -1 || gruppe == null) {
						// private Nachricht (Paragraphzeichen) ohne Gruppe an alle
						sendeAllen(name + ": " + message);
					} else {
						sendeAllen(name + ": " + message + "[]" + gruppe);
					}
				}
			} catch (IOException ie) {
				System.out.println(name + " weg: " + ie);
			}
			synchronized (verbindungen) {
				verbindungen.remove(this);
			}
			verlassen();
			try {
				socket.close();
			} catch (IOException ie) {
			}
		}
	}
}
