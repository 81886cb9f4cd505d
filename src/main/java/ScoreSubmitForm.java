/*
 * Shows a form that collects the player's name and email and stores the score as one string of the
 * form score%name&email$country+ in record 1 of a record store. On OK with both fields filled, the
 * offline path saves and returns to the main screen. The online path sends the score over HTTP on
 * a background thread and then saves. loadScore reads that record into the static scoreData and
 * creates a default record in an empty store. Each store operation opens the shared static
 * recordStore and closes it through closeStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreSubmitForm extends Form implements CommandListener {

	Table_Tennis_N240_320 midlet;
	boolean onlineSubmit;
	int score;
	HttpConnection connection;
	static RecordStore recordStore;
	public static String scoreData;
	TextField nameField;
	TextField emailField;
	Command cancelCommand;
	Command okCommand;

	public ScoreSubmitForm(Table_Tennis_N240_320 mid) {
		super("Submit Your Score");
		midlet = mid;
		okCommand = new Command("OK", Command.SCREEN, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);

		nameField = new TextField("Your name:", "", 15, TextField.ANY);
		emailField = new TextField("Email:", "", 30, TextField.ANY);

		nameField.setString(Table_Tennis_N240_320.playerName);
		emailField.setString(Table_Tennis_N240_320.playerEmail);

		addCommand(okCommand);
		addCommand(cancelCommand);
		append(nameField);
		append(emailField);

		setCommandListener(this);
	}

	/**
	 * Call before OK or saveScore: onlineSubmit chooses the path in commandAction and score is
	 * what gets saved.
	 */
	final void configure(boolean onlineSubmit, int score) {
		this.onlineSubmit = onlineSubmit;
		this.score = score;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			// Shows the alert for 3000 ms and keeps both fields unsaved until both are non-empty.
			if (nameField.getString().length() == 0 || emailField.getString().length() == 0) {
				Alert alert = new Alert("ERROR");
				alert.setString("Name and email can not be null");
				alert.setType(AlertType.ERROR);
				alert.setTimeout(3000);
				Display.getDisplay(midlet).setCurrent(alert);
			} else {
				Table_Tennis_N240_320.playerName = nameField.getString();
				Table_Tennis_N240_320.playerEmail = emailField.getString();
				if (!onlineSubmit) {
					saveScore();
					GameManager.canvases[1].setState(0);
					Display.getDisplay(midlet).setCurrent(midlet.mainScreen);
				} else {
					Table_Tennis_N240_320.playerName = nameField.getString();
					Table_Tennis_N240_320.playerEmail = emailField.getString();
					append("Name:" + Table_Tennis_N240_320.playerName + "\nEmail: " + Table_Tennis_N240_320.playerEmail + "\nContrystr: " + Table_Tennis_N240_320.country + "\nScore: " + score + "\n");
					// The network request runs off the UI event thread so the form stays
					// responsive.
					new Thread() {
						public void run() {
							submitOnline();
						}
					}.start();
				}
			}

		} else if (c == cancelCommand) {
			GameManager.canvases[1].setState(0);
			Display.getDisplay(midlet).setCurrent(midlet.mainScreen);
		}
	}
	
	/**
	 * writeUTF prefixes the string with its length. setRecord overwrites record 1, so record 1
	 * must already exist; loadScore's default record is the first added, which gets ID 1. An
	 * IOException is rethrown as RecordStoreException so a single catch closes the store.
	 */
	public final void saveScore() {
		scoreData = score + "%" + Table_Tennis_N240_320.playerName + "&" + Table_Tennis_N240_320.playerEmail + "$" + Table_Tennis_N240_320.country + "+";
		System.out.println(scoreData);
		try {
			byte[] record;
			try {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream outputStream = new DataOutputStream(byteStream);
				outputStream.writeUTF(scoreData);
				record = byteStream.toByteArray();
				outputStream.close();
			} catch (IOException e) {
				throw new RecordStoreException();
			}
			recordStore = RecordStore.openRecordStore("_Table_Tennis", true);
			recordStore.setRecord(1, record, 0, record.length);
			closeStore();
		} catch (RecordStoreException e) {
			closeStore();
			System.out.println("xxxxxxxxx");
		}
	}
	
	/**
	 * Spaces in the name and country become underscores; the email is sent as it is. On success
	 * the form items and OK command are removed and the main screen returns; on failure
	 * "Connection Failed" is shown. Either way saveScore runs afterward.
	 */
	private void submitOnline() {
		// Runs on a thread of its own, so the form shows this text until the server answers or the
		// open fails.
		append("Please wait while retrieving online scores...");
		try {
			String request = "http://www.highscores.example/backend/scoresubmission.asp?game=Table_Tennis&name=" + (Table_Tennis_N240_320.playerName.replace(' ', '_')) + "&score=" + score + "&series=N320_320&email=" + Table_Tennis_N240_320.playerEmail + "&country=" + Table_Tennis_N240_320.country.replace(' ', '_');

			connection = (HttpConnection) Connector.open(request);
			// Reading the response code makes the request go out; the reply body is never read.
			connection.getResponseCode();
			while (size() > 0) {
				delete(size() - 1);
			}

			removeCommand(okCommand);
			GameManager.canvases[1].setState(0);
			Display.getDisplay(midlet).setCurrent(midlet.mainScreen);
		} catch (Exception ioe) {
			ioe.printStackTrace();
			while (size() >= 1)
				delete(size() - 1);
			append("Connection Failed\n");
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
		}
		saveScore();
	}

	/**
	 * Requires recordStore to be open. Adds a score of 0 with empty name, email and country, in
	 * the same separator format.
	 */
	private static void createDefaultRecord() {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(byteStream);
		try {
			byte[] record;
			try {
				scoreData = "0%&$+";
				outputStream.writeUTF(scoreData);
				record = byteStream.toByteArray();
				outputStream.close();
			} catch (IOException e) {
				System.out.println(e);
				throw new RecordStoreException();
			}
			recordStore.addRecord(record, 0, record.length);
		} catch (RecordStoreException rse) {
			closeStore();
			System.out.println(rse);
		}
	}

	/**
	 * Leaves scoreData unchanged if the store cannot be opened, and replaces an empty stored
	 * string with the default.
	 */
	public static void loadScore() {
		try {
			recordStore = RecordStore.openRecordStore("_Table_Tennis", true);
			if (recordStore.getNumRecords() == 0) {
				createDefaultRecord();
			} else {
				byte[] record;
				if ((record = recordStore.getRecord(1)) != null) {
					try {
						ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
						DataInputStream inputStream = new DataInputStream(byteStream);
						scoreData = inputStream.readUTF();
						inputStream.close();
						if (scoreData.equals("")) {
							scoreData = "0%&$+";
						}
					} catch (IOException e) {
					}
				}
			}
		} catch (RecordStoreException rse) {
			System.out.println(rse);
		}
		closeStore();
	}

	/**
	 * Nulls the field after closing, so repeated calls do nothing, and close errors are ignored.
	 */
	private static void closeStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException rse) {
			}
			recordStore = null;
		}
	}
}
