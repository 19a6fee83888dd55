/*
 * Robolectric tests that drive DiaryDbInteractorImpl against a fresh provider database: saving
 * diaries, listing them, marking them synced, changing their fields and deleting them. Each test
 * clears the DBHelper singleton first so that no rows carry over from an earlier test. stored()
 * reads the callback result straight after getData returns, so it relies on getData answering
 * before it returns.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import android.content.Context;

import com.lantavio.webcardio.common.models.PatientDiary;
import com.lantavio.webcardio.db.provider.DBHelper;
import com.lantavio.webcardio.db.provider.WebcardioProvider;
import com.lantavio.webcardio.domain.interactor.SqLiteInteractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiaryDbInteractorImplTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DiaryDbInteractorImpl diaries = new DiaryDbInteractorImpl();
    /**
     * Keeps, in arrival order, the data passed to onSuccess or the throwable passed to onError.
     */
    private final List<Object> answers = new ArrayList<>();
    private final SqLiteInteractor.CallBack callBack = new SqLiteInteractor.CallBack() {
        @Override
        public void onSuccess(Object data) {
            answers.add(data);
        }

        @Override
        public void onError(Throwable throwable) {
            answers.add(throwable);
        }
    };

    @Before
    public void freshDatabase() {
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        Robolectric.setupContentProvider(WebcardioProvider.class, "com.wizmobi.lantavio.provider");
    }

    private List<PatientDiary> stored() {
        // A one-element array lets the anonymous callback hand back its result; it has to be a raw
        // List[] because Java cannot create a generic array.
        List<PatientDiary>[] list = new List[1];
        diaries.getData(context, new SqLiteInteractor.CallBack<List<PatientDiary>>() {
            @Override
            public void onSuccess(List<PatientDiary> data) {
                list[0] = data;
            }

            @Override
            public void onError(Throwable throwable) {
            }
        });
        // Null if getData failed or had not yet answered.
        return list[0];
    }

    @Test
    public void diariesAreSavedListedMarkedSyncedUpdatedAndDeleted() {
        // Times are epoch-millisecond strings, and the later diary is saved first.
        PatientDiary later = new PatientDiary("1600000002000", "Palpitation", "Walking");
        diaries.putData(context, later, callBack);
        diaries.putData(context, new PatientDiary("1600000001000", "Dizziness", "Resting"));
        // putData answers with the same object it was given.
        assertSame(later, answers.get(0));
        assertFalse(diaries.isDBEmpty(context));

        List<PatientDiary> list = stored();
        // The earlier time comes first even though it was saved second.
        assertEquals("1600000001000", list.get(0).activityTime);
        assertEquals("Palpitation", list.get(1).symptom);
        // Rows are stored unsynced.
        assertFalse(list.get(1).synced);

        // The uploader marks the fetched rows synced, then deletes them once they are accepted.
        for (PatientDiary diary : list) diary.synced = true;
        list.get(0).activity = "Sleeping";
        // updateData writes back both the synced flag and the changed activity.
        diaries.updateData(context, list);
        assertTrue(stored().get(0).synced);
        assertEquals("Sleeping", stored().get(0).activity);
        assertFalse("synced rows still count until deleted", diaries.isDBEmpty(context));

        diaries.deleteData(context, list);
        assertTrue(stored().isEmpty());
        assertTrue(diaries.isDBEmpty(context));
    }

    @Test
    public void deleteMatchesBothTimeAndSyncedState() {
        diaries.putData(context, new PatientDiary("1000", "Chest pain", "Walking"));
        diaries.putData(context, new PatientDiary("2000", "Chest pain", "Walking"));
        // Same time as the stored row, but marked synced, while the stored row is unsynced.
        PatientDiary uploaded = new PatientDiary("1000", "Chest pain", "Walking");
        uploaded.synced = true;

        // Row 1000 was saved again, unsynced, after the upload began: it is kept.
        diaries.deleteData(context, uploaded);
        assertEquals(2, stored().size());

        // An unsynced diary that has only a time matches row 1000, so symptom and activity are not
        // part of the match.
        diaries.deleteData(context, Arrays.asList(new PatientDiary("1000", null, null)));
        assertEquals("2000", stored().get(0).activityTime);
        assertEquals(1, stored().size());
    }
}
