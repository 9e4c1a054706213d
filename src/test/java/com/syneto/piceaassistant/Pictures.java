/*
 * Draws synthetic camera pictures and saves each as a JPEG temp file at quality 95 in the given
 * folder. device() fills the grey background, optionally paints the body and its white screen,
 * overlays the marks, then calls drawQrCode. The QR payload is JSON with a fixed 1080 x 2160
 * screen size and the session id, centred at the given x and at y 480, and turned by the given
 * angle.
 */
package com.syneto.piceaassistant;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Test helper: camera pictures of a device under test (a dark body with a white screen, 300 x 600
 * at 120, 180 in a 540 x 960 picture) on a plain grey background, its screen showing the QR code.
 */
final class Pictures {

    /**
     * Left, top, right and bottom of the body. The white screen is inset 15 px, so it spans 135 to
     * 405 across and 195 to 765 down.
     */
    static final float[] BODY = {120, 180, 420, 780};

    /** A picture; without a session id no QR code is shown. Each mark is a dark rectangle. */
    static File device(File folder, String sessionId, boolean body, int qrCenterX, float qrAngle, float[]... marks)
            throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 200, 200));
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        if (body) {
            paint.setColor(Color.rgb(32, 32, 32));
            canvas.drawRect(BODY[0], BODY[1], BODY[2], BODY[3], paint);
            paint.setColor(Color.WHITE);
            canvas.drawRect(BODY[0] + 15, BODY[1] + 15, BODY[2] - 15, BODY[3] - 15, paint);
        }

        // Marks are drawn after the body, so they sit on top of it. They come before the QR code,
        // which covers any mark it overlaps.
        paint.setColor(Color.rgb(40, 40, 40));
        for (float[] mark : marks) canvas.drawRect(mark[0], mark[1], mark[2], mark[3], paint);
        if (sessionId != null) drawQrCode(canvas, sessionId, qrCenterX, qrAngle);

        File file = File.createTempFile("picture", ".jpg", folder);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        }
        return file;
    }

    private static void drawQrCode(Canvas canvas, String sessionId, int qrCenterX, float qrAngle) throws Exception {
        Paint paint = new Paint();
        String json = "{\"screen_width\":1080,\"screen_height\":2160,\"session_id\":\"" + sessionId + "\"}";
        BitMatrix matrix = new QRCodeWriter().encode(json, BarcodeFormat.QR_CODE, 0, 0);
        // Integer division keeps a whole number of pixels per module. For example, a matrix 37
        // wide gives scale 4 and a 148 px code.
        int scale = 180 / matrix.getWidth();
        int size = matrix.getWidth() * scale;
        canvas.save();
        // The canvas is rotated about the code's centre first and then translated, so the module
        // grid, drawn from 0,0, turns about that centre. save and restore undo both transforms for
        // the caller.
        canvas.rotate(qrAngle, qrCenterX, 480);
        canvas.translate(qrCenterX - size / 2f, 480 - size / 2f);
        paint.setColor(Color.WHITE);
        // The white backing reaches 8 px past the modules on every side.
        canvas.drawRect(-8, -8, size + 8, size + 8, paint);
        paint.setColor(Color.BLACK);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) canvas.drawRect(x * scale, y * scale, (x + 1) * scale, (y + 1) * scale, paint);
            }
        }
        canvas.restore();
    }

    private Pictures() {
    }
}
