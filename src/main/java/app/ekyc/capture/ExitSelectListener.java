package app.ekyc.capture;

/**
 * The exit control of DocumentSelectFragment: leaves as the back key does.
 */
public class ExitSelectListener extends ExitClickListener {

    public ExitSelectListener(DocumentSelectFragment fragment) {
        super(fragment);
    }
}
