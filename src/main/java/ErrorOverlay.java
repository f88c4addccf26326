/*
 * Keeps the first reported exception and message in static fields and paints them in small bold
 * red text on a fixed 128 by 160 clip.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ErrorOverlay
{
	private static String errorMessage;
	private static Exception error;

	public static void setError(Exception ex, String msg) {
		// Only the first error is kept; later calls are ignored.
		if (error == null) {
			error = ex;
			errorMessage = msg;
		}
	}

	public static void drawError(Graphics g) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setClip(0, 0, 128, 160);
		if (errorMessage != null || error != null) {
			g.setFont(font);
			g.setColor(0xff0000);
			if (errorMessage != null)
				g.drawString(errorMessage, 5, 20, Graphics.TOP | Graphics.LEFT);
			g.drawString("["+ error +"]", 5, 35, Graphics.TOP | Graphics.LEFT);
		}
	}

}
