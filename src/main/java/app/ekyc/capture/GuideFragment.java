/*
 * Shows a document's guide image and a next button. The drawable id goes into the arguments bundle
 * in newInstance and is read back in onCreateView. A tap on next calls the listener's onShowGuide,
 * so the flow can go on to the camera.
 */
package app.ekyc.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * A document's guide image with a button to go on to the camera.
 */
public class GuideFragment extends BaseFragment {

    public GuideListener listener;
    public ImageView guideImage;
    public View nextButton;

    public static GuideFragment newInstance(int drawable) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        // Stored in the arguments so the id is still there when Android recreates the fragment.
        args.putInt("drawable", drawable);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekyc_guide, container, false);
        // The type is set only once the view is made.
        fragmentType = SDKEnum.UIFragmentEnum.GUIDE.getValue();
        guideImage = view.findViewById(R.id.imgGuide);
        guideImage.setImageResource(getArguments().getInt("drawable"));
        nextButton = view.findViewById(R.id.btnGuideNext);
        nextButton.setOnClickListener(v -> listener.onShowGuide());
        return view;
    }

    public interface GuideListener {
        void onShowGuide();
    }
}
