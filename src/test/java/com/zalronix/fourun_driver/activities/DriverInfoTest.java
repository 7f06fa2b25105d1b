/*
 * Checks the driver-info screen after a stub sign-in. The stored English name is prefilled.
 * Confirming the edits updates the local user record at once, sends the new phone number to the
 * stub server and moves on to the drawer.
 */
package com.zalronix.fourun_driver.activities;

import android.widget.EditText;

import com.zalronix.fourun_driver.AppTestSupport;
import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DriverInfoTest extends AppTestSupport {

    @Test
    public void editedInfoIsSavedSentAndBackToTheDrawer() throws Exception {
        signIn("driver", "secret");
        ConfirmationActivity activity = Robolectric.setupActivity(ConfirmationActivity.class);
        EditText nameEn = activity.findViewById(R.id.input_name_en);
        assertEquals("Sam Driver", nameEn.getText().toString());
        nameEn.setText("Samuel Driver");
        ((EditText) activity.findViewById(R.id.input_phone_number)).setText("0599999999");
        activity.findViewById(R.id.btn_confirm).performClick();
        // Read right after the click, before any looper run, so the local save must happen during
        // the click itself.
        assertEquals("Samuel Driver", new UserRepository(app).getUser().getNameEn());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(NavigationDrawerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Read only after the navigation wait, so the server update has been delivered; it checks
        // the first driver in the stub's state.
        assertEquals("0599999999", server.state().getAsJsonArray("drivers").get(0).getAsJsonObject().get("phoneNumber").getAsString());
    }
}
