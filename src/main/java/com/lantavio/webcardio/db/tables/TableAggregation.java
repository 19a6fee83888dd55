/*
 * Creates and drops the aggregation table, which keeps one row per connect time together with its
 * disconnect time.
 */
package com.lantavio.webcardio.db.tables;

import android.database.sqlite.SQLiteDatabase;

import com.lantavio.webcardio.db.provider.SQLConstants;

public class TableAggregation implements SQLConstants {

    public static void createTable(SQLiteDatabase database) {
        StringBuilder table01Builder = new StringBuilder();

        // With UNIQUE ON CONFLICT REPLACE on connect_time, inserting an existing connect time
        // deletes the old row and adds a new one with a new _id.
        table01Builder.append("CREATE TABLE IF NOT EXISTS ")
                .append("table_aggregation")
                .append("(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("connect_time INTEGER UNIQUE ON CONFLICT REPLACE, ")
                .append("disconnected_time INTEGER ); ");

        database.execSQL(table01Builder.toString());
    }

    public static void dropTable(SQLiteDatabase database) {
        database.execSQL(" DROP TABLE IF EXISTS table_aggregation");
    }
}
