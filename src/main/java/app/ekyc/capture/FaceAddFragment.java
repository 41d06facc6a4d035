/*
 * Fills the result information tab from what other parts of the flow report: the OCR response, the
 * liveness and masked-face outcomes, and flags that tasks such as the expiry, number and sample
 * checks set directly. All of this is kept in fields, so onCreateView can replay it into the views
 * through showFields, showLiveness and refreshResult. refreshResult folds every flag into one pass
 * or fail status, written to all three panels' status texts. Liveness and masked-face reports may
 * come from any thread and are posted to the main looper before they change state.
 */
package app.ekyc.capture;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.BaseResultResponse;
import com.telviren.idg.sdk.model.LivenessResult;
import com.telviren.idg.sdk.utils.SDKEnum;

import org.json.JSONArray;
import org.json.JSONObject;

import ekyc.sdk.internal.core.util.SdkConfig;

/**
 * The result's information tab. It has one panel per document group (identity and military
 * cards, passport, driving licence) with the document's fields, the face comparison (first,
 * second, thirdCompareText) and the status (statusText, resultText, messageText); only the
 * checked document's panel shows. What it is told is kept, so a result that comes before the
 * views is shown when they are made.
 */
public class FaceAddFragment extends BaseFragment {

    /** The fields shown per panel, as the OCR response names them, and their labels. */
    private static final String[][] FIELDS = {
            {"id", "name", "birth_day", "gender", "nationality", "origin_location", "recent_location", "issue_date", "issue_place", "valid_date"},
            {"passport_no", "id", "name", "birth_day", "gender", "nationality", "birth_place", "issue_date", "valid_date"},
            {"id", "name", "birth_day", "gender", "nationality", "recent_location", "issue_date", "valid_date"}};
    /**
     * Row i of LABELS labels row i of FIELDS, entry by entry. Panel 0 is the cards, 1 the passport
     * and 2 the driving licence, the index that showFields chooses.
     */
    private static final int[][] LABELS = {
            {R.string.label_id, R.string.label_name, R.string.label_birth_day, R.string.label_gender, R.string.label_nationality,
                    R.string.label_origin_location, R.string.label_recent_location, R.string.label_issue_date, R.string.label_issue_place, R.string.label_valid_date},
            {R.string.label_passport_no, R.string.label_id, R.string.label_name, R.string.label_birth_day, R.string.label_gender,
                    R.string.label_nationality, R.string.label_birth_place, R.string.label_issue_date, R.string.label_valid_date},
            {R.string.label_id, R.string.label_name, R.string.label_birth_day, R.string.label_gender, R.string.label_nationality,
                    R.string.label_recent_location, R.string.label_issue_date, R.string.label_valid_date}};

    public ResultListener listener;
    public Gson gson = new Gson();
    public TextView firstCompareText, secondCompareText, thirdCompareText;
    public TextView serverVersionText, sdkVersionText;
    public TextView statusText, resultText, messageText;
    public TextView expiryText, numberText, sampleText, livenessText;
    public View[] panels;
    public LinearLayout[] fieldLists;

    /** What is known of the check; a null Boolean is not known yet. */
    public String ocrResult = "";
    /**
     * reset sets all of these to false. refreshResult needs ocrValid true and the other four false
     * for a pass.
     */
    public boolean ocrValid, expired, numberInvalid, sampleCard, maskedFailed;
    /**
     * refreshResult counts null as not failed, so a liveness or comparison that has not been
     * reported does not by itself make the result invalid.
     */
    public Boolean faceLive, compareMatch;

