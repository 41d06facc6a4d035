package app.ekyc.capture;

import android.view.View;

/**
 * Shows the parts of the number that failed, under the number row.
 */
public class DocumentDetailRefreshTask implements Runnable {

    public final DocumentFragment fragment;

    public DocumentDetailRefreshTask(DocumentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.numberDetailText.setVisibility(View.VISIBLE);
    }
}
