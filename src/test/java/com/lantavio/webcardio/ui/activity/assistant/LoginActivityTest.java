/*
 * Drives the login screen under Robolectric against a local cloud server rule. The first test
 * submits a wrong password and then the right one on the same activity, waiting after each click
 * for the background request to report back, and checks the error snackbar, the next screen and
 * the stored profile. The second test checks field validation that stops a request from being
 * sent. Each test gets a freshly created activity from setUp, while the server is shared by the
 * whole class.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lantavio.webcardio.CloudServerRule;
import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * instrumentedPackages lets Robolectric apply ShadowRetrofitPlatform to classes in retrofit2,
 * which the login request runs through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "retrofit2", shadows = ShadowRetrofitPlatform.class)
public class LoginActivityTest {
    /**
     * As a ClassRule it wraps the whole class once, so both tests talk to the same server
     * instance.
     */
    @ClassRule
    public static final CloudServerRule server = new CloudServerRule();
    private Application app;
    private LoginActivity activity;

    @Before
    public void setUp() {
        // Permissions are granted before the activity is built, so the screen under test stays in
        // front.
        app = ScreenTestSupport.grantEverything();
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Only fills the two fields and clicks; it does not wait, so callers must idle the looper
     * before checking the outcome.
     */
    private void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void rightCredentialsOpenPatientInfoAndWrongOnesAreRefused() throws Exception {
        logIn(CloudServerRule.USER, "wrong-password");
        // The check holds once the form layout is visible, so the failure callback has run and the
        // snackbar text is set; idleUntil pumps the main looper between polls.
        ScreenTestSupport.idleUntil(() -> activity.findViewById(R.id.input_layout).getVisibility() == View.VISIBLE);
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.msg_login_failed), snackbar.getText().toString());

        // Reuses the same activity, so this also shows that a refused attempt does not block a
        // second one.
        logIn(CloudServerRule.USER, CloudServerRule.PASSWORD);
        ScreenTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientInfoActivity.class.getName(), next.getComponent().getClassName());
        // Name and hospital id come from the server's reply, while the email is the one typed.
        assertEquals("Nina Nurse", PreferencesManager.getString(app, "user_name", null));
        assertEquals("H-3", PreferencesManager.getString(app, "hospital_id", null));
        assertEquals(CloudServerRule.USER, PreferencesManager.getString(app, "user_email", null));
    }

    @Test
    public void invalidEmailOrShortPasswordIsNotSent() {
        TextInputLayout email = activity.findViewById(R.id.input_layout_email);
        TextInputLayout password = activity.findViewById(R.id.input_layout_password);
        // A leading space makes the email invalid, and 7 characters are below the password
        // minimum; both errors appear after one click.
        logIn(" " + CloudServerRule.USER, "1234567");
        assertEquals(app.getString(R.string.msg_email_invalid), email.getError());
        assertEquals(app.getString(R.string.msg_password_not_min), password.getError());
        // Eight spaces are reported as an empty password rather than a short one.
        logIn("", "        ");
        assertEquals(app.getString(R.string.msg_email_empty), email.getError());
        assertEquals(app.getString(R.string.msg_password_empty), password.getError());
        // The form is still showing, so no request was started.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_layout).getVisibility());
    }
}
