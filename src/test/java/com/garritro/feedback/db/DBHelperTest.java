/*
 * Checks DBHelper, taken from getInstance, against the feedback table directly. It covers which
 * rows getUnuploadedFeedback returns, how the single-value lookups tell a stored null from an
 * absent row, what getType reports for declared column types, and how CursorSerializer turns a
 * cursor into a JSON array of typed objects.
 */
package com.garritro.feedback.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.garritro.feedback.FeedbackTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest extends FeedbackTestSupport {

    private DBHelper db() {
        return DBHelper.getInstance(activity);
    }

    /**
     * Finds the new row's _id by its path, so each call needs a distinct path unless the test
     * means to create a duplicate.
     */
    private int add(String serverId, String path) {
        db().createFeedbackEntry(serverId, "app", "ann@example.com", "en_US", "Acme X1", "Android",
                "15", 100, 104, "{}", path, false);
        return db().getIdByFilePath(path);
    }

    @Test
    public void unuploadedQueryLeavesOutMarkedAndDeletedRows() {
        int marked = add(null, "/a.m4a");
        int deleted = add(null, "/b.m4a");
        int kept = add(null, "/c.m4a");
        db().markUploadedById(marked);
        // Marking a row uploaded and deleting its metadata both keep that row out of the
        // unuploaded query.
        db().deleteMetadataById(deleted);

        Cursor cursor = db().getUnuploadedFeedback();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(kept, cursor.getInt(cursor.getColumnIndex("_id")));
        cursor.close();
        // The marked row still exists with its path; only the unuploaded query leaves it out.
        assertEquals("/a.m4a", db().getFilePathById(marked));
    }

    @Test
    public void lookupsTellStoredNullAndMissingRowsApart() {
        int id = add(null, "/a.m4a");
        assertNull(db().getServerId(id));
        db().setServerId(id, "s-1");
        assertEquals("s-1", db().getServerId(id));

        // An absent row gives the string "error" from both lookups. This is the same value
        // ClientTest stores as a server id to make the client upload the file again.
        assertEquals("error", db().getServerId(id + 1));
        assertEquals("error", db().getFilePathById(id + 1));
        assertEquals(-1, db().getIdByFilePath("/missing.m4a"));
        add(null, "/a.m4a");
        // Two rows with the same path also give -1, so a path lookup succeeds only on exactly one
        // match.
        assertEquals(-1, db().getIdByFilePath("/a.m4a"));
    }

    @Test
    public void getTypeReadsTheDeclaredColumnType() {
        // The values match Cursor.FIELD_TYPE_INTEGER (1), FIELD_TYPE_STRING (3) and
        // FIELD_TYPE_NULL (0).
        assertEquals(1, db().getType("_id"));
        assertEquals(1, db().getType("start_time"));
        assertEquals(3, db().getType("app"));
        assertEquals(0, db().getType("no_such_column"));
    }

    @Test
    public void cursorSerializerWritesTypedRowsFromTheFirst() {
        add("s-1", "/a.m4a");
        add(null, "/b.m4a");
        Cursor cursor = db().getWritableDatabase()
                .rawQuery("SELECT _id, id, start_time, filepath, 7 AS extra FROM feedback", null);
        // The cursor is left on the last row, yet the output below starts with the first row, so
        // the serializer starts over from the top itself.
        cursor.moveToLast();

        JsonArray rows = new CursorSerializer(db()).serialize(cursor, Cursor.class, null)
                .getAsJsonArray();
        cursor.close();
        assertEquals(2, rows.size());
        JsonObject first = rows.get(0).getAsJsonObject();
        assertEquals("s-1", first.get("id").getAsString());
        assertEquals(100, first.get("start_time").getAsJsonPrimitive().getAsNumber().intValue());
        // Each value follows its column's declared type: start_time is written as a JSON number
        // and filepath as a string.
        assertEquals(true, first.get("start_time").getAsJsonPrimitive().isNumber());
        assertEquals(true, first.get("filepath").getAsJsonPrimitive().isString());
        // The computed column extra has no declared type in the table and is left out of the
        // object entirely.
        assertEquals(null, first.get("extra"));
        // A stored null id is written as JSON null rather than being dropped.
        assertEquals(true, rows.get(1).getAsJsonObject().get("id").isJsonNull());
    }
}
