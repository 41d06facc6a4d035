/*
 * Shows a face guide picture and a button. The picture's drawable id goes into the arguments
 * bundle in newInstance and is read back in onCreateView. A tap on the button calls the listener's
 * onShowCamera, so the flow can open the portrait camera.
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
 * The standard face guide: the guide picture given to newInstance and a button that asks the
 * flow for the portrait capture.
 */
public class FaceGuideFragment extends BaseFragment {

    /**
     * Set by the host; while it is null, a tap on the button does nothing.
     */
    public FaceGuideListener listener;

    public static FaceGuideFragment newInstance(int drawable) {
        FaceGuideFragment fragment = new FaceGuideFragment();
        Bundle args = new Bundle();
        // Kept in the arguments and not in a field, so the id is still there when Android
        // recreates the fragment.
        args.putInt("drawable", drawable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_face_guide, container, false);
        // The type is set only when the view is made, not in newInstance.
        fragmentType = SDKEnum.UIFragmentEnum.FACE_GUIDE.getValue();
        ((ImageView) view.findViewById(R.id.imgGuide)).setImageResource(getArguments().getInt("drawable"));
        view.findViewById(R.id.btnShowCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShowCamera();
                }
            }
        });
        return view;
    }

    public interface FaceGuideListener {
        void onShowCamera();
    }
}
