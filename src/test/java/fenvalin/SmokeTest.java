package fenvalin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fenvalin.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("v.2.3(7)", ((TextView) a.findViewById(R.id.versionTextView)).getText().toString());
    }
}
