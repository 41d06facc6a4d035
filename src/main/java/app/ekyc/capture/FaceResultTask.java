/*
 * Turns the JSON reply to an add-face request into on-screen feedback for its owner fragment. run
 * parses the text with the owner's Gson into a BaseResultResponse. On success it sets statusText,
 * resultText and messageText to the add-face success string in green; in every other case it calls
 * owner.handleFailure. Because run sets view text, it has to run on the UI thread.
 */
package app.ekyc.capture;

import com.google.gson.reflect.TypeToken;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.BaseResultResponse;

public class FaceResultTask implements Runnable {
    public final FaceAddFragment owner;
    public final String responseJson;

    public FaceResultTask(FaceAddFragment owner, String responseJson) {
        this.owner = owner;
        this.responseJson = responseJson;
    }

    @Override
    public void run() {
        boolean isSuccess;
        try {
            BaseResultResponse base = owner.gson.fromJson(responseJson, new TypeToken<BaseResultResponse>() {
            }.getType());
            // Success needs a parsed object whose message is exactly IDG-00000000; a null object,
            // a null or empty message, or any other code counts as failure.
            isSuccess = base != null
                                && base.getMessage() != null
                                && !base.getMessage().isEmpty()
                                && base.getMessage().equals("IDG-00000000");
        } catch (Exception ex) {
            ex.printStackTrace();
            owner.handleFailure();
            return;
        } catch (Throwable t) {
            owner.handleFailure();
            throw t;
        }
        if (isSuccess) {
            owner.statusText.setText(owner.getResources().getString(R.string.ekyc_add_face_success));
            owner.statusText.setTextColor(owner.getResources().getColor(R.color.md_green_600));
            owner.resultText.setText(owner.getResources().getString(R.string.ekyc_add_face_success));
            owner.resultText.setTextColor(owner.getResources().getColor(R.color.md_green_600));
            owner.messageText.setText(owner.getResources().getString(R.string.ekyc_add_face_success));
            owner.messageText.setTextColor(owner.getResources().getColor(R.color.md_green_600));
        } else {
            owner.handleFailure();
        }
    }
}
