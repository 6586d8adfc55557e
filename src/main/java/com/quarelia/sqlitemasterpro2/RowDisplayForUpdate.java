package com.quarelia.sqlitemasterpro2;

public class RowDisplayForUpdate extends androidx.appcompat.app.AppCompatActivity {
}
