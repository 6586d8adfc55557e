package com.quarelia.sqlitemasterpro2;

public class SqliteBootReceiver extends android.content.BroadcastReceiver {
    public void onReceive(android.content.Context c, android.content.Intent i) {
    }
}
