// Stand-in for androidx.fragment's Fragment (androidx is not served here): the framework's Fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
