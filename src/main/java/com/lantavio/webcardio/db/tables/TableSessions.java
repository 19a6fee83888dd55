/*
 * Creates and drops the sessions table, which records connect and disconnect times and an update
 * flag for each session id.
 */
package com.lantavio.webcardio.db.tables;

import android.database.sqlite.SQLiteDatabase;

import com.lantavio.webcardio.db.provider.SQLConstants;

public class TableSessions implements SQLConstants {

    public static void createTable(SQLiteDatabase database) {
        StringBuilder table01Builder = new StringBuilder();

        // session_id is unique with REPLACE, so writing a session again replaces its row instead
        // of adding one, and the new row gets a fresh _id.
        table01Builder.append("CREATE TABLE IF NOT EXISTS ")
                .append("table_sessions")
                .append("(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("session_id INTEGER UNIQUE ON CONFLICT REPLACE, ")
                .append("connect_time INTEGER, ")
                .append("is_updated INTEGER, ")
                .append("disconnected_time INTEGER ); ");

        database.execSQL(table01Builder.toString());
    }

    public static void dropTable(SQLiteDatabase database) {
        database.execSQL(" DROP TABLE IF EXISTS table_sessions");
    }
}
