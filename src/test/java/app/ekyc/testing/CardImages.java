package app.ekyc.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Draws the pictures the check-server stand-in reads (needs @GraphicsMode NATIVE): a card side
 * with its QR code and photo, a flat picture, a portrait. A face is a box of face-coloured pixels
 * (R > 95, G > 40, B > 20, R - G > 15, R - B > 15).
 */
public final class CardImages {

    public static final int FACE = 0xFFE0AC8C;
    /** A face colour too far from FACE to match it. */
    public static final int OTHER_FACE = 0xFFA0603C;
    public static final int BACKGROUND = 0xFFD8E4F0;
    /** Where a front side shows its photo. */
    public static final Rect PHOTO = new Rect(50, 130, 250, 380);

    private CardImages() {
    }

    /**
     * An 800 x 500 card side of a DocumentTypeEnum type: its QR code holds the fields with
     * document_type and side ("front" or "back"); a front gets a photo of photoColour, 0 for none.
     */
    public static Bitmap card(int documentType, boolean front, Map<String, ?> fields, int photoColour) {
        Map<String, Object> code = new LinkedHashMap<>(fields);
        code.put("document_type", documentType);
        code.put("side", front ? "front" : "back");
        Bitmap bitmap = flat(BACKGROUND);
        Canvas canvas = new Canvas(bitmap);
        if (front && photoColour != 0) {
            canvas.drawRect(PHOTO, paint(photoColour));
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(new Gson().toJson(code), BarcodeFormat.QR_CODE, 320, 320,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 2));
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    bitmap.setPixel(440 + x, 90 + y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        return bitmap;
    }

    /**
     * The fields of one side of a chip identity card (number 079090123456, a man born 15/04/1990
     * in Ho Chi Minh City) that pass every CheckUtil number rule.
     */
    public static Map<String, Object> identityFields(boolean front) {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (front) {
            fields.put("id", "079090123456");
            fields.put("name", "NGUYỄN VĂN AN");
            fields.put("birth_day", "15/04/1990");
            fields.put("gender", "Nam");
            fields.put("nationality", "Việt Nam");
            fields.put("origin_location", "Phường 1, Quận 3, TP Hồ Chí Minh");
            fields.put("recent_location", "12 Lê Lợi, Quận 1, TP Hồ Chí Minh");
            fields.put("valid_date", "15/04/2050");
        } else {
            fields.put("issue_date", "10/05/2021");
            fields.put("issue_place", "Cục Cảnh sát quản lý hành chính về trật tự xã hội");
        }
        return fields;
    }

    /** An 800 x 500 picture of one colour. */
    public static Bitmap flat(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /**
     * A 480 x 640 portrait: a 240 x 320 face of faceColour on a dark background, with two dark
     * eyes in its upper half when open and a mask over most of its lower half when masked.
     */
    public static Bitmap portrait(int faceColour, boolean eyesOpen, boolean masked) {
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF303848);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(120, 140, 360, 460, paint(faceColour));
        if (eyesOpen) {
            canvas.drawCircle(190, 250, 18, paint(0xFF101010));
            canvas.drawCircle(290, 250, 18, paint(0xFF101010));
        }
        if (masked) {
            canvas.drawRect(132, 310, 348, 450, paint(0xFF9FC5E8));
        }
        return bitmap;
    }

    private static Paint paint(int colour) {
        Paint paint = new Paint();
        paint.setColor(colour);
        return paint;
    }
}
