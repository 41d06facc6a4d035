package app.ekyc.capture;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;

/**
 * SKELETON (issue 9): the result's information tab.
 */
public class FaceAddFragment extends BaseFragment {

    public ResultListener listener;
    public Gson gson = new Gson();
    public TextView firstCompareText, secondCompareText, thirdCompareText;
    public TextView serverVersionText, sdkVersionText;
    public TextView statusText, resultText, messageText;

    public static FaceAddFragment newInstance() {
        FaceAddFragment fragment = new FaceAddFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void reset() {
    }

    public void showOcrResult(String ocrResult) {
    }

    public void setOcrValid(boolean valid) {
    }

    public void refreshResult() {
    }

    public void showLivenessResult(String livenessResult) {
    }

    public void showMaskedFaceFailed() {
    }

    public void handleFailure() {
    }

    public interface ResultListener {
        void onResultExit();
    }
}