    public static FaceAddFragment newInstance() {
        FaceAddFragment fragment = new FaceAddFragment();
        fragment.setArguments(new Bundle());
        // Set at creation, so the type is known before any view exists.
        fragment.fragmentType = SDKEnum.UIFragmentEnum.RESULT.getValue();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekyc_face_add, container, false);
        panels = new View[]{view.findViewById(R.id.cardPanel), view.findViewById(R.id.passportPanel), view.findViewById(R.id.licencePanel)};
        fieldLists = new LinearLayout[3];
        TextView[] compareTexts = new TextView[3];
        TextView[] statusTexts = new TextView[3];
        // Each panel layout reuses the same ids, so the lookups are made inside each panel. The
        // compare and status texts are then assigned to the named fields by panel index.
        for (int i = 0; i < 3; i++) {
            fieldLists[i] = panels[i].findViewById(R.id.fieldList);
            compareTexts[i] = panels[i].findViewById(R.id.compareText);
            statusTexts[i] = panels[i].findViewById(R.id.statusText);
        }
        firstCompareText = compareTexts[0];
        secondCompareText = compareTexts[1];
        thirdCompareText = compareTexts[2];
        statusText = statusTexts[0];
        resultText = statusTexts[1];
        messageText = statusTexts[2];
        expiryText = view.findViewById(R.id.expiryText);
        numberText = view.findViewById(R.id.numberText);
        sampleText = view.findViewById(R.id.sampleText);
        livenessText = view.findViewById(R.id.livenessText);
        serverVersionText = view.findViewById(R.id.serverVersionText);
        sdkVersionText = view.findViewById(R.id.sdkVersionText);

