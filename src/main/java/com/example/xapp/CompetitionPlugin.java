package com.example.xapp;

import android.content.ContentValues;
import android.database.Cursor;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Competitions")
public class CompetitionPlugin extends Plugin {
    private UpdateDatabase database;

    @Override
    public void load() {
        database = new UpdateDatabase(getContext());
    }

    @PluginMethod
    public void listCompetitions(PluginCall call) {
        JSArray competitions = new JSArray();
        // The LEFT JOIN keeps competitions with no sheets, and COUNT(s.id) gives them 0. The
        // selected column order must match the indexes read in competitionFromCursor. The most
        // recently touched competition comes first, with ties going to the higher id.
        try (Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT c.id, c.short_name, c.full_name, c.event_date, c.venue, c.organizer, " +
                        "c.event_level, c.notes, c.created_at, c.updated_at, COUNT(s.id) " +
                        "FROM competitions c LEFT JOIN score_sheets s ON s.competition_id = c.id " +
                        "GROUP BY c.id ORDER BY c.updated_at DESC, c.id DESC",
                null
        )) {
            while (cursor.moveToNext()) {
                competitions.put(competitionFromCursor(cursor, true));
            }
        }
        JSObject result = new JSObject();
        result.put("competitions", competitions);
        call.resolve(result);
    }

    @PluginMethod
    public void getCompetition(PluginCall call) {
        // requiredId has already rejected the call when it returns null, so returning here is all
        // that is left to do.
        Long id = requiredId(call);
        if (id == null) {
            return;
        }

        try (Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT c.id, c.short_name, c.full_name, c.event_date, c.venue, c.organizer, " +
                        "c.event_level, c.notes, c.created_at, c.updated_at, COUNT(s.id) " +
                        "FROM competitions c LEFT JOIN score_sheets s ON s.competition_id = c.id " +
                        "WHERE c.id = ? GROUP BY c.id",
                new String[]{Long.toString(id)}
        )) {
            // With WHERE plus GROUP BY, an unknown id yields no row at all rather than a row with
            // count 0.
            if (!cursor.moveToFirst()) {
                call.reject("比赛不存在");
                return;
            }
            JSObject result = new JSObject();
            result.put("competition", competitionFromCursor(cursor, true));
            call.resolve(result);
        }
    }

    @PluginMethod
    public void createCompetition(PluginCall call) {
        // Only the short name is stored here; the other text columns take the table default of an
        // empty string.
        String shortName = clean(call.getString("shortName", ""), 40);
        if (shortName.isEmpty()) {
            call.reject("请输入比赛简称");
            return;
        }

        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("short_name", shortName);
        values.put("created_at", now);
        values.put("updated_at", now);

        // insertOrThrow throws on a failed insert instead of returning -1.
        long id = database.getWritableDatabase().insertOrThrow("competitions", null, values);
        JSObject result = new JSObject();
        result.put("id", id);
        call.resolve(result);
    }

    @PluginMethod
    public void updateCompetition(PluginCall call) {
        Long id = requiredId(call);
        if (id == null) {
            return;
        }

        String shortName = clean(call.getString("shortName", ""), 40);
        if (shortName.isEmpty()) {
            call.reject("请输入比赛简称");
            return;
        }

        // Every optional field is written on each update, so a key the caller omits is cleared to
        // an empty string rather than kept.
        ContentValues values = new ContentValues();
        values.put("short_name", shortName);
        values.put("full_name", clean(call.getString("fullName", ""), 160));
        values.put("event_date", clean(call.getString("eventDate", ""), 20));
        values.put("venue", clean(call.getString("venue", ""), 120));
        values.put("organizer", clean(call.getString("organizer", ""), 120));
        values.put("event_level", clean(call.getString("eventLevel", ""), 60));
        values.put("notes", clean(call.getString("notes", ""), 2000));
        values.put("updated_at", System.currentTimeMillis());

        int updated = database.getWritableDatabase().update(
                "competitions",
                values,
                "id = ?",
                new String[]{Long.toString(id)}
        );
        // Zero affected rows means no competition has this id.
        if (updated == 0) {
            call.reject("比赛不存在");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void listSheets(PluginCall call) {
        // An unknown competition id resolves with an empty list rather than rejecting.
        Long competitionId = getLong(call, "competitionId");
        if (competitionId == null || competitionId < 1) {
            call.reject("无效的比赛编号");
            return;
        }

        JSArray sheets = new JSArray();
        try (Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT s.id, s.competition_id, s.name, s.created_at, COUNT(sc.id) " +
                        "FROM score_sheets s LEFT JOIN skating_scores sc ON sc.sheet_id = s.id " +
                        "WHERE s.competition_id = ? GROUP BY s.id ORDER BY s.id ASC",
                new String[]{Long.toString(competitionId)}
        )) {
            while (cursor.moveToNext()) {
                sheets.put(sheetFromCursor(cursor));
            }
        }
        JSObject result = new JSObject();
        result.put("sheets", sheets);
        call.resolve(result);
    }

    @PluginMethod
    public void createSheet(PluginCall call) {
        Long competitionId = getLong(call, "competitionId");
        String name = clean(call.getString("name", ""), 60);
        // One message covers both a bad competition id and a blank name. With foreign keys on, an
        // id with no competition makes insertOrThrow throw.
        if (competitionId == null || competitionId < 1 || name.isEmpty()) {
            call.reject("请输入成绩单名称");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("competition_id", competitionId);
        values.put("name", name);
        values.put("created_at", System.currentTimeMillis());
        long id = database.getWritableDatabase().insertOrThrow("score_sheets", null, values);
        // Bumps the parent's updated_at so the competition moves to the top of listCompetitions.
        // This is not in the same transaction as the insert.
        touchCompetition(competitionId);
        JSObject result = new JSObject();
        result.put("id", id);
        call.resolve(result);
    }

    @PluginMethod
    public void getSheet(PluginCall call) {
        Long id = requiredId(call);
        if (id == null) {
            return;
        }

        // Column 5 (short_name) comes after the five columns sheetFromCursor reads. The inner JOIN
        // means a sheet is only found together with its competition.
        try (Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT s.id, s.competition_id, s.name, s.created_at, COUNT(sc.id), c.short_name " +
                        "FROM score_sheets s JOIN competitions c ON c.id = s.competition_id " +
                        "LEFT JOIN skating_scores sc ON sc.sheet_id = s.id WHERE s.id = ? GROUP BY s.id",
                new String[]{Long.toString(id)}
        )) {
            if (!cursor.moveToFirst()) {
                call.reject("成绩单不存在");
                return;
            }
            JSObject sheet = sheetFromCursor(cursor);
            sheet.put("competitionName", cursor.getString(5));
            JSObject result = new JSObject();
            result.put("sheet", sheet);
            call.resolve(result);
        }
    }

    @PluginMethod
    public void listScores(PluginCall call) {
        Long sheetId = getLong(call, "sheetId");
        if (sheetId == null || sheetId < 1) {
            call.reject("无效的成绩单编号");
            return;
        }

        JSArray scores = new JSArray();
        // Ranking order is fastest time first, then fewer penalties, then earlier insertion.
        // Penalties are never folded into the time.
        try (Cursor cursor = database.getReadableDatabase().query(
                "skating_scores",
                new String[]{"id", "name", "time_centiseconds", "penalties", "created_at", "sheet_id"},
                "sheet_id = ?",
                new String[]{Long.toString(sheetId)},
                null,
                null,
                "time_centiseconds ASC, penalties ASC, id ASC"
        )) {
            while (cursor.moveToNext()) {
                JSObject score = new JSObject();
                score.put("id", cursor.getLong(0));
                score.put("name", cursor.getString(1));
                // Time is stored in hundredths of a second, so 1234 means 12.34 s.
                score.put("timeCentiseconds", cursor.getInt(2));
                score.put("penalties", cursor.getInt(3));
                score.put("createdAt", cursor.getLong(4));
                score.put("sheetId", cursor.getLong(5));
                scores.put(score);
            }
        }
        JSObject result = new JSObject();
        result.put("scores", scores);
        call.resolve(result);
    }

    @PluginMethod
    public void addScore(PluginCall call) {
        Long sheetId = getLong(call, "sheetId");
        String name = clean(call.getString("name", ""), 40);
        Integer timeCentiseconds = call.getInt("timeCentiseconds");
        Integer penalties = call.getInt("penalties", 0);
        // Mirrors the table CHECKs (time > 0, penalties >= 0). The 999 penalty cap exists only
        // here. A missing penalties value counts as 0.
        if (
            sheetId == null ||
            sheetId < 1 ||
            name.isEmpty() ||
            timeCentiseconds == null ||
            timeCentiseconds < 1 ||
            penalties == null ||
            penalties < 0 ||
            penalties > 999
        ) {
            call.reject("成绩信息不完整");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("sheet_id", sheetId);
        values.put("name", name);
        values.put("time_centiseconds", timeCentiseconds);
        values.put("penalties", penalties);
        values.put("created_at", System.currentTimeMillis());

        // Unlike createSheet, adding a score does not change the competition's updated_at.
        long id = database.getWritableDatabase().insertOrThrow("skating_scores", null, values);
        JSObject result = new JSObject();
        result.put("id", id);
        call.resolve(result);
    }

    @PluginMethod
    public void deleteScore(PluginCall call) {
        Long id = requiredId(call);
        if (id == null) {
            return;
        }
        // The call resolves whether or not a row matched, so deleting an unknown id is not an
        // error.
        database.getWritableDatabase().delete(
                "skating_scores",
                "id = ?",
                new String[]{Long.toString(id)}
        );
        call.resolve();
    }

    /**
     * Rejects the call itself on a missing or non-positive "id", so callers must return as soon as
     * this gives null.
     */
    private Long requiredId(PluginCall call) {
        Long id = getLong(call, "id");
        if (id == null || id < 1) {
            call.reject("无效的记录编号");
            return null;
        }
        return id;
    }

    /**
     * The page's JSON numbers arrive as an Integer when they fit in one, and PluginCall.getLong
     * reads only a Long. Anything else gives null.
     */
    private Long getLong(PluginCall call, String name) {
        Integer small = call.getInt(name);
        return small != null ? Long.valueOf(small) : call.getLong(name);
    }

    /**
     * Indexes 0–10 follow the SELECT lists in listCompetitions and getCompetition. Pass false only
     * for a cursor without the count column at index 10.
     */
    private JSObject competitionFromCursor(Cursor cursor, boolean includesSheetCount) {
        JSObject competition = new JSObject();
        competition.put("id", cursor.getLong(0));
        competition.put("shortName", cursor.getString(1));
        competition.put("fullName", cursor.getString(2));
        competition.put("eventDate", cursor.getString(3));
        competition.put("venue", cursor.getString(4));
        competition.put("organizer", cursor.getString(5));
        competition.put("eventLevel", cursor.getString(6));
        competition.put("notes", cursor.getString(7));
        competition.put("createdAt", cursor.getLong(8));
        competition.put("updatedAt", cursor.getLong(9));
        if (includesSheetCount) {
            competition.put("sheetCount", cursor.getInt(10));
        }
        return competition;
    }

    /**
     * Expects columns id, competition_id, name, created_at and a count at indexes 0–4.
     */
    private JSObject sheetFromCursor(Cursor cursor) {
        JSObject sheet = new JSObject();
        sheet.put("id", cursor.getLong(0));
        sheet.put("competitionId", cursor.getLong(1));
        sheet.put("name", cursor.getString(2));
        sheet.put("createdAt", cursor.getLong(3));
        sheet.put("scoreCount", cursor.getInt(4));
        return sheet;
    }

    /**
     * Null becomes "", surrounding whitespace is trimmed, and the result is cut to limit UTF-16
     * chars. For example, "  abcd " with limit 2 gives "ab".
     */
    private String clean(String value, int limit) {
        String text = value == null ? "" : value.trim();
        return text.length() <= limit ? text : text.substring(0, limit);
    }

    /**
     * Nothing happens if no competition has this id.
     */
    private void touchCompetition(long id) {
        ContentValues values = new ContentValues();
        values.put("updated_at", System.currentTimeMillis());
        database.getWritableDatabase().update("competitions", values, "id = ?", new String[]{Long.toString(id)});
    }
}
