package com.quarelia.sqlitemasterpro2;

public class RowDisplayForInsert extends androidx.appcompat.app.AppCompatActivity {
}
