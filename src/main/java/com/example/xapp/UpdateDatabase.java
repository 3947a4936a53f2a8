package com.example.xapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This one file holds the update preferences and all competition, sheet and score data.
 */
final class UpdateDatabase extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "xapp_settings.db";

    UpdateDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CHECK (id = 1) limits the table to one row. That row is inserted right away, so the
        // updates in setSkippedVersionCode have a row to change.
        db.execSQL(
                "CREATE TABLE update_preferences (" +
                        "id INTEGER PRIMARY KEY CHECK (id = 1), " +
                        "skipped_version_code INTEGER" +
                        ")"
        );
        db.execSQL("INSERT INTO update_preferences (id, skipped_version_code) VALUES (1, NULL)");
        createCompetitionTables(db);
        createScoresTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 2 database already has skating_scores without sheet_id. Older databases have
        // no scores table, so it is created complete.
        if (oldVersion < 3) {
            createCompetitionTables(db);
            if (oldVersion >= 2) {
                db.execSQL(
                        "ALTER TABLE skating_scores ADD COLUMN sheet_id INTEGER " +
                                "REFERENCES score_sheets(id) ON DELETE CASCADE"
                );
            } else {
                createScoresTable(db);
            }
            // Runs only once sheet_id exists in both branches. Scores that had no sheet would
            // otherwise be hidden from every sheet.
            archiveLegacyScores(db);
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off unless enabled per connection. Without this, REFERENCES
        // checks and ON DELETE CASCADE would not apply.
        db.setForeignKeyConstraintsEnabled(true);
    }

    private void createCompetitionTables(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS competitions (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "short_name TEXT NOT NULL," +
                        "full_name TEXT NOT NULL DEFAULT ''," +
                        "event_date TEXT NOT NULL DEFAULT ''," +
                        "venue TEXT NOT NULL DEFAULT ''," +
                        "organizer TEXT NOT NULL DEFAULT ''," +
                        "event_level TEXT NOT NULL DEFAULT ''," +
                        "notes TEXT NOT NULL DEFAULT ''," +
                        "created_at INTEGER NOT NULL," +
                        "updated_at INTEGER NOT NULL" +
                        ")"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS score_sheets (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "competition_id INTEGER NOT NULL REFERENCES competitions(id) ON DELETE CASCADE," +
                        "name TEXT NOT NULL," +
                        "created_at INTEGER NOT NULL" +
                        ")"
        );
    }

    private void createScoresTable(SQLiteDatabase db) {
        // sheet_id is nullable so scores from before sheets existed can be kept until they are
        // archived.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS skating_scores (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "name TEXT NOT NULL," +
                        "time_centiseconds INTEGER NOT NULL CHECK (time_centiseconds > 0)," +
                        "penalties INTEGER NOT NULL DEFAULT 0 CHECK (penalties >= 0)," +
                        "created_at INTEGER NOT NULL," +
                        "sheet_id INTEGER REFERENCES score_sheets(id) ON DELETE CASCADE" +
                        ")"
        );
    }

    // Moves scores that belong to no sheet into a newly created archive competition and sheet.
    private void archiveLegacyScores(SQLiteDatabase db) {
        long orphanCount;
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM skating_scores WHERE sheet_id IS NULL", null)) {
            // COUNT(*) always returns exactly one row.
            cursor.moveToFirst();
            orphanCount = cursor.getLong(0);
        }
        // With no unassigned scores, no archive competition is created.
        if (orphanCount == 0) {
            return;
        }

        long now = System.currentTimeMillis();
        ContentValues competition = new ContentValues();
        competition.put("short_name", "历史成绩");
        competition.put("notes", "由旧版轮滑计分表自动归档");
        competition.put("created_at", now);
        competition.put("updated_at", now);
        long competitionId = db.insertOrThrow("competitions", null, competition);

        ContentValues sheet = new ContentValues();
        sheet.put("competition_id", competitionId);
        sheet.put("name", "成绩单");
        sheet.put("created_at", now);
        long sheetId = db.insertOrThrow("score_sheets", null, sheet);

        ContentValues score = new ContentValues();
        score.put("sheet_id", sheetId);
        // Moves every unassigned score into the single archive sheet.
        db.update("skating_scores", score, "sheet_id IS NULL", null);
    }

    Integer getSkippedVersionCode() {
        try (Cursor cursor = getReadableDatabase().query(
                "update_preferences",
                new String[]{"skipped_version_code"},
                "id = 1",
                null,
                null,
                null,
                null
        )) {
            // A missing row or a NULL value both mean no version is skipped.
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getInt(0);
        }
    }

    void setSkippedVersionCode(int versionCode) {
        ContentValues values = new ContentValues();
        values.put("skipped_version_code", versionCode);
        getWritableDatabase().update("update_preferences", values, "id = 1", null);
    }
}
