/*
 * Tests the patient form: field validation, the language dialog shown before moving on, what gets
 * stored in preferences, and the form's values coming back in a new instance after the old one is
 * paused. The type and error helpers work on view ids, and fillValidForm enters values that pass
 * every check.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatientInfoActivityTest {

    private PatientInfoActivity form;

    /**
     * Sets the text of an EditText found by id.
     */
    private void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the layout shows no error.
     */
    private String error(int layoutId) {
        CharSequence error = ((TextInputLayout) form.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Gender is typed and its item listener called with position 1, because setText alone does not
     * select an item; that selection is stored as "F".
     */
    private void fillValidForm() {
        type(R.id.et_patient_id, "HR-1001");
        type(R.id.et_patient_age, "54");
        type(R.id.et_patient_weight, "70");
        type(R.id.et_patient_height, "172");
        type(R.id.et_patient_phone, "9876543210");
        type(R.id.et_doctor_name, "Dr Rao");
        AutoCompleteTextView gender = form.findViewById(R.id.tv_gender);
        gender.setText("Female");
        gender.getOnItemClickListener().onItemClick(null, null, 1, 1);
    }

    @Test
    public void validatedFormAsksLanguageAndGoesOn() {
        Application app = ScreenTestSupport.grantEverything();
        form = Robolectric.setupActivity(PatientInfoActivity.class);
        fillValidForm();
        form.findViewById(R.id.btn_patient_info_next).performClick();

        AlertDialog language = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the language list is stored as "ml"; the positive button confirms it, and idle
        // runs what that posted.
        language.getListView().performItemClick(null, 1, 1);
        language.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PatchRegistrationActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals("HR-1001", PreferencesManager.getString(app, "hospital_record_number"));
        assertEquals("9876543210", PreferencesManager.getString(app, "patient_phone_number"));
        // The doctor name is stored upper-cased: "Dr Rao" becomes "DR RAO".
        assertEquals("DR RAO", PreferencesManager.getString(app, "doctor_name"));
        assertEquals("F", PreferencesManager.getString(app, "patient_sex"));
        assertEquals("ml", PreferencesManager.getString(app, "preferred_language"));
        assertEquals(54, PreferencesManager.getInt(app, "patient_age"));
    }

    @Test
    public void nextShowsEveryFieldError() {
        ScreenTestSupport.grantEverything();
        form = Robolectric.setupActivity(PatientInfoActivity.class);
        // Every field is wrong or left empty (doctor name and gender stay blank), and one click
        // shows all nine errors at once.
        type(R.id.et_patient_id, "ab");
        type(R.id.et_patient_age, "151");
        type(R.id.et_patient_weight, "0");
        type(R.id.et_patient_height, "3");
        type(R.id.et_patient_phone, "98765");
        type(R.id.et_alternate_phone, "123");
        type(R.id.et_doctor_email, "doctor@");
        form.findViewById(R.id.btn_patient_info_next).performClick();

        assertEquals(form.getString(R.string.msg_invalid_patient_id), error(R.id.input_layout_patient_id));
        assertEquals(form.getString(R.string.msg_age_out_of_range), error(R.id.input_layout_patient_age));
        assertEquals(form.getString(R.string.msg_weight_out_of_range), error(R.id.input_layout_patient_weight));
        assertEquals(form.getString(R.string.msg_height_out_of_range), error(R.id.input_layout_patient_height));
        assertEquals(form.getString(R.string.msg_enter_valid_phone), error(R.id.input_layout_patient_phone));
        assertEquals(form.getString(R.string.msg_enter_valid_phone), error(R.id.input_layout_alternate_phone));
        assertEquals(form.getString(R.string.msg_enter_valid_email), error(R.id.input_layout_doctor_email));
        assertEquals(form.getString(R.string.msg_doctor_name_empty), error(R.id.input_layout_doctor_name));
        assertEquals(form.getString(R.string.msg_please_choose_a_gender), error(R.id.input_layout_patient_gender));
        // Nothing opens while any error remains.
        assertNull(shadowOf(form).getNextStartedActivity());

        // An empty age gives its own message rather than the out-of-range one.
        type(R.id.et_patient_age, "");
        form.findViewById(R.id.btn_patient_info_next).performClick();
        assertEquals(form.getString(R.string.msg_age_empty), error(R.id.input_layout_patient_age));
        // Setting 150 clears the age error without another click.
        type(R.id.et_patient_age, "150");
        assertNull(error(R.id.input_layout_patient_age));
    }

    @Test
    public void hardwareEnterOnAgeFieldGetsTheDefaultHandling() {
        ScreenTestSupport.grantEverything();
        form = Robolectric.setupActivity(PatientInfoActivity.class);
        // A hardware Enter reaches the listener with no action (IME_NULL).
        ((EditText) form.findViewById(R.id.et_patient_age)).onEditorAction(EditorInfo.IME_NULL);
    }

    @Test
    public void optionalFieldsMayStayEmptyAndFormIsRestored() {
        ScreenTestSupport.grantEverything();
        // The controller is kept so this instance can be paused before a second one is created.
        ActivityController<PatientInfoActivity> controller = Robolectric.buildActivity(PatientInfoActivity.class).setup();
        form = controller.get();
        fillValidForm();
        form.findViewById(R.id.btn_patient_info_next).performClick();
        // Empty alternate phone and doctor email give no error, so those fields are optional.
        assertNull(error(R.id.input_layout_alternate_phone));
        assertNull(error(R.id.input_layout_doctor_email));
        // Pausing lets the form keep its values; the new instance shows them again.
        controller.pause();

        form = Robolectric.setupActivity(PatientInfoActivity.class);
        assertEquals("HR-1001", ((EditText) form.findViewById(R.id.et_patient_id)).getText().toString());
        assertEquals("Female", ((EditText) form.findViewById(R.id.tv_gender)).getText().toString());
        assertEquals("172", ((EditText) form.findViewById(R.id.et_patient_height)).getText().toString());
    }
}
