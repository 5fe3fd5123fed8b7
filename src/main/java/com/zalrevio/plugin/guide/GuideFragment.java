/*
 * Shows one guide page as a full image whose drawable is looked up by name at view creation.
 */
package com.zalrevio.plugin.guide;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrevio.core.util.ResourceUtils;

public class GuideFragment extends Fragment {

    private static final String RESOURCE_ID = "resourceId";

    /**
     * The name travels in the arguments bundle, which the framework restores when it recreates the
     * fragment, so no constructor parameters are needed.
     */
    public static GuideFragment getFragment(String resId) {
        GuideFragment fragment = new GuideFragment();
        Bundle bundle = new Bundle();
        bundle.putString(RESOURCE_ID, resId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.layout(getActivity(), "guide_item"), container, false);
        ImageView imgView = (ImageView) view.findViewById(ResourceUtils.id(getActivity(), "imageView"));
        // Arguments are always present when the fragment was built through getFragment.
        String drawableName = getArguments().getString(RESOURCE_ID);
        imgView.setImageResource(ResourceUtils.drawable(getActivity(), drawableName));
        return view;
    }
}
