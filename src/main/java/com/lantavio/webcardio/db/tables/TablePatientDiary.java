/*
 * Creates and drops the patient diary table, which holds symptom and activity text for each
 * activity time, plus a sync flag.
 */
package com.lantavio.webcardio.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class TablePatientDiary {

    public static void createTable(SQLiteDatabase database) {
        StringBuilder table01Builder = new StringBuilder();

        // activity_time is TEXT, so uniqueness compares strings exactly; a second entry with the
        // same string replaces the first and gets a new _id.
        table01Builder.append("CREATE TABLE IF NOT EXISTS ")
                .append("table_patient_activity_diary")
                .append("(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("activity_time TEXT UNIQUE ON CONFLICT REPLACE, ")
                .append("symptom TEXT, ")
                .append("activity TEXT, ")
                .append("is_synced INTEGER ); ");

        database.execSQL(table01Builder.toString());
    }

    public static void dropTable(SQLiteDatabase database) {
        database.execSQL(" DROP TABLE IF EXISTS table_patient_activity_diary");
    }
}
