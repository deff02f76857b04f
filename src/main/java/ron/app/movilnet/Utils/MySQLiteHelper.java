package ron.app.movilnet.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ron.app.movilnet.model.SMSUser;
import ron.app.movilnet.model.User;

/** Holds the one stored user: the number and password of the last successful login. */
public class MySQLiteHelper extends SQLiteOpenHelper {
    private static final String TABLE = "user";

    public MySQLiteHelper(Context context) {
        super(context, "movilnet.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (number TEXT NOT NULL, password TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int countUsers() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    public User getUser() {
        String[] user = readUser();
        return user == null ? null : new User(user[0], user[1]);
    }

    public SMSUser getSMSUser() {
        String[] user = readUser();
        return user == null ? null : new SMSUser(user[0], user[1]);
    }

    private String[] readUser() {
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"number", "password"}, null, null, null, null, null);
        try {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        } finally {
            c.close();
        }
    }

    /** Stores the user in place of the one stored before. */
    public void saveUser(User user) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("number", user.getNumber());
        values.put("password", user.getPassword());
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            db.insert(TABLE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void Purge() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
