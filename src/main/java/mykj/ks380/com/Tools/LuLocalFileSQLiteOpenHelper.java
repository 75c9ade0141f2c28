/*
 * One shared SQLite helper that keeps a single table of saved local files, holding path, device
 * id, type and creation time. insertModel writes a row and copies the new row id into the model.
 * queryAllModels reads every row newest first, with each id filled in. deleteModel removes a row
 * by that id, so a model must come from an insert or a query before it can be deleted.
 */
package mykj.ks380.com.Tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mykj.ks380.com.DataCenter.LuLocalFileModel;

public class LuLocalFileSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "LuLocalFileSQLiteOpenHelper";
    private static final String DB_NAME = "lu_local_file.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "local_file";
    private static final String COL_ID = "id";
    private static final String COL_PATH = "path";
    private static final String COL_DEVID = "devid";
    private static final String COL_TYPE = "type";
    private static final String COL_CREATE_TIME = "create_time";
    private static LuLocalFileSQLiteOpenHelper g_instance = null;

    /**
     * Keeps only the application context, so the singleton never holds on to an activity.
     * Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized LuLocalFileSQLiteOpenHelper getInstance(Context context) {
        if (g_instance == null) {
            g_instance = new LuLocalFileSQLiteOpenHelper(context.getApplicationContext());
        }
        return g_instance;
    }

    private LuLocalFileSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first created. create_time is TEXT, so its sort
        // order is string order.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_PATH + " TEXT, "
                + COL_DEVID + " TEXT, "
                + COL_TYPE + " INTEGER, "
                + COL_CREATE_TIME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertModel(LuLocalFileModel model) {
        ContentValues values = new ContentValues();
        values.put(COL_PATH, model.filePath);
        values.put(COL_DEVID, model.devid);
        values.put(COL_TYPE, model.fileType);
        values.put(COL_CREATE_TIME, model.createTime);
        // insert returns -1 on failure, and that -1 is then stored in dbID as well.
        long rowId = getWritableDatabase().insert(TABLE_NAME, null, values);
        model.dbID = rowId;
        Log.d(TAG, "insert " + model.filePath + " return " + rowId);
        return rowId;
    }

    public List<LuLocalFileModel> queryAllModels() {
        List<LuLocalFileModel> list = new ArrayList<LuLocalFileModel>();
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, null, null, null, null, null,
                COL_CREATE_TIME + " DESC, " + COL_ID + " DESC");
        while (cursor.moveToNext()) {
            LuLocalFileModel model = new LuLocalFileModel(
                    cursor.getString(cursor.getColumnIndex(COL_PATH)),
                    cursor.getString(cursor.getColumnIndex(COL_DEVID)),
                    cursor.getInt(cursor.getColumnIndex(COL_TYPE)),
                    cursor.getString(cursor.getColumnIndex(COL_CREATE_TIME)));
            model.dbID = cursor.getLong(cursor.getColumnIndex(COL_ID));
            list.add(model);
        }
        // Closed only after the loop. An exception inside the loop would leave the cursor open.
        cursor.close();
        return list;
    }

    public void deleteModel(LuLocalFileModel model) {
        // Matches on the row id alone. A model whose dbID is -1 matches no row and nothing is
        // deleted.
        getWritableDatabase().delete(TABLE_NAME, COL_ID + " = ?", new String[]{String.valueOf(model.dbID)});
    }
}
