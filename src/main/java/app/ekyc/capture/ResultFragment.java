/*
 * Hosts the result screen: two tabs in a ViewPager, plus an exit button. The adapter uses the face
 * and document fragments that the host activity already holds, or creates new ones when it has
 * none. Exit first tells the result callback and then closes the activity.
 */
package app.ekyc.capture;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.VnptIdentityActivity;

import ekyc.sdk.internal.core.activity.BaseSdkActivity;

public class ResultFragment extends BaseFragment {

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public Button exitButton;
    /**
     * Must be set before exit is pressed. The exit handler casts it to the host activity type to
     * call onResultExit.
     */
    public ResultCallback resultCallback;

    /** How many validation rows count for identity and military cards, and for the other types. */
    public int cardCheckTotal = DocumentFragment.rowCount(true);
    public int passportCheckTotal = DocumentFragment.rowCount(false);

    /**
     * Two distinct request codes, 12 for face and 11 for card, so the results of the two requests
     * can be told apart.
     */
    public int requestCodeFace = 12;
    public int requestCodeCard = 11;

    public static ResultFragment newInstance() {
        ResultFragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekyc_main_result, container, false);
        tabLayout = (TabLayout) view.findViewById(R.id.tabResult);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        exitButton = (Button) view.findViewById(R.id.btnExit);

        // The pages are this fragment's children, so they come back with its view. The adapter
        // gets the activity as its Context for tab titles and for reusing the activity's fragments.
        ResultPagerAdapter pagerAdapter = new ResultPagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds the tabs from the adapter, using getPageTitle for each label.
        tabLayout.setupWithViewPager(viewPager);
        exitButton.setOnClickListener(exitClickListener);

        return view;
    }

    public View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only a click on the exit button does anything.
            if (view.getId() == R.id.btnExit) {
                ((VnptIdentityActivity) resultCallback).onResultExit();
                // getActivity() is null once the fragment is detached, so finish is skipped in
                // that case.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    };

    public interface ResultCallback {

    }

    public static class ResultPagerAdapter extends FragmentPagerAdapter {

        public Context context;

        public ResultPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Two fixed pages, so getItem only ever gets position 0 or 1.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: {
                    return context.getString(R.string.ekyc_title_info);
                }
                // Every position other than 0 gets the validation title.
                default:
                    return context.getString(R.string.ekyc_title_validation);
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Reuse the fragments held by the host activity when available
            switch (position) {
                case 0: {
                    // Position 0 is the face page. It uses the activity's faceAddFragment when the
                    // context is a BaseSdkActivity and that field is set, and otherwise a new
                    // instance.
                    return (context instanceof BaseSdkActivity && ((BaseSdkActivity) context).faceAddFragment != null) ? ((BaseSdkActivity) context).faceAddFragment : FaceAddFragment.newInstance();
                }
                case 1: {
                    return (context instanceof BaseSdkActivity && ((BaseSdkActivity) context).documentFragment != null) ? ((BaseSdkActivity) context).documentFragment : DocumentFragment.newInstance();
                }
            }
            // Only reached for a position outside 0 and 1, which getCount prevents.
            return null;
        }
    }
}
