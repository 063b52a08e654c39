/*
 * A plain stand-in for the POS device's built-in printer API, android.device.PrinterManager, which
 * only the device has and no registry serves. It prints nothing: each call logs one line under the
 * tag "PrinterManager" with what it drew, where, and its text or size, so that a run shows the
 * ticket and the page size it was given.
 */
package android.device;

import android.graphics.Bitmap;
import android.util.Log;

public class PrinterManager {
    private static final String TAG = "PrinterManager";

    public void setupPage(int width, int height) {
        Log.i(TAG, "setupPage " + width + "x" + height);
    }

    /**
     * Returns the height the text took: fontSize a line, and more lines where a width is given and
     * the text is wider, counting an ASCII character half of fontSize wide and any other a whole.
     */
    public int drawTextEx(String text, int x, int y, int width, int height, String fontName,
            int fontSize, int rotate, int style, int format) {
        int textWidth = 0;
        for (char c : text.toCharArray()) {
            textWidth += c < 128 ? fontSize / 2 : fontSize;
        }
        int lines = width > 0 ? Math.max(1, (textWidth + width - 1) / width) : 1;
        Log.i(TAG, "drawTextEx (" + x + "," + y + ") size " + fontSize + ": " + text);
        return lines * fontSize;
    }

    /** Returns the height the code took: a square of 25 modules, each width dots wide. */
    public int drawBarcode(String data, int x, int y, int barcodeType, int width, int height,
            int rotate) {
        int side = 25 * width;
        Log.i(TAG, "drawBarcode (" + x + "," + y + ") type " + barcodeType + " " + side + "x" + side + ": " + data);
        return side;
    }

    /** Returns 0: the callers add the image's height themselves. */
    public int drawBitmap(Bitmap bitmap, int x, int y) {
        Log.i(TAG, "drawBitmap (" + x + "," + y + ") " + bitmap.getWidth() + "x" + bitmap.getHeight());
        return 0;
    }

    /** Returns 0, the code for a printed page. */
    public int printPage(int rotate) {
        Log.i(TAG, "printPage");
        return 0;
    }
}
