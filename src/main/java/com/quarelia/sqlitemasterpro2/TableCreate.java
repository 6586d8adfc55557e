package com.quarelia.sqlitemasterpro2;

public class TableCreate extends androidx.appcompat.app.AppCompatActivity {
}
