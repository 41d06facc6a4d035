/*
 * Turns the JSON reply of a face comparison into text and a colour on the face screen. run parses
 * the reply with the fragment's Gson and picks the text in one of several branches. Its finally
 * block always writes the match flag and shows the same text and colour in all three comparison
 * labels. Because it changes views, it has to run on the UI thread.
 */
package app.ekyc.capture;

import com.google.gson.reflect.TypeToken;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.BaseResultResponse;
import com.telviren.idg.sdk.model.CompareFaceObject;

import ekyc.sdk.internal.core.network.ApiClient;

public class CompareResultUpdater implements Runnable {

    public final FaceAddFragment fragment;
    public final String resultText;

    public CompareResultUpdater(FaceAddFragment fragment, String resultText) {
        this.fragment = fragment;
        this.resultText = resultText;
    }

    @Override
    public void run() {
        // Stays false unless the success branch gets all the way through the upper-cased MATCH
        // test.
        boolean isSuccess = false;
        // Starts as the raw reply, but every branch below replaces it.
        String textView = resultText;
        try {
            // A reply that is not valid JSON throws here and ends up in the outer catch with the
            // cannot-connect text. An empty string gives null and takes the same text through the
            // else branch.
            BaseResultResponse<CompareFaceObject> resultResponse = fragment.gson.fromJson(resultText,
                    new TypeToken<BaseResultResponse<CompareFaceObject>>() {
                    }.getType());
            if (resultResponse != null) {
                // "IDG-00000000" marks a successful comparison response
                if (resultResponse.getMessage() != null && resultResponse.getMessage().equals("IDG-00000000")) {
                    try {
                        textView = resultResponse.getObject().getResult();
                        // The test ignores case, so "match" or "Match" counts as a success. If
                        // getResult succeeds but getMsg is null, the catch replaces the result
                        // text that was already set.
                        isSuccess = resultResponse.getObject().getMsg().toUpperCase().equals("MATCH");

                    } catch (Exception e) {
                        e.printStackTrace();
                        textView = fragment.getResources().getString(R.string.other_errors_compare);
                    }
                } else if (resultResponse.getMessage() != null) {
                    try {
                        // With a non-success code, the server's result text is shown when it can
                        // be read.
                        textView = resultResponse.getObject().getResult();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If there is no object, the message code is passed to
                        // ApiClient.getErrorMessage with the host activity to get the text.
                        textView = ApiClient.getErrorMessage(fragment.getHostActivity(), resultResponse.getMessage());
                    }
                } else {
                    textView = fragment.getResources().getString(R.string.other_errors_compare);
                }
            } else {
                textView = fragment.getResources().getString(R.string.cannot_connect_server);
            }
        } catch (Exception e) {
            e.printStackTrace();
            textView = fragment.getResources().getString(R.string.cannot_connect_server);
        } finally {
            // This runs after every path, including the exception paths, so the flag and labels
            // never keep the values from an earlier comparison.
            fragment.compareMatch = isSuccess;
            if (isSuccess) {
                fragment.firstCompareText.setTextColor(fragment.getResources().getColor(R.color.md_green_600));
                fragment.secondCompareText.setTextColor(fragment.getResources().getColor(R.color.md_green_600));
                fragment.thirdCompareText.setTextColor(fragment.getResources().getColor(R.color.md_green_600));
                fragment.firstCompareText.setText(textView);
                fragment.secondCompareText.setText(textView);
                fragment.thirdCompareText.setText(textView);
            } else {
                fragment.firstCompareText.setTextColor(fragment.getResources().getColor(R.color.md_red_600));
                fragment.secondCompareText.setTextColor(fragment.getResources().getColor(R.color.md_red_600));
                fragment.thirdCompareText.setTextColor(fragment.getResources().getColor(R.color.md_red_600));
                fragment.firstCompareText.setText(textView);
                fragment.secondCompareText.setText(textView);
                fragment.thirdCompareText.setText(textView);
            }
        }
    }
}
