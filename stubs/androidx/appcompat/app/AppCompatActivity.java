// Stand-in for androidx.appcompat's AppCompatActivity (androidx is not served here): a plain
// Activity whose support fragment manager is the framework's.
package androidx.appcompat.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
