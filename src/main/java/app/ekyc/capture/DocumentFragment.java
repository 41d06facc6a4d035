/*
 * Builds the validation list in code and fills in each row's state as results arrive. onCreateView
 * adds a label row per check, hidden when the check is off, and paints the three face rows from
 * the stored Boolean results, so results set before the view exists still show. setLivenessResult
 * and setMaskedFace post to the main thread, store the result and call showRow, which counts a
 * pass in SdkConfig.validationCount before painting. The other rows are reached through their
 * public TextView fields.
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

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

import ekyc.sdk.internal.core.util.SdkConfig;

/**
 * The result's validation tab: one row per check with its state. Each passing row adds one to
 * SdkConfig.validationCount. The rows of checks that are off are not shown; rowCount tells how
 * many are.
 */
public class DocumentFragment extends BaseFragment {

    public TextView ocrStatusText, expiryStatusText, numberStatusText, numberDetailText, livenessCardText,
            sameTypeText, faceLivenessText, faceSwappingText, maskedFaceText;

    /** The face results, which may come before the views; null until known. */
    public Boolean faceLive, noFaceSwapping, maskedPassed;

    public static DocumentFragment newInstance() {
        DocumentFragment fragment = new DocumentFragment();
        fragment.setArguments(new Bundle());
        // Set at creation, so BaseFragment.onResume reports the result screen.
        fragment.fragmentType = SDKEnum.UIFragmentEnum.RESULT.getValue();
        return fragment;
    }

    public static boolean isFaceLivenessOn() {
        // && binds tighter than ||: the standard flag counts only for the standard version and the
        // advanced flag only for the advanced one; any other version turns it off.
        return SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue() && SdkConfig.faceLivenessStandard
                || SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue() && SdkConfig.faceLivenessAdvanced;
    }

    /** The rows shown for a two-sided card (identity, military) or a one-sided document. */
    public static int rowCount(boolean twoSided) {
        // Four rows always show: OCR, expiry, number and card liveness. An identity card with face
        // liveness on and masked face off gives 4 + 1 + 2 + 0 = 7. The number detail line is not a
        // row and is not counted.
        return 4 + (twoSided ? 1 : 0) + (isFaceLivenessOn() ? 2 : 0) + (SdkConfig.maskedFaceEnabled ? 1 : 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekyc_validation, container, false);
        LinearLayout list = view.findViewById(R.id.validationList);
        // Only identity and military cards show the same-type row.
        boolean twoSided = SdkConfig.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()
                || SdkConfig.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue();
        ocrStatusText = addRow(list, R.string.check_ocr, true);
        expiryStatusText = addRow(list, R.string.check_expiry, true);
        numberStatusText = addRow(list, R.string.check_number, true);
        // A plain line under the number row, hidden until DocumentDetailRefreshTask shows it.
        numberDetailText = new TextView(getContext());
        numberDetailText.setTextColor(getResources().getColor(R.color.md_red_600));
        numberDetailText.setVisibility(View.GONE);
        list.addView(numberDetailText);
        livenessCardText = addRow(list, R.string.check_liveness_card, true);
        sameTypeText = addRow(list, R.string.check_same_type, twoSided);
        faceLivenessText = addRow(list, R.string.check_face_liveness, isFaceLivenessOn());
        faceSwappingText = addRow(list, R.string.check_face_swapping, isFaceLivenessOn());
        maskedFaceText = addRow(list, R.string.check_masked_face, SdkConfig.maskedFaceEnabled);
        // Paints face results stored before the view existed, skipping those still null; they are
        // not counted again here.
        paint(faceLivenessText, faceLive);
        paint(faceSwappingText, noFaceSwapping);
        paint(maskedFaceText, maskedPassed);
        return view;
    }

    /** Safe from any thread. */
    public void setLivenessResult(String livenessResult, final boolean faceSwapping) {
        // Computed on the calling thread; only the field writes and view work are posted.
        final boolean live = FaceAddFragment.isFaceLive(livenessResult);
        // Posted to the main looper, so fields and rows change on the UI thread; before the view
        // exists the rows are null and only the fields and the count change.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                faceLive = live;
                noFaceSwapping = !faceSwapping;
                // Each call adds one to validationCount per passing row, so a repeated result
                // counts again.
                showRow(faceLivenessText, live);
                showRow(faceSwappingText, !faceSwapping);
            }
        });
    }

    /** Safe from any thread. */
    public void setMaskedFace(final boolean passed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                maskedPassed = passed;
                showRow(maskedFaceText, passed);
            }
        });
    }

    /** Shows a check's state in its row, counting it when it passed. On the UI thread. */
    public void showRow(TextView row, boolean passed) {
        // The count changes even when the row cannot be painted.
        if (passed) {
            SdkConfig.validationCount++;
        }
        paint(row, passed);
    }

    private void paint(TextView row, Boolean passed) {
        // Skips a missing row, an unknown result or a detached fragment, whose getResources would
        // throw.
        if (row == null || passed == null || !isAdded()) {
            return;
        }
        // Replaces the pending text and grey colour set by addRow.
        row.setText(passed ? R.string.rs_passed : R.string.rs_failed);
        row.setTextColor(getResources().getColor(passed ? R.color.md_green_600 : R.color.md_red_600));
    }

    private TextView addRow(LinearLayout list, int label, boolean shown) {
        LinearLayout row = new LinearLayout(getContext());
        // The padding is in pixels.
        row.setPadding(0, 8, 0, 8);
        row.setVisibility(shown ? View.VISIBLE : View.GONE);
        TextView labelText = new TextView(getContext());
        labelText.setText(label);
        labelText.setTextColor(getResources().getColor(android.R.color.black));
        // The label takes the free width by weight 1; the value sits at its wrapped width after
        // it.
        row.addView(labelText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView value = new TextView(getContext());
        // Every row starts as pending in grey until paint sets passed or failed.
        value.setText(R.string.rs_pending);
        value.setTextColor(getResources().getColor(R.color.md_grey_600));
        row.addView(value);
        list.addView(row);
        // The value view is returned, not the row, so callers change the state text and never the
        // row's visibility.
        return value;
    }
}
