/*
 * Creates and drops the compressed raw table, which stores a sample index, a sample count and a
 * data blob for each of four channels.
 */
package com.lantavio.webcardio.db.tables;

import android.database.sqlite.SQLiteDatabase;

import com.lantavio.webcardio.db.provider.SQLConstants;

public class TableRawCompressed implements SQLConstants {

    public static void createTable(SQLiteDatabase database) {
        StringBuilder table01Builder = new StringBuilder();

        // No column here is unique, so unlike table_raw every insert adds a row. onCreate and the
        // version 1 upgrade both create this table, and IF NOT EXISTS keeps either path from
        // failing.
        table01Builder.append("CREATE TABLE IF NOT EXISTS ")
                .append("table_raw_compressed")
                .append("(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("ch_0_sample_index INTEGER, ")
                .append("ch_1_sample_index INTEGER, ")
                .append("ch_2_sample_index INTEGER, ")
                .append("ch_3_sample_index INTEGER, ")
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
        database.execSQL(" DROP TABLE IF EXISTS table_raw_compressed");
    }
}
