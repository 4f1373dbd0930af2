/*
 * Turns a Cursor into a Gson JsonArray holding one JsonObject per row, with properties named after
 * the cursor's columns. Each value's JSON type comes from DBHelper.getType, which reads the
 * feedback table's declared column types by name, not from the cell in the cursor. Integer, real
 * and text columns map to JSON numbers and strings, and blobs become Base64 strings; any column
 * getType cannot match is left out of the row's object.
 */
package com.garritro.feedback.db;

import android.database.Cursor;
import android.util.Base64;

import com.garritro.feedback.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;

public class CursorSerializer implements JsonSerializer<Cursor> {
    private DBHelper dbHelper;
    public CursorSerializer(DBHelper dbHelper){
        this.dbHelper = dbHelper;
    }
    @Override
    public JsonElement serialize(Cursor cursor, Type srcType,
                      JsonSerializationContext context) {
        JsonArray result = new JsonArray();
        cursor.moveToFirst();
        do{
            JsonObject object = new JsonObject();
            String[] columns = cursor.getColumnNames();
            Logger.LOGD("Serializer -> columns " + Arrays.asList(columns));
            for (int i = 0; i < columns.length; ++i) {
                int type = dbHelper.getType(columns[i]);
                switch (type) {
                    // 0 is what getType returns when no table column has this name or its declared
                    // type is not INTEGER, REAL, TEXT or BLOB; the column is skipped.
                    case 0:
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        object.addProperty(columns[i], cursor.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        object.addProperty(columns[i], cursor.getFloat(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        object.addProperty(columns[i], cursor.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        byte[] blobBytes = cursor.getBlob(i);
                        // URL_SAFE uses - and _ in place of + and /, and NO_WRAP keeps the encoded
                        // value on one line inside the JSON string.
                        String blobString = Base64.encodeToString(blobBytes,
                                Base64.URL_SAFE | Base64.NO_WRAP);
                        object.addProperty(columns[i], blobString);
                        break;
                    default:
                        break;
                }
            }
            result.add(object);
        }while(cursor.moveToNext());
        return result;
    }
}
