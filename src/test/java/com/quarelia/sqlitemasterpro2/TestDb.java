package com.quarelia.sqlitemasterpro2;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

/** Test helpers: a database file on external storage, and screens started as the app starts them. */
class TestDb {
    /** A new database file in external storage, holding what the statements make. */
    static String make(String name, String... sql) {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        for (String s : sql) db.execSQL(s);
        db.close();
        return f.getPath();
    }

    /** Two tables, a view and an index. */
    static String sample() {
        return make("sample.db", "create table people(id integer primary key, name text, age integer)",
                "insert into people(name, age) values ('Ann', 31), ('Bob', 45)",
                "create table pets(name text, owner integer)",
                "create view adults as select name from people where age >= 18",
                "create index people_name on people(name)");
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** The activity that from started last, started as it was asked. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = Shadows.shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(cls.getName(), i.getComponent().getClassName());
        return start(cls, i);
    }

    /** Taps a list row as a user does, with its row view. */
    static void clickRow(android.widget.ListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    static void idle() {
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Installs the pro edition's package, so the light-edition checks let the action run. */
    static void installPro(Activity a) {
        android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
        p.packageName = a.getString(com.dundastech.sqlitemasterlight.R.string.pro_pkg_name);
        Shadows.shadowOf(a.getPackageManager()).installPackage(p);
    }
}
