package com.quarelia.sqlitemasterpro2;

public class QueryRunBatch extends androidx.appcompat.app.AppCompatActivity {
}
