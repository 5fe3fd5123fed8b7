/*
 * Stand-in for the support library's Fragment (com.android.support:support-fragment), which is not served: only so
 * that Glide 3, which names it, compiles and links. Nothing in this app is a support-library fragment or
 * activity, so Glide never reaches it (it takes the app's Application or android.app.Activity paths).
 */
package android.support.v4.app;

import android.app.Activity;

public class Fragment {

    public Fragment getParentFragment() {
        return null;
    }

    public FragmentActivity getActivity() {
        return null;
    }

    public FragmentManager getChildFragmentManager() {
        return null;
    }

    public void onAttach(Activity activity) {
    }

    public void onDetach() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
