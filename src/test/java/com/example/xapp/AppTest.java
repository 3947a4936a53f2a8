package com.example.xapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of the app as the page does it: MainActivity started, every call through Capacitor's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String LONG_NAME = "0123456789012345678901234567890123456789xyz";
    private MainActivity app;

    private JSONObject answer(String call, String options) throws Exception {
        if (app == null) {
            app = Page.start();
        }
        return Page.call(app, call, options);
    }

    private JSONObject ok(String call, String options) throws Exception {
        JSONObject answer = answer(call, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.has("data") ? answer.getJSONObject("data") : new JSONObject();
    }

    private String error(String call, String options) throws Exception {
        JSONObject answer = answer(call, options);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private long create(String call, String options) throws Exception {
        return ok(call, options).getLong("id");
    }

    /**
     * The rows' values, a key at a time: "1,2|A,B" for keys id and name.
     */
    private static String column(JSONArray rows, String... keys) throws Exception {
        StringBuilder values = new StringBuilder();
        for (String key : keys) {
            values.append(values.length() == 0 ? "" : "|");
            for (int i = 0; i < rows.length(); i++) {
                values.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).get(key));
            }
        }
        return values.toString();
    }

    private long competition(String shortName) throws Exception {
        return create("Competitions.createCompetition", "{'shortName':'" + shortName + "'}");
    }

    private long sheet(long competitionId, String name) throws Exception {
        return create("Competitions.createSheet", "{'competitionId':" + competitionId + ",'name':'" + name + "'}");
    }

    private long score(long sheetId, String fields) throws Exception {
        return create("Competitions.addScore", "{'sheetId':" + sheetId + "," + fields + "}");
    }

    /** The one record that a get call answers with, such as {competition: {...}}. */
    private JSONObject record(String call, long id) throws Exception {
        JSONObject data = ok(call, "{'id':" + id + "}");
        return data.getJSONObject(data.keys().next());
    }

    /** The one list that a list call answers with, such as {sheets: [...]}. */
    private JSONArray rows(String call, String options) throws Exception {
        JSONObject data = ok(call, options);
        return data.getJSONArray(data.keys().next());
    }

    @Test
    public void startRegistersThePluginsAndAnswersThroughTheBridge() throws Exception {
        assertEquals(0, rows("Competitions.listCompetitions", "{}").length());
        for (String plugin : new String[]{"UpdateManager", "Scoreboard", "Competitions"}) {
            assertNotNull(plugin, app.getBridge().getPlugin(plugin));
        }
    }

    @Test
    public void createCompetitionTrimsAndCutsTheNameAndRefusesABlankOne() throws Exception {
        long id = competition("  " + LONG_NAME + "  ");
        assertEquals(LONG_NAME.substring(0, 40), record("Competitions.getCompetition", id).getString("shortName"));
        assertEquals("请输入比赛简称", error("Competitions.createCompetition", "{'shortName':'   '}"));
    }

    @Test
    public void updateCompetitionWritesEveryFieldAndClearsOmittedOnes() throws Exception {
        long id = competition("A");
        JSONArray fields = new JSONArray("['shortName','fullName','eventDate','venue','organizer','eventLevel','notes']");
        ok("Competitions.updateCompetition", "{'id':" + id + ",'shortName':' B ','fullName':'全称',"
                + "'eventDate':'2026-12-01','venue':'场馆','organizer':'主办','eventLevel':'市级','notes':'备注'}");
        assertEquals(new JSONArray("['B','全称','2026-12-01','场馆','主办','市级','备注']").toString(),
                record("Competitions.getCompetition", id).toJSONArray(fields).toString());
        ok("Competitions.updateCompetition", "{'id':" + id + ",'shortName':'C','venue':'新场馆'}");
        assertEquals(new JSONArray("['C','','','新场馆','','','']").toString(),
                record("Competitions.getCompetition", id).toJSONArray(fields).toString());
    }

    @Test
    public void updateCompetitionRefusesABlankNameAnUnknownIdAndABadId() throws Exception {
        long id = competition("A");
        assertEquals("请输入比赛简称", error("Competitions.updateCompetition", "{'id':" + id + ",'shortName':' '}"));
        assertEquals("比赛不存在", error("Competitions.updateCompetition", "{'id':" + (id + 1) + ",'shortName':'B'}"));
        assertEquals("无效的记录编号", error("Competitions.updateCompetition", "{'shortName':'B'}"));
        assertEquals("无效的记录编号", error("Competitions.updateCompetition", "{'id':0,'shortName':'B'}"));
        assertEquals("A", record("Competitions.getCompetition", id).getString("shortName"));
    }

    @Test
    public void getCompetitionCountsItsSheetsAndRefusesAnUnknownId() throws Exception {
        long id = competition("A");
        sheet(id, "初赛");
        sheet(id, "决赛");
        JSONObject competition = record("Competitions.getCompetition", id);
        assertEquals(id + "|2", competition.getLong("id") + "|" + competition.getInt("sheetCount"));
        assertTrue(competition.getLong("updatedAt") >= competition.getLong("createdAt"));
        assertEquals("比赛不存在", error("Competitions.getCompetition", "{'id':" + (id + 1) + "}"));
    }

    @Test
    public void listCompetitionsPutsTheLastTouchedFirstAndCreateSheetTouchesIt() throws Exception {
        long first = competition("A");
        long second = competition("B");
        assertEquals(second + "," + first + "|0,0", column(rows("Competitions.listCompetitions", "{}"), "id", "sheetCount"));
        Thread.sleep(5);
        sheet(first, "初赛");
        assertEquals(first + "," + second + "|1,0", column(rows("Competitions.listCompetitions", "{}"), "id", "sheetCount"));
    }

    @Test
    public void createSheetRefusesABlankNameAndABadCompetitionId() throws Exception {
        long id = competition("A");
        assertEquals("请输入成绩单名称", error("Competitions.createSheet", "{'competitionId':" + id + ",'name':'  '}"));
        assertEquals("请输入成绩单名称", error("Competitions.createSheet", "{'name':'初赛'}"));
        assertEquals("请输入成绩单名称", error("Competitions.createSheet", "{'competitionId':0,'name':'初赛'}"));
    }

    @Test
    public void listSheetsGivesACompetitionsSheetsByIdWithTheirScoreCounts() throws Exception {
        long id = competition("A");
        long heats = sheet(id, "初赛");
        long finals = sheet(id, "决赛");
        score(finals, "'name':'甲','timeCentiseconds':1234");
        assertEquals(heats + "," + finals + "|初赛,决赛|0,1|" + id + "," + id, column(
                rows("Competitions.listSheets", "{'competitionId':" + id + "}"), "id", "name", "scoreCount", "competitionId"));
        assertEquals(0, rows("Competitions.listSheets", "{'competitionId':" + (id + 1) + "}").length());
        assertEquals("无效的比赛编号", error("Competitions.listSheets", "{'competitionId':0}"));
    }

    @Test
    public void getSheetNamesItsCompetitionAndRefusesAnUnknownId() throws Exception {
        long id = competition("春季联赛");
        long sheetId = sheet(id, " 初赛 ");
        JSONObject sheet = record("Competitions.getSheet", sheetId);
        assertEquals("初赛|春季联赛|" + id, sheet.getString("name") + "|" + sheet.getString("competitionName") + "|"
                + sheet.getLong("competitionId"));
        assertEquals("成绩单不存在", error("Competitions.getSheet", "{'id':" + (sheetId + 1) + "}"));
    }

    @Test
    public void addScoreTakesNoPenaltiesAsZeroAndRefusesIncompleteScores() throws Exception {
        long sheetId = sheet(competition("A"), "初赛");
        long first = score(sheetId, "'name':' 甲 ','timeCentiseconds':1");
        long second = score(sheetId, "'name':'乙','timeCentiseconds':100,'penalties':999");
        for (String bad : new String[]{"'name':' ','timeCentiseconds':100", "'name':'丙','timeCentiseconds':0",
                "'name':'丙','timeCentiseconds':100,'penalties':-1", "'name':'丙','timeCentiseconds':100,'penalties':1000"}) {
            assertEquals(bad, "成绩信息不完整", error("Competitions.addScore", "{'sheetId':" + sheetId + "," + bad + "}"));
        }
        assertEquals("成绩信息不完整", error("Competitions.addScore", "{'name':'丙','timeCentiseconds':100}"));
        assertEquals(first + "," + second + "|甲,乙|1,100|0,999|" + sheetId + "," + sheetId, column(
                rows("Competitions.listScores", "{'sheetId':" + sheetId + "}"), "id", "name", "timeCentiseconds", "penalties", "sheetId"));
    }

    @Test
    public void listScoresRanksByTimeThenPenaltiesThenEntry() throws Exception {
        long id = competition("A");
        long sheetId = sheet(id, "决赛");
        score(sheet(id, "初赛"), "'name':'戊','timeCentiseconds':100");
        for (String fields : new String[]{"'name':'甲','timeCentiseconds':1200,'penalties':1",
                "'name':'乙','timeCentiseconds':1500", "'name':'丙','timeCentiseconds':1200",
                "'name':'丁','timeCentiseconds':1200,'penalties':1"}) {
            score(sheetId, fields);
        }
        JSONArray scores = rows("Competitions.listScores", "{'sheetId':" + sheetId + "}");
        assertEquals("丙,甲,丁,乙", column(scores, "name"));
        assertTrue(scores.getJSONObject(0).getLong("createdAt") > 0);
        assertEquals("无效的成绩单编号", error("Competitions.listScores", "{'sheetId':-1}"));
    }

    @Test
    public void deleteScoreRemovesItAndResolvesForAnUnknownId() throws Exception {
        long sheetId = sheet(competition("A"), "初赛");
        long gone = score(sheetId, "'name':'甲','timeCentiseconds':1200");
        long kept = score(sheetId, "'name':'乙','timeCentiseconds':1300");
        ok("Competitions.deleteScore", "{'id':" + gone + "}");
        ok("Competitions.deleteScore", "{'id':" + (kept + 1) + "}");
        assertEquals(String.valueOf(kept), column(rows("Competitions.listScores", "{'sheetId':" + sheetId + "}"), "id"));
    }

    @Test
    public void skippedVersionCodeIsKeptAcrossAStart() throws Exception {
        assertFalse(ok("UpdateManager.getSkippedVersionCode", "{}").has("versionCode"));
        assertEquals("无效的版本号", error("UpdateManager.setSkippedVersionCode", "{}"));
        ok("UpdateManager.setSkippedVersionCode", "{'versionCode':42}");
        app = Page.start();
        assertEquals(42, ok("UpdateManager.getSkippedVersionCode", "{}").getInt("versionCode"));
    }

    /**
     * Leaves a database of an older version where the app keeps it, as onUpgrade describes them.
     */
    private void oldDatabase(int version) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("xapp_settings.db");
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE update_preferences (id INTEGER PRIMARY KEY CHECK (id = 1), skipped_version_code INTEGER)");
            db.execSQL("INSERT INTO update_preferences (id, skipped_version_code) VALUES (?, ?)", new Object[]{1, 7});
            if (version == 2) {
                db.execSQL("CREATE TABLE skating_scores (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                        + "time_centiseconds INTEGER NOT NULL CHECK (time_centiseconds > 0), "
                        + "penalties INTEGER NOT NULL DEFAULT 0 CHECK (penalties >= 0), created_at INTEGER NOT NULL)");
                String insert = "INSERT INTO skating_scores (name, time_centiseconds, penalties, created_at) VALUES (?, ?, ?, ?)";
                db.execSQL(insert, new Object[]{"甲", 1500, 0, 1L});
                db.execSQL(insert, new Object[]{"乙", 1200, 3, 2L});
            }
            db.setVersion(version);
        }
    }

    @Test
    public void upgradeFromVersion2ArchivesTheOldScores() throws Exception {
        oldDatabase(2);
        JSONArray competitions = rows("Competitions.listCompetitions", "{}");
        assertEquals("历史成绩", column(competitions, "shortName"));
        JSONArray sheets = rows("Competitions.listSheets", "{'competitionId':" + competitions.getJSONObject(0).get("id") + "}");
        assertEquals("成绩单|2", column(sheets, "name", "scoreCount"));
        assertEquals("乙,甲", column(rows("Competitions.listScores", "{'sheetId':" + sheets.getJSONObject(0).get("id") + "}"), "name"));
        assertEquals(7, ok("UpdateManager.getSkippedVersionCode", "{}").getInt("versionCode"));
    }

    @Test
    public void upgradeFromVersion1CreatesTheTablesAndNoArchive() throws Exception {
        oldDatabase(1);
        assertEquals(0, rows("Competitions.listCompetitions", "{}").length());
        assertEquals(7, ok("UpdateManager.getSkippedVersionCode", "{}").getInt("versionCode"));
        long sheetId = sheet(competition("A"), "初赛");
        score(sheetId, "'name':'甲','timeCentiseconds':1200");
        assertEquals(1, rows("Competitions.listScores", "{'sheetId':" + sheetId + "}").length());
    }
}
