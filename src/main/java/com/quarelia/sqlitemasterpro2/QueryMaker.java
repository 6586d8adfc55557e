package com.quarelia.sqlitemasterpro2;

public class QueryMaker extends androidx.appcompat.app.AppCompatActivity {
}
