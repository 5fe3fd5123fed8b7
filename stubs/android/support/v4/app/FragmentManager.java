/*
 * Stand-in for the support library's FragmentManager (com.android.support:support-fragment), which is not served: only so
 * that Glide 3, which names it, compiles and links. Nothing in this app is a support-library fragment or
 * activity, so Glide never reaches it (it takes the app's Application or android.app.Activity paths).
 */
package android.support.v4.app;

public abstract class FragmentManager {

    public abstract Fragment findFragmentByTag(String tag);

    public abstract FragmentTransaction beginTransaction();
}
