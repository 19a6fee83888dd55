package com.lantavio.webcardio.ui.activity.assistant;

import android.app.Application;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.utils.SharedPreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneAuthActivityTest {
    private Application app;
    private PhoneAuthActivity activity;

    @Before
    public void setUp() {
        app = ScreenTestSupport.grantEverything();
        activity = Robolectric.buildActivity(PhoneAuthActivity.class).setup().get();
    }

    /**
     * Clicks and then runs the main looper, so posted callbacks finish before the test checks
     * anything.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last code the sign-in stand-in sent; it writes each SMS to the log. */
    private static String sentCode() {
        // Takes the last message under this tag and the word after its last space, so a message
        // ending " 123456" gives "123456"; with no message, get(-1) throws.
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String text = sms.get(sms.size() - 1).msg;
        return text.substring(text.lastIndexOf(' ') + 1);
    }

    @Test
    public void theSentCodeSignsInAndAWrongOneIsRefused() {
        ((EditText) activity.findViewById(R.id.et_mobile_no)).setText("5550100123");
        // The header shows the number with "+91" in front: "5550100123" becomes "+915550100123".
        click(R.id.btn_start_auth);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_access_code).getVisibility());
        assertEquals(app.getString(R.string.otp_sent, "+915550100123"),
                ((TextView) activity.findViewById(R.id.tv_otp_view_header)).getText().toString());

        String code = sentCode();
        EditText otp = activity.findViewById(R.id.et_otp);
        // Picks a code that surely differs from the sent one, so the refusal never depends on the
        // sent value.
        otp.setText(code.equals("000000") ? "111111" : "000000");
        click(R.id.btn_verify_otp);
        // The error is the literal text "Invalid OTP", not a string resource.
        assertEquals("Invalid OTP", ((TextInputLayout) activity.findViewById(R.id.input_layout_access_code)).getError());
        assertNull(shadowOf(activity).getNextStartedActivity());

        otp.setText(code);
        click(R.id.btn_verify_otp);
        // The correct code opens HomeActivity, saves the number without "+91" and finishes this
        // screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("5550100123", SharedPreferenceUtils.getVerifiedPhoneNumber(app));
        assertTrue(activity.isFinishing());
    }
}
