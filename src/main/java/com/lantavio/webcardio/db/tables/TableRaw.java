/*
 * Creates and drops the raw table, which holds one row per time value with a sample count and a
 * data blob for each of four channels.
 */
package com.lantavio.webcardio.db.tables;

import android.database.sqlite.SQLiteDatabase;

import com.lantavio.webcardio.db.provider.SQLConstants;

public class TableRaw implements SQLConstants {

    public static void createTable(SQLiteDatabase database) {
        StringBuilder table01Builder = new StringBuilder();

        // Unlike the other tables, time uses ON CONFLICT IGNORE: when a row's time is already
        // stored, the new row is skipped and the stored row is kept unchanged.
        table01Builder.append("CREATE TABLE IF NOT EXISTS ")
                .append("table_raw")
                .append("(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("time INTEGER UNIQUE ON CONFLICT IGNORE, ")
                .append("ch_0_count INTEGER, ")
                .append("ch_1_count INTEGER, ")
                .append("ch_2_count INTEGER, ")
                .append("ch_3_count INTEGER, ")
                .append("ch_0_data BLOB, ")
                .append("ch_1_data BLOB, ")
                .append("ch_2_data BLOB, ")
                .append("ch_3_data BLOB );");

        database.execSQL(table01Builder.toString());
    }

    public static void dropTable(SQLiteDatabase database) {
        database.execSQL(" DROP TABLE IF EXISTS table_raw");
    }

}
