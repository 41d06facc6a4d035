/*
 * Builds the text of the number detail row from six pass flags. Only the parts whose flag is false
 * are named, joined with commas into the number_detail string and set on DocumentFragment's
 * numberDetailText, so the task has to run on the UI thread.
 */
package app.ekyc.capture;

import android.text.TextUtils;

import com.telviren.idg.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the parts of an invalid number that failed their rule; DocumentDetailRefreshTask shows
 * them.
 */
public class DocumentNumberDetailTask implements Runnable {

    public final DocumentFragment fragment;
    public final boolean[] valid;

    public DocumentNumberDetailTask(DocumentFragment fragment, boolean birthYearValid, boolean issueDateValid, boolean expireDateValid, boolean idLengthValid, boolean provinceCodeValid, boolean genderCodeValid) {
        this.fragment = fragment;
        // The order here has to match the names array in run, because entry i of one is paired
        // with entry i of the other.
        this.valid = new boolean[]{birthYearValid, issueDateValid, expireDateValid, idLengthValid, provinceCodeValid, genderCodeValid};
    }

    @Override
    public void run() {
        int[] names = {R.string.part_birth_year, R.string.part_issue_date, R.string.part_expire_date,
                R.string.part_id_length, R.string.part_province_code, R.string.part_gender_code};
        List<String> failed = new ArrayList<>();
        // Example: birth year and gender code false and the rest true names just those two parts;
        // with all six true, the joined list is an empty string.
        for (int i = 0; i < names.length; i++) {
            if (!valid[i]) {
                failed.add(fragment.getString(names[i]));
            }
        }
        fragment.numberDetailText.setText(fragment.getString(R.string.number_detail, TextUtils.join(", ", failed)));
    }
}