        View exitButton = view.findViewById(R.id.btnFaceExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResultExit();
            }
        });
        // Inside the result tabs, ResultFragment's own exit button is shown instead.
        exitButton.setVisibility(container != null && container.getId() == R.id.view_pager ? View.GONE : View.VISIBLE);

        // Replays the state kept so far, because tasks may have reported before these views
        // existed.
        sampleText.setVisibility(sampleCard ? View.VISIBLE : View.GONE);
        showFields();
        showLiveness();
        refreshResult();
        return view;
    }

    /** Forgets the last check and clears its texts. */
    public void reset() {
        ocrResult = "";
        ocrValid = expired = numberInvalid = sampleCard = maskedFailed = false;
        faceLive = compareMatch = null;
        // Before the views exist only the state is cleared; onCreateView later draws the cleared
        // state.
        if (livenessText == null) {
            return;
        }
        for (TextView text : new TextView[]{firstCompareText, secondCompareText, thirdCompareText, expiryText, numberText, livenessText}) {
            text.setText("");
        }
        sampleText.setVisibility(View.GONE);
        showFields();
        refreshResult();
    }

    /**
     * Shows the document's fields from the OCR response; it is valid when its message is
     * success, it has an object and its first warning is empty.
     */
    public void showOcrResult(String ocrResult) {
        // Null is stored as an empty string, which ocrObject cannot parse, so it yields null and
        // ocrValid becomes false.
        this.ocrResult = ocrResult == null ? "" : ocrResult;
        JSONObject object = ocrObject();
        JSONArray warnings = object == null ? null : object.optJSONArray("warning_msg");
        // Example: a success response whose warning_msg is missing, [] or [""] is valid, because
        // optString(0) gives an empty string when there is no entry. One whose first warning is
        // non-empty text is not valid.
        ocrValid = object != null && (warnings == null || warnings.optString(0).isEmpty());
        showFields();
        refreshResult();
    }

    public void setOcrValid(boolean valid) {
        ocrValid = valid;
        refreshResult();
    }

    /** Shows whether everything known so far has passed. */
    public void refreshResult() {
        // Example: ocrValid true, the four flags false, faceLive null and compareMatch true gives
        // a valid status. A faceLive of FALSE alone makes it invalid.
        boolean valid = ocrValid && !expired && !numberInvalid && !sampleCard && !maskedFailed
                && !Boolean.FALSE.equals(faceLive) && !Boolean.FALSE.equals(compareMatch);
        setStatus(valid ? R.string.ekyc_result_valid : R.string.ekyc_result_invalid, valid);
    }

    /** Safe from any thread. */
    public void showLivenessResult(String livenessResult) {
        // Parsing runs on the calling thread. Only the state change and the drawing are posted,
        // because views must be changed on the main thread.
        final boolean live = isFaceLive(livenessResult);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                faceLive = live;
                showLiveness();
            }
        });
    }

    /** Safe from any thread. */
    public void showMaskedFaceFailed() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // showLiveness lets maskedFailed win over faceLive, so once this is set the masked
                // message shows whatever the liveness said.
                maskedFailed = true;
                showLiveness();
            }
        });
    }

    /** The add-face request failed. */
    public void handleFailure() {
        // Writes a failure status on all three panels; the next refreshResult call replaces it.
        setStatus(R.string.ekyc_add_face_failed, false);
    }

    /** A face liveness response passes when it is "success" with the eyes open and no blur. */
    public static boolean isFaceLive(String livenessResult) {
        // Any parse error or missing part gives false instead of throwing. A blur_face of anything
        // but "yes", including null, passes the blur test.
        try {
            BaseResultResponse<LivenessResult> result = new Gson().fromJson(livenessResult, new TypeToken<BaseResultResponse<LivenessResult>>() {
            }.getType());
            return result != null && "IDG-00000000".equals(result.getMessage()) && result.getObject() != null
                    && "success".equals(result.getObject().getLiveness()) && "yes".equals(result.getObject().getIs_eye_open())
                    && !"yes".equals(result.getObject().getBlur_face());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The OCR response's object when its message is success, else null. */
    private JSONObject ocrObject() {
        try {
            JSONObject response = new JSONObject(ocrResult);
            // Example: a response whose message is the success code returns its "object" value.
            // Any other message, or text that is not JSON, returns null.
            return "IDG-00000000".equals(response.optString("message")) ? response.optJSONObject("object") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void showFields() {
        if (panels == null) {
            return;
        }
        // Passport uses panel 1 and driving licence panel 2. Any other type, such as identity and
        // military cards, uses panel 0. SdkConfig.documentType is read each time the fields are
        // drawn.
        int shown = SdkConfig.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue() ? 1
                : SdkConfig.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue() ? 2 : 0;
        JSONObject object = ocrObject();
        for (int i = 0; i < 3; i++) {
            panels[i].setVisibility(i == shown ? View.VISIBLE : View.GONE);
            // Every list is emptied before refilling, so repeated calls do not duplicate rows and
            // hidden panels keep no old fields.
            fieldLists[i].removeAllViews();
        }
        for (int i = 0; object != null && i < FIELDS[shown].length; i++) {
            // JSON null and missing or empty values are skipped, so a row appears only for fields
            // that the response filled.
            String value = object.isNull(FIELDS[shown][i]) ? "" : object.optString(FIELDS[shown][i]);
            if (!value.isEmpty()) {
                TextView field = new TextView(getContext());
                field.setText(getString(LABELS[shown][i]) + ": " + value);
                fieldLists[shown].addView(field);
            }
        }
    }

    private void showLiveness() {
        // Nothing is drawn until there is a liveness answer or a masked failure. The && binds
        // tighter than the ||, so the last test means both are still unknown.
        if (livenessText == null || !isAdded() || faceLive == null && !maskedFailed) {
            return;
        }
        // When maskedFailed is false, the check above guarantees faceLive is non-null, so unboxing
        // only happens when there is a value.
        boolean passed = !maskedFailed && faceLive;
        livenessText.setText(maskedFailed ? R.string.ekyc_face_masked : passed ? R.string.ekyc_face_live : R.string.ekyc_face_not_live);
        livenessText.setTextColor(getResources().getColor(passed ? R.color.md_green_600 : R.color.md_red_600));
    }

    private void setStatus(int text, boolean passed) {
        // Skipped before the views exist or while the fragment is not attached, since getResources
        // needs an attached fragment.
        if (statusText == null || !isAdded()) {
            return;
        }
        int color = getResources().getColor(passed ? R.color.md_green_600 : R.color.md_red_600);
        for (TextView status : new TextView[]{statusText, resultText, messageText}) {
            status.setText(text);
            status.setTextColor(color);
        }
    }

    public interface ResultListener {
        void onResultExit();
    }
}
