/*
 * Opens one process-wide SQLite database through a lazily created singleton and builds its five
 * tables. onCreate creates every table on a fresh install, onUpgrade adds only the tables that
 * older schema versions lack, and dropAllTables removes all five from whatever database handle the
 * caller passes.
 */
package com.lantavio.webcardio.db.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lantavio.webcardio.db.tables.TableAggregation;
import com.lantavio.webcardio.db.tables.TablePatientDiary;
import com.lantavio.webcardio.db.tables.TableRaw;
import com.lantavio.webcardio.db.tables.TableRawCompressed;
import com.lantavio.webcardio.db.tables.TableSessions;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "gadgeontest.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so each new
     * table needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 3;
    private static DBHelper instance;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized stops two threads from each building a helper on the first call; later calls
     * return the first instance and ignore their context.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        TableRaw.createTable(database);
        TableRawCompressed.createTable(database);
        TableSessions.createTable(database);
        TableAggregation.createTable(database);
        TablePatientDiary.createTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 databases lack the compressed raw table; an upgrade from 1 to 3 runs this
        // branch and the next.
        if (oldVersion == 1 && newVersion > 1) {
            TableRawCompressed.createTable(db);
        }
        // The diary table arrived with version 3, so any older database needs it
        if (oldVersion <= 2 && newVersion > 2) {
            TablePatientDiary.createTable(db);
        }
    }

    public static void dropAllTables(SQLiteDatabase db) {
        TableRawCompressed.dropTable(db);
        TableAggregation.dropTable(db);
        TableSessions.dropTable(db);
        TableRaw.dropTable(db);
        TablePatientDiary.dropTable(db);
    }
}
