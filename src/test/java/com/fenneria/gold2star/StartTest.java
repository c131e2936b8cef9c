package com.fenneria.gold2star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.fenneria.gold2star.activity.MainActivity;
import com.fenneria.gold2star.constant.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Starts the app: MainActivity with its three panels, every button wired. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensMainActivityWithItsThreePanels() throws IllegalAccessException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Constants.APPNAME, activity.getTitle().toString());
        assertEquals(3, activity.getFragmentManager().getFragments().size());
        int buttons = 0;
        for (Field id : R.id.class.getFields()) {
            View view = activity.findViewById(id.getInt(null));
            if (view instanceof Button) {
                assertTrue(id.getName(), view.hasOnClickListeners());
                buttons++;
            }
        }
        assertEquals(70, buttons);
    }
}
