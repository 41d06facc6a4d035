/*
 * Shows the screen where the user picks a document type. It inflates the layout, overrides the
 * title, subtitle and trademark from SdkConfig, and gives each of the four document buttons and
 * the exit button its own listener. Each listener receives this fragment.
 */
package app.ekyc.capture;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telviren.idg.sdk.R;

import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.SdkConfig;

public class DocumentSelectFragment extends BaseFragment {

    public View rootView;
    public TextView titleText;
    public TextView subTitleText;
    public LinearLayout identityCardButton;
    public LinearLayout passportButton;
    public LinearLayout militaryCardButton;
    public LinearLayout driverLicenseButton;
    public ImageView tradeMarkImage;
    public ImageView exitImage;

    /**
     * The callback for a chosen type. It is not set anywhere in this class, so whoever creates the
     * fragment must assign it.
     */
    public SelectionListener selectionListener;

    /**
     * The arguments Bundle is empty. It is attached only so getArguments() returns non-null.
     */
    public static DocumentSelectFragment newInstance() {
        DocumentSelectFragment fragment = new DocumentSelectFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ekyc_select, container, false);

        titleText = (TextView) rootView.findViewById(R.id.txtTitleSelect);
        subTitleText = (TextView) rootView.findViewById(R.id.txtSubTitleSelect);
        identityCardButton = (LinearLayout) rootView.findViewById(R.id.llSelectIdentityCard);
        passportButton = (LinearLayout) rootView.findViewById(R.id.llSelectPassport);
        militaryCardButton = (LinearLayout) rootView.findViewById(R.id.llSelectMilitaryCard);
        driverLicenseButton = (LinearLayout) rootView.findViewById(R.id.llSelectDriverLicense);
        tradeMarkImage = (ImageView) rootView.findViewById(R.id.imgTradeMark);
        exitImage = rootView.findViewById(R.id.btnExitSelectDocument);

        // When the configured subtitle is empty, the text from the layout stays. Otherwise it is
        // read as HTML.
        if (!SdkConfig.selectDocumentSubtitle.isEmpty()) {
            // FROM_HTML_MODE_COMPACT needs API 24 (N) or later. Older versions use the
            // single-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.subTitleText.setText(Html.fromHtml(SdkConfig.selectDocumentSubtitle, Html.FROM_HTML_MODE_COMPACT));
            } else {
                this.subTitleText.setText(Html.fromHtml(SdkConfig.selectDocumentSubtitle));
            }
        }

        if (!SdkConfig.selectDocumentTitle.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Unlike the subtitle, the title is trimmed before it is read as HTML.
                this.titleText.setText(Html.fromHtml(SdkConfig.selectDocumentTitle.trim(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                this.titleText.setText(Html.fromHtml(SdkConfig.selectDocumentTitle.trim()));
            }
        }
        if (!SdkConfig.hideTradeMark) {
            this.tradeMarkImage.setVisibility(View.VISIBLE);
            // A custom trademark image is loaded only when customLayout is on and a URL is set.
            // Its width and height come from the configured dp values, converted to pixels.
            if (SdkConfig.customLayout && !CheckUtil.isEmpty(SdkConfig.tradeMarkUrl)) {
                CheckUtil.loadImage(this.tradeMarkImage, getActivity(), SdkConfig.tradeMarkUrl);
                tradeMarkImage.getLayoutParams().width = CheckUtil.dpToPx(SdkConfig.layoutWidth);
                tradeMarkImage.getLayoutParams().height = CheckUtil.dpToPx(SdkConfig.layoutHeight);
            }
        } else {
            // INVISIBLE keeps the image's space in the layout, so the other views do not move up
            // when the trademark is hidden.
            this.tradeMarkImage.setVisibility(View.INVISIBLE);
        }

        this.identityCardButton.setOnClickListener(new IdentityCardSelectListener(this));
        this.passportButton.setOnClickListener(new PassportSelectListener(this));
        this.militaryCardButton.setOnClickListener(new MilitaryCardSelectListener(this));
        this.driverLicenseButton.setOnClickListener(new DriverLicenseSelectListener(this));
        this.exitImage.setOnClickListener(new ExitSelectListener(this));
        return rootView;
    }

    public interface SelectionListener {
        void onDocumentSelected(int documentType);
    }
}
