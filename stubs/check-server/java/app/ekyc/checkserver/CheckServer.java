package app.ekyc.checkserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stands for the identity-check server that ApiClient calls (file upload, OCR, card and face
 * checks, face registration, place codes), which cannot be had here. It listens on 127.0.0.1 and
 * answers every request with HTTP 200 and {message, object, errors, server_version}: message
 * "IDG-00000000" and the object on success, else an error code and a non-empty errors list:
 * IDG-00010001 no stored image for the hash, IDG-00010002 no readable card code of the asked side,
 * IDG-00010003 invalid document (front and back of different types, with errors[0]
 * "Dau vao mat truoc va sau khong cung loai", or a swapped photo), IDG-00010004 no face,
 * IDG-00010005 missing customer fields, IDG-00010006 unknown place, IDG-00010007 a card of another
 * document type than the one asked. Unknown paths get 404.
 * <p>
 * Rules (pixels of the uploaded JPEG; luminance = 0.299 R + 0.587 G + 0.114 B):
 * <ul>
 * <li>Upload (multipart part "file"): stored under the SHA-256 hex of its bytes, answered as {hash}.
 * <li>Face-coloured pixel: R &gt; 95, G &gt; 40, B &gt; 20, R - G &gt; 15, R - B &gt; 15. The FACE
 * of a picture is the bounding box of its face-coloured pixels; its colour is the mean colour of
 * the face-coloured pixels in it. On a card the face is the printed photo.
 * <li>Card code: a QR code on the card holding a JSON object: document_type (1 identity card,
 * 2 passport, 3 military card, 4 driver license), side ("front" or "back") and card fields under
 * the model names (id, name, birth_day, gender, ...).
 * <li>OCR {front, back, type}: the front's code must be side front (else IDG-00010002), of the
 * asked type (else IDG-00010007); for types 1 and 3 the back's code must be side back, and of
 * the front's type else IDG-00010003.
 * A front photo whose left and right halves differ in colour by more than 24 in a channel is
 * swapped: IDG-00010003. The object is the back's fields overlaid with the front's, plus:
 * type_id 1 (chip card) for a 12-digit id else 0; id_probs, a JSON array in a string, 0.99 per
 * digit of the id and 0.5 per other character; name/birth_day/origin_location/recent_location
 * _prob 0.99 when the code has the field, else 0; expire_warning and back_expire_warning "yes"
 * when valid_date (else issue_date plus 15 years) is before today, else "no"; warning_msg
 * ["photocopy"] only when the front has no colour (no pixel with max - min channel over 40).
 * Front-only OCR {front, type} takes the front flow's type: -1 identity, 5 passport,
 * 6 driver license, 7 military card.
 * <li>Card liveness {image}: fake_liveness when the picture is flat (luminance standard deviation
 * under 8); face_swapping when its face is swapped as above; liveness "success" when neither.
 * <li>Compare {front, face}: both need a face; MATCH when the two face colours differ by at
 * most 24 in every channel, else NOMATCH; prob = 1 - largest difference / 255.
 * <li>Face liveness {image}: "success" when the face covers at least 10% of the picture (a smaller
 * one is a photo held up), fake_liveness otherwise; is_eye_open "yes" when at least 1% of the
 * upper half of the face is dark (every channel under 80); blur_face "yes" when no two
 * neighbouring pixels of the picture differ in luminance by 40 or more; face_swapping as above.
 * <li>Masked face {image}: masked "yes" when more than half of the lower half of the face is not
 * face-coloured.
 * <li>Encode {image}: vector, the mean R, G, B (0..1) of each cell of a 4 x 4 grid over the face.
 * <li>Add face (a customer JSON): needs fullname, dob, one of the *_id fields and ipfs naming a
 * stored upload; the record is kept in {@link #customers} under its id; answers {customer_id}.
 * <li>Place code {address}: the province of {@link #PROVINCES} whose name, without accents and
 * case, ends last in the address; answers {code, name}.
 * </ul>
 * Started by tests with {@link #start()}, by hand with main(port).
 */
public class CheckServer {

    public static final String VERSION = "check-server-stand-in 1";
    public static final String UPLOAD_PATH = "/files";
    public static final String TYPES_DIFFER = "Dau vao mat truoc va sau khong cung loai";
    public static final String[][] PROVINCES = {{"01", "Hà Nội"}, {"22", "Quảng Ninh"}, {"31", "Hải Phòng"},
            {"38", "Thanh Hóa"}, {"40", "Nghệ An"}, {"46", "Thừa Thiên Huế"}, {"48", "Đà Nẵng"},
            {"56", "Khánh Hòa"}, {"68", "Lâm Đồng"}, {"74", "Bình Dương"}, {"75", "Đồng Nai"},
            {"79", "Hồ Chí Minh"}, {"92", "Cần Thơ"}};
    static final int TOLERANCE = 24;
    static final String[] ID_FIELDS = {"card_id", "passport_id", "driver_license_id", "military_id", "police_id", "other_id"};

    public final Map<String, JsonObject> customers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer http;

    /** A server on a free port of 127.0.0.1. */
    public static CheckServer start() throws IOException {
        return new CheckServer(0);
    }

    public static void main(String[] args) throws IOException {
        CheckServer server = new CheckServer(Integer.parseInt(args[0]));
        System.out.println("Check server stand-in: set URL_UPLOAD_IMAGE to " + server.uploadUrl());
    }

    public CheckServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** What a caller puts as URL_UPLOAD_IMAGE. */
    public String uploadUrl() {
        return url(UPLOAD_PATH);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            answer = answer(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (answer == null) {
                status = 404;
                answer = error("IDG-00000404", "No such endpoint");
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error("IDG-00000400", "Bad request: " + e);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JsonObject answer(String path, String contentType, byte[] body) {
        if (path.equals(UPLOAD_PATH)) {
            return upload(contentType, body);
        }
        JsonObject in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        switch (path) {
            case "/ocr":
                return ocr(text(in, "front"), text(in, "back"), in.get("type").getAsInt(), false);
            case "/ocr/front":
                int type = in.get("type").getAsInt();
                return ocr(text(in, "front"), "", type == -1 ? 1 : type == 5 ? 2 : type == 7 ? 3 : type == 6 ? 4 : 0, true);
            case "/card/liveness":
                return liveness(text(in, "image"), true);
            case "/face/liveness":
                return liveness(text(in, "image"), false);
            case "/face/compare":
                return compare(text(in, "front"), text(in, "face"));
            case "/face/mask":
            case "/face/encode":
                return face(text(in, "image"), path.endsWith("mask"));
            case "/face/add":
                return addFace(in);
            case "/address/code":
                return placeCode(text(in, "address"));
            default:
                return null;
        }
    }

    private JsonObject upload(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        if (at < 0 || part < 0) {
            return error("IDG-00010001", "No file part");
        }
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n--" + contentType.substring(at + 9).replace("\"", ""), start);
        byte[] file = Arrays.copyOfRange(body, start, end);
        String hash = sha256(file);
        files.put(hash, file);
        JsonObject object = new JsonObject();
        object.addProperty("hash", hash);
        return success(object);
    }

    private JsonObject ocr(String frontHash, String backHash, int type, boolean frontOnly) {
        Picture front = picture(frontHash);
        if (front == null) {
            return error("IDG-00010001", "No image " + frontHash);
        }
        JsonObject card = front.code();
        if (card == null || !"front".equals(text(card, "side"))) {
            return error("IDG-00010002", "No readable code of a front side");
        }
        if (!text(card, "document_type").equals(String.valueOf(type))) {
            return error("IDG-00010007", "The card is not of document type " + type);
        }
        JsonObject fields = new JsonObject();
        if (!frontOnly && (type == 1 || type == 3)) {
            Picture back = picture(backHash);
            if (back == null) {
                return error("IDG-00010001", "No image " + backHash);
            }
            JsonObject rear = back.code();
            if (rear == null || !"back".equals(text(rear, "side"))) {
                return error("IDG-00010002", "No readable code of a back side");
            }
            if (!text(rear, "document_type").equals(String.valueOf(type))) {
                return error("IDG-00010003", TYPES_DIFFER);
            }
            rear.entrySet().forEach(e -> fields.add(e.getKey(), e.getValue()));
        }
        if (front.swapped(front.faceBox())) {
            return error("IDG-00010003", "Anh chan dung tren giay to bi thay the");
        }
        card.entrySet().forEach(e -> fields.add(e.getKey(), e.getValue()));
        fields.remove("side");
        fields.remove("document_type");
        String id = text(fields, "id");
        JsonArray probs = new JsonArray();
        for (char c : id.toCharArray()) {
            probs.add(Character.isDigit(c) ? 0.99 : 0.5);
        }
        fields.addProperty("id_probs", probs.toString());
        for (String field : new String[]{"name", "birth_day", "origin_location", "recent_location"}) {
            fields.addProperty(field + "_prob", text(fields, field).isEmpty() ? 0 : 0.99);
        }
        fields.addProperty("type_id", id.matches("\\d{12}") ? 1 : 0);
        LocalDate valid = date(text(fields, "valid_date"));
        LocalDate issued = date(text(fields, "issue_date"));
        LocalDate expiry = valid != null ? valid : issued != null ? issued.plusYears(15) : null;
        String expired = expiry != null && expiry.isBefore(LocalDate.now()) ? "yes" : "no";
        fields.addProperty("expire_warning", expired);
        fields.addProperty("back_expire_warning", expired);
        if (front.grey()) {
            JsonArray warnings = new JsonArray();
            warnings.add("photocopy");
            fields.add("warning_msg", warnings);
        }
        return success(fields);
    }

    private JsonObject liveness(String hash, boolean card) {
        Picture picture = picture(hash);
        if (picture == null) {
            return error("IDG-00010001", "No image " + hash);
        }
        int[] box = picture.faceBox();
        JsonObject object = new JsonObject();
        boolean fake;
        if (card) {
            fake = picture.flat();
        } else if (box == null) {
            return error("IDG-00010004", "No face in the portrait");
        } else {
            fake = area(box) * 10 < picture.width * picture.height;
            object.addProperty("is_eye_open", picture.eyesOpen(box) ? "yes" : "no");
            object.addProperty("blur_face", picture.blurred() ? "yes" : "no");
        }
        boolean swapped = picture.swapped(box);
        object.addProperty("liveness", fake || card && swapped ? "failure" : "success");
        object.addProperty("fake_liveness", fake);
        object.addProperty("face_swapping", swapped);
        return success(object);
    }

    private JsonObject compare(String cardHash, String faceHash) {
        Picture card = picture(cardHash);
        Picture face = picture(faceHash);
        if (card == null || face == null) {
            return error("IDG-00010001", "No image " + (card == null ? cardHash : faceHash));
        }
        int[] cardBox = card.faceBox();
        int[] faceBox = face.faceBox();
        if (cardBox == null || faceBox == null) {
            return error("IDG-00010004", "No face on the " + (cardBox == null ? "card" : "portrait"));
        }
        double[] a = card.mean(cardBox);
        double[] b = face.mean(faceBox);
        double diff = Math.max(Math.abs(a[0] - b[0]), Math.max(Math.abs(a[1] - b[1]), Math.abs(a[2] - b[2])));
        boolean match = diff <= TOLERANCE;
        JsonObject object = new JsonObject();
        object.addProperty("msg", match ? "MATCH" : "NOMATCH");
        object.addProperty("result", match ? "Khuôn mặt khớp" : "Khuôn mặt không khớp");
        object.addProperty("prob", Math.round(1000 * (1 - diff / 255)) / 1000.0);
        return success(object);
    }

    /** Masked face or encoding. */
    private JsonObject face(String hash, boolean masked) {
        Picture picture = picture(hash);
        if (picture == null) {
            return error("IDG-00010001", "No image " + hash);
        }
        int[] box = picture.faceBox();
        if (box == null) {
            return error("IDG-00010004", "No face in the portrait");
        }
        JsonObject object = new JsonObject();
        if (masked) {
            int[] lower = {box[0], (box[1] + box[3]) / 2, box[2], box[3]};
            object.addProperty("masked", picture.count(lower, false) * 2 > area(lower) ? "yes" : "no");
            return success(object);
        }
        JsonArray vector = new JsonArray();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                int w = box[2] - box[0];
                int h = box[3] - box[1];
                int[] cell = {box[0] + w * col / 4, box[1] + h * row / 4, box[0] + w * (col + 1) / 4, box[1] + h * (row + 1) / 4};
                for (double channel : picture.average(cell)) {
                    vector.add(Math.round(channel / 255 * 1000) / 1000.0);
                }
            }
        }
        object.add("vector", vector);
        return success(object);
    }

    private JsonObject addFace(JsonObject customer) {
        List<String> missing = new ArrayList<>();
        String id = "";
        for (String field : ID_FIELDS) {
            if (id.isEmpty()) {
                id = text(customer, field);
            }
        }
        if (id.isEmpty()) {
            missing.add("card_id");
        }
        for (String field : new String[]{"fullname", "dob"}) {
            if (text(customer, field).isEmpty()) {
                missing.add(field);
            }
        }
        if (!files.containsKey(text(customer, "ipfs"))) {
            missing.add("ipfs");
        }
        if (!missing.isEmpty()) {
            return error("IDG-00010005", "Thieu thong tin: " + String.join(", ", missing));
        }
        customers.put(id, customer);
        JsonObject object = new JsonObject();
        String given = text(customer, "customer_id");
        object.addProperty("customer_id", given.isEmpty() ? sha256(id.getBytes(StandardCharsets.UTF_8)).substring(0, 16) : given);
        return success(object);
    }

    private JsonObject placeCode(String address) {
        String text = plain(address);
        String[] best = null;
        int bestEnd = -1;
        for (String[] province : PROVINCES) {
            String name = plain(province[1]);
            int at = text.lastIndexOf(name);
            if (at >= 0 && at + name.length() > bestEnd) {
                best = province;
                bestEnd = at + name.length();
            }
        }
        if (best == null) {
            return error("IDG-00010006", "Khong tim thay dia danh: " + address);
        }
        JsonObject object = new JsonObject();
        object.addProperty("code", best[0]);
        object.addProperty("name", best[1]);
        return success(object);
    }

    private Picture picture(String hash) {
        byte[] bytes = hash == null ? null : files.get(hash);
        try {
            BufferedImage image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            return image == null ? null : new Picture(image);
        } catch (IOException e) {
            return null;
        }
    }

    private static JsonObject success(JsonObject object) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "IDG-00000000");
        answer.add("object", object);
        answer.addProperty("server_version", VERSION);
        return answer;
    }

    private static JsonObject error(String code, String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", code);
        JsonArray errors = new JsonArray();
        errors.add(error);
        answer.add("errors", errors);
        answer.addProperty("server_version", VERSION);
        return answer;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static LocalDate date(String value) {
        try {
            return LocalDate.parse(value, DateTimeFormatter.ofPattern("dd/MM/uuuu"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String plain(String text) {
        String lower = text.toLowerCase().replace('đ', 'd');
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private static int area(int[] box) {
        return (box[2] - box[0]) * (box[3] - box[1]);
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The pixels of an upload and the measures the rules take of them. Boxes are {left, top, right, bottom}, right and bottom excluded. */
    static class Picture {
        final int width;
        final int height;
        final int[] pixels;

        Picture(BufferedImage image) {
            width = image.getWidth();
            height = image.getHeight();
            pixels = image.getRGB(0, 0, width, height, null, 0, width);
        }

        static boolean faceColoured(int p) {
            int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
            return r > 95 && g > 40 && b > 20 && r - g > 15 && r - b > 15;
        }

        static double luminance(int p) {
            return 0.299 * (p >> 16 & 255) + 0.587 * (p >> 8 & 255) + 0.114 * (p & 255);
        }

        JsonObject code() {
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
                String text = new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE,
                        DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
                return JsonParser.parseString(text).getAsJsonObject();
            } catch (Exception e) {
                return null;
            }
        }

        int[] faceBox() {
            int[] box = {width, height, -1, -1};
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (faceColoured(pixels[y * width + x])) {
                        box[0] = Math.min(box[0], x);
                        box[1] = Math.min(box[1], y);
                        box[2] = Math.max(box[2], x + 1);
                        box[3] = Math.max(box[3], y + 1);
                    }
                }
            }
            return box[2] < 0 ? null : box;
        }

        /** The number of face-coloured (or, with false, other) pixels in the box. */
        int count(int[] box, boolean face) {
            int n = 0;
            for (int y = box[1]; y < box[3]; y++) {
                for (int x = box[0]; x < box[2]; x++) {
                    if (faceColoured(pixels[y * width + x]) == face) {
                        n++;
                    }
                }
            }
            return n;
        }

        /** The mean colour of the face-coloured pixels in the box. */
        double[] mean(int[] box) {
            double[] sum = new double[3];
            int n = 0;
            for (int y = box[1]; y < box[3]; y++) {
                for (int x = box[0]; x < box[2]; x++) {
                    int p = pixels[y * width + x];
                    if (faceColoured(p)) {
                        sum[0] += p >> 16 & 255;
                        sum[1] += p >> 8 & 255;
                        sum[2] += p & 255;
                        n++;
                    }
                }
            }
            return new double[]{sum[0] / Math.max(n, 1), sum[1] / Math.max(n, 1), sum[2] / Math.max(n, 1)};
        }

        /** The mean colour of all pixels in the box. */
        double[] average(int[] box) {
            double[] sum = new double[3];
            int n = Math.max(area(box), 1);
            for (int y = box[1]; y < box[3]; y++) {
                for (int x = box[0]; x < box[2]; x++) {
                    int p = pixels[y * width + x];
                    sum[0] += (p >> 16 & 255) / (double) n;
                    sum[1] += (p >> 8 & 255) / (double) n;
                    sum[2] += (p & 255) / (double) n;
                }
            }
            return sum;
        }

        boolean swapped(int[] box) {
            if (box == null || box[2] - box[0] < 2) {
                return false;
            }
            int middle = (box[0] + box[2]) / 2;
            double[] left = mean(new int[]{box[0], box[1], middle, box[3]});
            double[] right = mean(new int[]{middle, box[1], box[2], box[3]});
            for (int c = 0; c < 3; c++) {
                if (Math.abs(left[c] - right[c]) > TOLERANCE) {
                    return true;
                }
            }
            return false;
        }

        boolean flat() {
            double sum = 0;
            double squares = 0;
            for (int p : pixels) {
                double l = luminance(p);
                sum += l;
                squares += l * l;
            }
            double mean = sum / pixels.length;
            return squares / pixels.length - mean * mean < 8 * 8;
        }

        boolean grey() {
            for (int p : pixels) {
                int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 40) {
                    return false;
                }
            }
            return true;
        }

        boolean eyesOpen(int[] box) {
            int[] upper = {box[0], box[1], box[2], (box[1] + box[3]) / 2};
            int dark = 0;
            for (int y = upper[1]; y < upper[3]; y++) {
                for (int x = upper[0]; x < upper[2]; x++) {
                    int p = pixels[y * width + x];
                    if ((p >> 16 & 255) < 80 && (p >> 8 & 255) < 80 && (p & 255) < 80) {
                        dark++;
                    }
                }
            }
            return dark * 100 >= area(upper);
        }

        boolean blurred() {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    double l = luminance(pixels[y * width + x]);
                    if (x + 1 < width && Math.abs(l - luminance(pixels[y * width + x + 1])) >= 40
                            || y + 1 < height && Math.abs(l - luminance(pixels[(y + 1) * width + x])) >= 40) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
