package com.lantavio.webcardio.common.models;

/**
 * One patient diary entry: the time of the event (epoch ms as text), the symptom and the activity,
 * and whether it has been sent to the server.
 */
public class PatientDiary {

    public String activityTime;
    public String symptom;
    public String activity;
    public boolean synced;

    public PatientDiary(String activityTime, String symptom, String activity) {
        this.activityTime = activityTime;
        this.symptom = symptom;
        this.activity = activity;
    }

    @Override
    public String toString() {
        return "[" + activityTime + "," + symptom + "," + activity + "," + synced + "]";
    }
}
