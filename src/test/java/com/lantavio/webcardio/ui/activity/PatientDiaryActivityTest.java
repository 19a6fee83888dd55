/*
 * Tests the patient diary screen and its presenter under Robolectric. The first test picks a
 * symptom, records it, and reads the diary back through DiaryDbInteractorImpl to check what was
 * stored. The second test checks the bounds that PatientDiaryPresenterImpl.validateTime accepts.
 * Before each test, setUp grants permissions through ScreenTestSupport and writes a procedure
 * start three days before `now` and a completion one day after it, so both tests share one window
 * built around the same captured moment.
 */
package com.lantavio.webcardio.ui.activity;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;


import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.PatientDiary;
import com.lantavio.webcardio.domain.interactor.SqLiteInteractor;
import com.lantavio.webcardio.domain.interactor.interactorimpl.DiaryDbInteractorImpl;
import com.lantavio.webcardio.presenter.impl.PatientDiaryPresenterImpl;
import com.lantavio.webcardio.ui.activity.assistant.ScreenTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatientDiaryActivityTest {

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms; the long last factor keeps the product and every multiple
     * of DAY below in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;
    private long now;

    @Before
    public void setUp() {
        app = ScreenTestSupport.grantEverything();
        // Captured once so the stored procedure times and the later boundary checks all use the
        // same reference moment.
        now = System.currentTimeMillis();
        PreferencesManager.putLong(app, "procedure_start_time_", now - 3 * DAY);
        PreferencesManager.putLong(app, "procedure_complete_time", now + DAY);
    }

    private PatientDiaryActivity open() {
        PatientDiaryActivity activity = Robolectric.buildActivity(PatientDiaryActivity.class).setup().get();
        // Runs work posted to the main looper during setup, so the symptom list is filled before a
        // test clicks its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void chosenEntryIsSavedAndListed() {
        PatientDiaryActivity activity = open();
        RecyclerView symptoms = activity.findViewById(R.id.rv_symptoms);
        // Clicks the second row of the symptom list; the assertions below expect it to be stored
        // as "Palpitation", with the activity left as "Others".
        symptoms.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_record).performClick();
        assertTrue(activity.isFinishing());

        final List<PatientDiary> listed = new ArrayList<>();
        // The list is read straight after this call, so the size check relies on the callback
        // running before getData returns; onError turns any database failure into a test failure.
        new DiaryDbInteractorImpl().getData(app, new SqLiteInteractor.CallBack<List<PatientDiary>>() {
            @Override
            public void onSuccess(List<PatientDiary> data) {
                listed.addAll(data);
            }

            @Override
            public void onError(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        assertEquals(1, listed.size());
        assertEquals("Palpitation", listed.get(0).symptom);
        assertEquals("Others", listed.get(0).activity);
        // activityTime is stored as a millisecond string and must lie between one minute before
        // `now` and the clock after recording.
        long time = Long.parseLong(listed.get(0).activityTime);
        assertTrue(time > now - 60_000 && time <= System.currentTimeMillis());
    }

    /**
     * Wraps epoch milliseconds in a Calendar, the type validateTime takes.
     */
    private static boolean valid(PatientDiaryPresenterImpl presenter, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return presenter.validateTime(c);
    }

    @Test
    public void validTimesLieFromTheStartToTheEarlierOfCompletionAndNow() {
        PatientDiaryPresenterImpl presenter = new PatientDiaryPresenterImpl();
        presenter.setView(open());
        // The start is inclusive: exactly now − 3 days passes, while one millisecond earlier
        // fails.
        assertTrue(valid(presenter, now - 3 * DAY));
        assertFalse(valid(presenter, now - 3 * DAY - 1));
        // One minute after `now` fails even though completion is a day ahead, so the upper bound
        // here is the current time.
        assertFalse(valid(presenter, now + 60_000));
        // Changed after setView and still honoured, so the presenter reads the completion time on
        // each validation; with completion at now − 1 day, that instant passes and one millisecond
        // later fails.
        PreferencesManager.putLong(app, "procedure_complete_time", now - DAY);
        assertTrue(valid(presenter, now - DAY));
        assertFalse(valid(presenter, now - DAY + 1));
    }
}
