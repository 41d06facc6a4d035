/*
 * Parses the OCR response JSON with Gson and shows the outcome on the fragment's OCR row through
 * showRow.
 */
package app.ekyc.capture;

import com.google.gson.Gson;
import com.telviren.idg.sdk.model.BaseResultResponse;

/**
 * The OCR row: it passes when the response's message is success and it has an object.
 */
public class DocumentOcrTask implements Runnable {

    public final DocumentFragment fragment;
    public final String ocrResult;

    public DocumentOcrTask(DocumentFragment fragment, String ocrResult) {
        this.fragment = fragment;
        this.ocrResult = ocrResult;
    }

    @Override
    public void run() {
        boolean passed = false;
        try {
            BaseResultResponse<?> response = new Gson().fromJson(ocrResult, BaseResultResponse.class);
            // A null response, a different message code or a missing object all leave passed
            // false.
            passed = response != null && "IDG-00000000".equals(response.getMessage()) && response.getObject() != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        fragment.showRow(fragment.ocrStatusText, passed);
    }
}
