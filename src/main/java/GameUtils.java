/*
 * Holds static helpers that other screens call. They prepare a sound player from a resource,
 * download a high-score reply and split it into strings, and draw one half of an image at an
 * anchored position. The helpers share no state; each one catches its own exceptions and prints
 * them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameUtils {

	/**
	 * Chooses the MIME type from the last four characters of the name, .mid or .wav. It then
	 * realizes and prefetches the player so a later start does not have to acquire resources
	 * first. Exceptions are printed and whatever p holds is returned.
	 */
	public static Player loadPlayer(String soundName) {
		Player p = null;
		InputStream is = (new Object()).getClass().getResourceAsStream(soundName);
		try {
			if (soundName.substring(soundName.length() - 4, soundName.length()).equals(".mid")) {
				p = Manager.createPlayer(is, "audio/midi");
			} else if (soundName.substring(soundName.length() - 4, soundName.length()).equals(".wav")) {
				p = Manager.createPlayer(is, "audio/x-wav");
			}
			p.realize();
			p.prefetch();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		return p;
	}

	/**
	 * Sends the stored player name and email as request parameters exactly as they are stored.
	 */
	public static String[] fetchGlobalHighscores() {
		HttpConnection hc = null;
		InputStream is = null;
		String[] strArray = null;
		try {
			String response = "";
			String request = "http://www.highscores.example/backend/globalhighscore1.asp?game=Table_Tennis&name=" + Table_Tennis_N240_320.playerName + "&email=" + Table_Tennis_N240_320.playerEmail;
			System.out.println(request);
			hc = (HttpConnection) Connector.open(request);
			is = hc.openInputStream();
			// Made once the server has answered, so a failed connection returns null. Up to 2000
			// entries; a reply with more "~~" separators overflows the array and the exception is
			// caught below, losing the result.
			strArray = new String[2000];
			// When the length header is present the body is read whole into an array of that size;
			// otherwise it is read byte by byte until end of stream.
			int contsize = (int) hc.getLength();
			if (contsize > 0) {
				byte[] data = new byte[contsize];
				new DataInputStream(is).readFully(data);
				for (int i = 0; i < data.length; i++)
					response += (char) (data[i] & 0xFF);
			} else {
				int ch;
				while ((ch = is.read()) != -1)
					response += (char) ch;
			}
			System.out.println(response);
			int k = 0;
			// Splits on each "~~" pair, starting a new entry at every separator. Example:
			// "a~~b~~c" fills entries 0 to 2 with a, b and c. "a~~~~b" leaves entry 1 null, and
			// unused entries stay null.
			for (int j = 0; j < response.length(); j++) {
				if ((response.charAt(j) == '~') && (response.charAt(j + 1) == '~')) {
					j++;
					k++;
				} else {
					if (strArray[k] == null)
						strArray[k] = "" + response.charAt(j);
					else
						strArray[k] = strArray[k] + response.charAt(j);
				}
			}
		} catch (Exception ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				hc.close();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return strArray;
	}
	
	/**
	 * cutMode 0 to 3 picks the top, bottom, left or right half; any other value draws the whole
	 * image. Top and left halves take one extra row or column. For height 21, the top covers rows
	 * 0 to 10 and the bottom covers rows 10 to 20. The anchor offsets use the cut size.
	 */
	public static void drawAnchored(Graphics g, int x, int y, int baseAnchor, int cutMode, Image spriteSheet) {
		int dx1 = 0;
		int dy1 = 0;
		int w = spriteSheet.getWidth();
		int h = spriteSheet.getHeight();
		switch (cutMode) {
			case 0: // top half
				h = (spriteSheet.getHeight() >> 1) + 1;
				break;
			case 1: // bottom half
				dy1 = spriteSheet.getHeight() >> 1;
				h -= dy1;
				break;
			case 2: // left half
				w = (spriteSheet.getWidth() >> 1) + 1;
				break;
			case 3: // right half
				dx1 = spriteSheet.getWidth() >> 1;
				w -= dx1;
				break;
		}
		int dx2 = 0;
		int dy2 = 0;
		if ((baseAnchor & Graphics.RIGHT) != 0) {
			dx2 = -w;
		} else if ((baseAnchor & Graphics.HCENTER) != 0) {
			dx2 = -(w >> 1);
		}
		if ((baseAnchor & Graphics.BOTTOM) != 0) {
			dy2 = -h;
		} else if ((baseAnchor & Graphics.VCENTER) != 0) {
			dy2 = -(h >> 1);
		}
		// The caller's clip is saved and restored so the half-sized clip does not affect later
		// drawing.
		int[] clip = new int[4];
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = g.getClipHeight();
		g.setClip(x + dx2, y + dy2, w, h);
		// Shifting by -dx1 and -dy1 moves the chosen half into the clip rectangle.
		g.drawImage(spriteSheet, x - dx1 + dx2, y - dy1 + dy2, Graphics.LEFT | Graphics.TOP);
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}
}
