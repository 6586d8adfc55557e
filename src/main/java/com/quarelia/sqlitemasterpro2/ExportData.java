/*
 * Lets the user export the rows of an SQL query, passed in the launching intent's extras, to a
 * delimited text file now, or save the same export as a scheduled job. onCreate fills the form
 * with defaults and wires its clicks. An immediate export passes the folder and existing-file
 * checks, an optional confirm dialog, then ExportDataF, which runs the query through
 * SQLiteMaster.gdba and writes rows in chunks, formatting each field with exportValue. A scheduled
 * export is built by scheduleExport from pickedDate, the frequency and the form options into
 * key=value lines, written to a .sch file and registered with Utils.SetAlarm. The activity
 * registers itself as listener of the date and time pickers, and SetCurrentDate and SetCurrentTime
 * update pickedDate, which scheduleExport reads.
 */
package com.quarelia.sqlitemasterpro2;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.quarelia.sqlitemasterpro2.util.DateTimeOps;
import com.quarelia.sqlitemasterpro2.util.UtilTheme;
import com.dundastech.sqlitemasterlight.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExportData extends AppCompatActivity implements DateTimeOps {
	/**
	 * Shows the table name, or the query text when no table name is given, followed by the row
	 * count suffix built in onCreate.
	 */
	TextView txtInfo1 = null;
	EditText edtNewFileExportPath = null;
	CardView cardSQLExport = null;
	/**
	 * SQL text taken from the intent's "query" extra; both the immediate export and the scheduled
	 * job use exactly this string.
	 */
	String sql_query = null;
	/**
	 * Re-read from configuration at the start of every ExportDataF call and passed to the query
	 * call, so a settings change applies to the next export.
	 */
	int cursorWindowSize = 0;

	DateTimeMy dt = new DateTimeMy();
	/**
	 * Date and time for a scheduled export; it starts as the moment onCreate ran and only the
	 * picker callbacks change it.
	 */
	java.util.Date pickedDate = new java.util.Date();
	/**
	 * Lines of the job file, cleared and rebuilt on each scheduleExport call so a cancelled
	 * attempt leaves nothing behind for the next one.
	 */
	ArrayList<String> mSchedulerRows = new ArrayList<String>();

	long mSchedulerInterval;
	SchedulerObject mSchedulerObj = new SchedulerObject();

	/**
	 * Request code that onActivityResult matches to recognise the folder picker's reply.
	 */
	static final int FOLDERPICKER_ACTIVITY = 2;

	/**
	 * Opens the file explorer in folder mode (empty file type list) rooted at the folder of the
	 * current export path; the picked folder comes back through onActivityResult.
	 */
	public void showFolderPicker() {

		Intent intent1 = new Intent(this,
				DisplayFileExplorer.class);
		ArrayList<String> categories = new ArrayList<String>();
		intent1.putStringArrayListExtra("filetypes", categories);
		intent1.putExtra("message", "[ Select Destination Folder ]");

		edtNewFileExportPath = (EditText) findViewById(R.id.edtNewFileExportPath);
		String filePath = edtNewFileExportPath.getText().toString();
		// Drops the last path part so the picker opens in the containing folder:
		// "/sdcard/exp-07.csv" gives "/sdcard", "/x.csv" (slash at index 0) gives "/", and a path
		// with no slash (index -1) also gives "/".
		if (!(filePath.equals("/"))) {
			int idx = filePath.lastIndexOf("/");
			if (idx > 0) {
				filePath = filePath.substring(0, idx);
			} else {
				filePath = "/";
			}
		}

		intent1.putExtra("rootpath", filePath);

		startActivityForResult(intent1, FOLDERPICKER_ACTIVITY);
        overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);
	}

	
	/**
	 * Returns the pickedDate object itself, so a caller changing it also changes what
	 * scheduleExport will read.
	 */
	public java.util.Date GetCurrentDate() {
		return pickedDate;
	}

	/**
	 * Stores the given Date as pickedDate, replacing any time set earlier with the time part of
	 * dt, and shows it as dd-MM-yyyy.
	 */
	public void SetCurrentDate(java.util.Date dt) {
		TextView tvd = (TextView) findViewById(R.id.textExpScheduleDate);
		pickedDate = dt;
		
		// The deprecated Date getters return the day of month, a 0-based month and years since
		// 1900; for the 5th day with month index 2 the text starts "05-03-", and the year gets
		// 1900 added back.
		int iDay = pickedDate.getDate();
		String sDay = "";
		if (iDay < 10) {
			sDay = "0" + iDay;
		} else {
			sDay = iDay + "";
		}
		int iMonth = pickedDate.getMonth() + 1;
		String sMonth = "";
		if (iMonth < 10) {
			sMonth = "0" + iMonth;
		} else {
			sMonth = iMonth + "";
		}
		int iYear = pickedDate.getYear() + 1900;
		String sD = iYear + "";
		tvd.setText(sDay + "-" + sMonth + "-" + sD);
	}

	/**
	 * Only hour and minute go into pickedDate; seconds are shown in the label but pickedDate keeps
	 * whatever seconds it already had.
	 */
	public void SetCurrentTime(int hour, int minute, int seconds) {
		TextView tvt = (TextView) findViewById(R.id.textExpScheduleTime);
		pickedDate.setHours(hour);
		pickedDate.setMinutes(minute);
		tvt.setText(Utils.getTimeString(hour, minute, seconds));
	}

	/**
	 * Builds the job from the form and pickedDate, rejects an empty export path or a time already
	 * past, then asks for confirmation; the job file and alarm are only created when YES is
	 * pressed.
	 */
	public void scheduleExport() {
		String transferfodlerpath = Utils.getAppDataFolder(this) + "/schedules";
		String exportfilepath = edtNewFileExportPath.getText().toString();
		if (exportfilepath.isEmpty()) {
			Utils.msgbox("Error during setting scheduler", "Empty export file name was given!", this, false);
			return;
		} 
				
		// Job id is the current epoch time in whole seconds, e.g. 1700000000 gives
		// "sid=1700000000" and a file "sid=1700000000.sch" in the schedules folder, so two jobs
		// made within one second share a name.
		String sid="sid=" + (int) ( System.currentTimeMillis()/1000 );
		final String schfilename = transferfodlerpath + "/" + sid + ".sch";

		TextView txtExportWriteOptions = (TextView) findViewById(R.id.txtExportWriteOptions);
		boolean appendtoexportfile_bool = false;
		String strWriteOption = txtExportWriteOptions.getText().toString();
		// Append only when the label exactly equals the append option text; any other text counts
		// as overwrite.
		if (strWriteOption.equals(Utils.export_write_opt_append))
			appendtoexportfile_bool = true;
		
		mSchedulerObj.name = sid;
		mSchedulerRows.clear();
		mSchedulerRows.add(sid);
		
		// Reads the "sid" entry back from the rows just added, with "0" as the default when none
		// is found.
		mSchedulerObj.sid = Utils.getItemValue(mSchedulerRows, "sid", "0");
		
		dt.iDay = pickedDate.getDate();
		dt.iMonth = pickedDate.getMonth(); //0 based
		dt.iYear = pickedDate.getYear() + 1900;
		dt.iHr = pickedDate.getHours();
		dt.iMin = pickedDate.getMinutes();
		dt.iSec = pickedDate.getSeconds();
				
		mSchedulerObj.time = Utils.getTimeString(dt.iHr, dt.iMin, dt.iSec);			
		mSchedulerRows.add("time=" + mSchedulerObj.time);
		
		// getDateString receives a 1-based month, while dt keeps the 0-based month that
		// Calendar.set below expects.
		mSchedulerObj.date = Utils.getDateString(dt.iDay, dt.iMonth + 1, dt.iYear);
		mSchedulerRows.add("date=" + mSchedulerObj.date);
				
		Calendar serviceCalendar = Calendar.getInstance();
		// Seconds and milliseconds are not set here, so they keep the current clock values; a job
		// picked for the current minute is therefore usually judged to be in the past and
		// rejected.
		serviceCalendar.set(dt.iYear, dt.iMonth, dt.iDay, dt.iHr, dt.iMin);
		Date serviceDate = serviceCalendar.getTime();
		Date sysDate = new Date();		
		if ( sysDate.after(serviceDate) )
		{
			Toast.makeText(getApplicationContext(), "Error: Please choose a date later than current time.",
					Toast.LENGTH_SHORT).show();
			return;
		}
				
		// Path of the database currently open in the shared adapter, so the job runs against the
		// database open at scheduling time.
		mSchedulerObj.database = SQLiteMaster.gdba.dbpath;	
		mSchedulerRows.add( "database=" + mSchedulerObj.database ); 
		
		mSchedulerObj.type = "export";		
		mSchedulerRows.add( "type=" + mSchedulerObj.type );
				
		mSchedulerObj.query = sql_query;		
		mSchedulerRows.add( "query=" + mSchedulerObj.query );
		
		mSchedulerObj.batchfile = ""; 				
		mSchedulerRows.add("batchfile=" + mSchedulerObj.batchfile );
		
		mSchedulerObj.exportfile = exportfilepath;
		mSchedulerRows.add("exportfile=" + mSchedulerObj.exportfile);
						
		TextView schFreq = (TextView) findViewById(R.id.txtSchedulerExportFreq);
        String _schfreq = schFreq.getText().toString(); 
        // The frequency label is turned into a repeat interval in milliseconds for the alarm and a
        // text form stored in the job lines.
        mSchedulerInterval = SchedulerExplorerAdapter.getCurrentScheduleIntervalLong(_schfreq, getApplicationContext() );
        String interval = SchedulerExplorerAdapter.getCurrentScheduleIntervalText(_schfreq, getApplicationContext() );
        
        mSchedulerObj.interval = interval; 
        mSchedulerRows.add(interval);
               
        EditText edtExportFieldSeperator = (EditText) findViewById(R.id.edtExportFieldSeperator);
   		mSchedulerObj.sep = edtExportFieldSeperator.getText().toString();  		
   		mSchedulerRows.add("sep=" + mSchedulerObj.sep);
        		
		EditText edttextenclosedby = (EditText) findViewById(R.id.edtExportEnclosedby);
		mSchedulerObj.enclosedby = edttextenclosedby.getText().toString();
		mSchedulerRows.add("enclosedby=" + mSchedulerObj.enclosedby);
              
    	CheckBox chk_AddColumnHeaders = (CheckBox) findViewById(R.id.chk_AddColumnHeaders);
    	boolean addcolheader_bool = chk_AddColumnHeaders.isChecked();
    	// Flags are written as the strings "yes" or "no" in the job file rather than as booleans.
    	mSchedulerObj.addcolheader = "no";
		if (addcolheader_bool)
			mSchedulerObj.addcolheader = "yes";
				
		mSchedulerRows.add("addcolheader=" + mSchedulerObj.addcolheader);
		
		mSchedulerObj.appendtoexportfile = "no";
		if ( appendtoexportfile_bool )
			mSchedulerObj.appendtoexportfile = "yes";
		
		mSchedulerRows.add("appendtoexportfile=" + mSchedulerObj.appendtoexportfile);
						
		// Create the alert
		AlertDialog.Builder builder = new AlertDialog.Builder( this ); 
		builder.setTitle("Confirm scheduling job...");		
		builder.setMessage("Do you want to create this new scheduled job: name=" + mSchedulerObj.name+ ", job id=" + mSchedulerObj.sid +
				"? It will schedule export at the chosen time. " +
				"You will be able to cancel it at Scheduler tab anytime. Press yes to create");		
		// On YES the lines are written to the job file; only if that succeeds is the alarm set,
		// the boot receiver enabled and the activity closed.
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				
				// A return of 0 means the file was not written; no alarm is set and the activity
				// stays open so the user can retry.
				int ret=Utils.addLines(schfilename, mSchedulerRows);
				if ( ret == 0 )
				{
					Toast.makeText(getApplicationContext(),
							"Error: Could not add the scheduled job: name=" + mSchedulerObj.name + ", job id=" + mSchedulerObj.sid, 
							Toast.LENGTH_LONG).show();
					return;
				}				
			
				//- Start the scheduler
				Utils.SetAlarm(getApplicationContext(), mSchedulerInterval, dt, mSchedulerObj);
								        
				Toast.makeText(getApplicationContext(), 
						"New Scheduled job created: name=" + mSchedulerObj.name + ", job id=" + mSchedulerObj.sid,				 					
						Toast.LENGTH_LONG).show();
				
				// Enables the boot receiver component so the app is notified at device start, with
				// DONT_KILL_APP keeping the running process alive.
				ComponentName receiver = new ComponentName(getApplicationContext(), SqliteBootReceiver.class);
		        PackageManager pm = getApplicationContext().getPackageManager();
		        
		        pm.setComponentEnabledSetting(receiver,
		                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		                PackageManager.DONT_KILL_APP);

		        dialogInterface.dismiss();				
				finish();		
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Asks before touching an existing file; the button text is the action ("overwrite it" or
	 * "append data to it") and pressing it re-reads every option from the form before calling
	 * ExportDataF.
	 */
	void callExportWithAlertMsg(String fileName, String strWriteAction) {
		String strPositiveBtnMsg = "A file name " + fileName
				+ " already exist, do you want to " + strWriteAction + "?";
        AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);
        quitDialog.setTitle("Export file");
        quitDialog.setMessage(strPositiveBtnMsg);

        quitDialog.setPositiveButton(strWriteAction, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
            	EditText edtExportFieldSeperator = (EditText) findViewById(R.id.edtExportFieldSeperator);
        		EditText edttextenclosedby = (EditText) findViewById(R.id.edtExportEnclosedby);
                CheckBox chk_AddColumnHeaders = (CheckBox) findViewById(R.id.chk_AddColumnHeaders);
                String sep = edtExportFieldSeperator.getText().toString();
        		String enclosedby = edttextenclosedby.getText().toString();
        		boolean bincludecolheader = chk_AddColumnHeaders.isChecked();
                String fileName = edtNewFileExportPath.getText().toString();
                
        		// The light-version check sits inside the confirm handler, so a light user still
        		// sees the confirm dialog before being stopped.
        		if ( Utils.isLightVersion(getApplicationContext()) )
    	        {
    	        	Utils.showLightMessageBox(ExportData.this);
    	        	return;
    	        }
                
                TextView txtExportWriteOptions = (TextView) findViewById(R.id.txtExportWriteOptions);
        		String appendOrOverwriteOption = txtExportWriteOptions.getText().toString();
        		
                ExportDataF( sep, enclosedby, bincludecolheader, appendOrOverwriteOption, fileName);
            }
        });
        
        quitDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss(); 
            	return;
            	
            }
        });
        quitDialog.show();

	}
	
	/**
	 * Offers the append and overwrite options and writes the picked text into the write-option
	 * label, which later code compares by string.
	 */
	public void showAppedOverWritePopUpMenu(final View v) {

		PopupMenu popup = new PopupMenu(ExportData.this, v);
		final ArrayList<String> ExportFileWrtieOptions = new ArrayList<String>();
		ExportFileWrtieOptions.add(Utils.export_write_opt_append);
		ExportFileWrtieOptions.add(Utils.export_write_opt_overwrite);

		for (int i = 0; i < ExportFileWrtieOptions.size(); i++) {
			// Each item id equals its list index, which lets the click handler map the id straight
			// back to the option text.
			popup.getMenu().add(Menu.FIRST, i, i, ExportFileWrtieOptions.get(i));
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();

				TextView frep = (TextView) findViewById(R.id.txtExportWriteOptions);
				frep.setText(ExportFileWrtieOptions.get(itemId));
				return true;
			}
		});

		popup.show();
	}
	
	public void showFreqPopUpMenu(final View v){
		
		// Frequency labels come from the scheduler adapter; the same list is used in onCreate for
		// the default and here for the choices.
		final List<String> strFreqList = SchedulerExplorerAdapter.getScheduleFreq();
				
		PopupMenu popup = new PopupMenu(ExportData.this, v);

		for ( int i = 0; i < strFreqList.size(); i++)
		{
			popup.getMenu().add(Menu.FIRST, i, i , strFreqList.get(i) );
		}
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				
				TextView frep = (TextView) findViewById(R.id.txtSchedulerExportFreq);
				frep.setText(strFreqList.get(itemId));
				// The tag keeps the chosen index next to the text; scheduleExport itself only
				// reads the label text.
				frep.setTag(itemId);
				return true;
			}
		});

		popup.show();
	}
		
	/**
	 * Sets up the custom action bar, wires all click handlers, sets pickedDate to now, and builds
	 * a default export path from the external storage folder and the intent extras.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtilTheme.setCurrentTheme(this);
		
		setContentView(R.layout.activity_newfilexport);

		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		ab.setElevation(0);
	    
		ViewGroup v = (ViewGroup)getLayoutInflater().inflate(R.layout.actionbar_export, null);		
		
	    ab.setCustomView(v);
	    
	    // Keeps the soft keyboard hidden when the form first opens, even though it contains text
	    // fields.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		cardSQLExport = (CardView) findViewById(R.id.cardSQLExport );
		
		ImageView ivImport = (ImageView) findViewById(R.id.imgExportFolderPicker );
		ivImport.setOnClickListener( new  View.OnClickListener() {
			
		      public void onClick(View arg0)
		      {
		    	  showFolderPicker();
		      }
		    });

		
		TextView tvDate = (TextView) findViewById(R.id.textExpScheduleDate);
		tvDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				DatePickerFragment dFragment = new DatePickerFragment();
				dFragment.setListener(ExportData.this);
				dFragment.show(getFragmentManager(), "datePicker");
			}
		});
		
		
		TextView tvTime = (TextView) findViewById(R.id.textExpScheduleTime);
		tvTime.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				TimePickerFragment dFragment = new TimePickerFragment();
				dFragment.setListener(ExportData.this);
				dFragment.show( getFragmentManager() , "timePicker");
			}
			
		});
		
		// Date and time are both taken from the clock at start-up, so a scheduled job defaults to
		// the current moment until the user picks another one.
		Calendar calNow = Calendar.getInstance();
		java.util.Date cdt = new java.util.Date();
		SetCurrentDate(cdt);

		
		int seconds = calNow.get(Calendar.SECOND);
		int minute = calNow.get(Calendar.MINUTE);
		int hour = calNow.get(Calendar.HOUR_OF_DAY);
		
		SetCurrentTime(hour, minute, seconds);
		
		LinearLayout llScheduleAnExport = (LinearLayout) findViewById(R.id.llScheduleAnExport);
		llScheduleAnExport.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				if ( Utils.isLightVersion(getApplicationContext()) )
		        {
		        	Utils.showLightMessageBox(ExportData.this);
		        	return;
		        }
				
				scheduleExport();
			}
			
		});
		
		// The first frequency entry is the default, with tag 0 matching the index scheme used by
		// showFreqPopUpMenu.
		List<String> strFreq = SchedulerExplorerAdapter.getScheduleFreq(); 
    	TextView text = (TextView) findViewById(R.id.txtSchedulerExportFreq);
        String _schfreq = strFreq.get(0);
        text.setText(_schfreq);
        text.setTag(0);        
        
		LinearLayout llSchedulerExportFreq = (LinearLayout) findViewById(R.id.llSchedulerExportFreq);
		llSchedulerExportFreq.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showFreqPopUpMenu(v);
			}
		});
		
		
		File mPath = Environment.getExternalStorageDirectory();

		// Pattern "mm" formats the minute of the hour, so at 14:07 the stamp is "07" and the
		// default name is "exp-07.csv".
		SimpleDateFormat formatter = new SimpleDateFormat("mm");
		java.util.Date date = new java.util.Date();
		final String stimeStamp = formatter.format(date);

		String exportFileName = mPath + "/exp-" + stimeStamp + ".csv";

		txtInfo1 = (TextView) findViewById(R.id.textNewFileExportInfo1);

		// Expects extras on the intent; "TBLNAME" and "nrows" may be missing or empty, and "query"
		// may be null.
		Bundle extras = getIntent().getExtras();
		sql_query = extras.getString("query");
		String strTableName = extras.getString("TBLNAME");
		String nrows = extras.getString("nrows");
		txtInfo1.setText("");

		if (strTableName != null && !strTableName.isEmpty()) {
			txtInfo1.setText("Table " + strTableName);

			// Table names of three or more characters replace the "exp" prefix with their first
			// three characters, e.g. "orders" at minute 07 gives "ord-07.csv"; shorter names keep
			// the "exp" prefix.
			if (strTableName.length() >= 3)
				exportFileName = mPath + "/"
						+ strTableName.subSequence(0, 3) + "-" + stimeStamp
						+ ".csv";
		} else {
			if (sql_query != null) {
				txtInfo1.setText(sql_query);
			}
		}

		edtNewFileExportPath = (EditText) findViewById(R.id.edtNewFileExportPath);

		edtNewFileExportPath.setText("" + exportFileName);
		Editable etext = edtNewFileExportPath.getText();
		// Places the text cursor at the end of the path so the user can edit the file name
		// directly.
		edtNewFileExportPath.setSelection(etext.length());

		//Fill write options
		final ArrayList<String> ExportFileWrtieOptions = new ArrayList<String>();
		ExportFileWrtieOptions.add(Utils.export_write_opt_append);
		ExportFileWrtieOptions.add(Utils.export_write_opt_overwrite);
		
		TextView frep = (TextView) findViewById( R.id.txtExportWriteOptions );
		// Index 0 is the append option, so exports default to appending to an existing file.
		frep.setText( ExportFileWrtieOptions.get(0) );
		
		LinearLayout llFReplace = (LinearLayout) findViewById(R.id.llExportWriteOptions);
		llFReplace.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showAppedOverWritePopUpMenu(v);
			}
		});

		// The row count is shown as given in the "nrows" extra; no query is run here to count
		// rows.
		String srowsinfo = ", Rows Unknown"; 
		if ( nrows != null && ! nrows.isEmpty() )
			srowsinfo = ", Rows " + nrows; 
		
		txtInfo1.setText(txtInfo1.getText() + srowsinfo);

		
		CardView cardSQLExportProVersion = (CardView) findViewById(R.id.cardSQLExportBuyPro );
				
		// In the light version the upgrade card opens the store page of the package named in the
		// pro_pkg_name resource; otherwise the card is hidden.
		if ( Utils.isLightVersion(getApplicationContext()) )
		{
			cardSQLExportProVersion.setOnClickListener( new  View.OnClickListener() {
				
			      public void onClick(View arg0)
			      {
			    	  	Utils.openInPlayStore(getApplicationContext().getString(R.string.pro_pkg_name), getApplicationContext() );
			      }
			    });
		}else
		{
			cardSQLExportProVersion.setVisibility(View.GONE);
		}
		
		// Immediate export: light users are stopped, a folder path is rejected, an existing file
		// needs confirmation through callExportWithAlertMsg, and a new file goes straight to
		// ExportDataF.
		cardSQLExport.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				EditText edtExportFieldSeperator = (EditText) findViewById(R.id.edtExportFieldSeperator);
				EditText edttextenclosedby = (EditText) findViewById(R.id.edtExportEnclosedby);
				CheckBox chk_AddColumnHeaders = (CheckBox) findViewById(R.id.chk_AddColumnHeaders);
				
				String sep = edtExportFieldSeperator.getText().toString();				
				String enclosedby = edttextenclosedby.getText().toString();
				
				boolean bincludecolheader = chk_AddColumnHeaders.isChecked();

				String fileName = edtNewFileExportPath.getText().toString();
				
				if ( Utils.isLightVersion(getApplicationContext()) )
		        {
		        	Utils.showLightMessageBox(ExportData.this);
		        	return;
		        }


				TextView txtExportWriteOptions = (TextView) findViewById(R.id.txtExportWriteOptions);
        		String appendOrOverwriteOption = txtExportWriteOptions.getText().toString();

				File f = new File(fileName);
		    	
		    	// A folder path would make FileOutputStream fail, so it is caught early with a
		    	// message suggesting a file name to add.
		    	if (f.isDirectory()) {
		    		
		    		String strPositiveBtnMsg = fileName + " is a folder. Please append a filename (e.g. "+fileName+"export.csv) to the folder path to export!";
		    		Utils.msgbox("Error during export", strPositiveBtnMsg, ExportData.this, false);
		    		return;
		    	}
		    	
		    	Boolean bAppend = false;
		    	if ( appendOrOverwriteOption.equals(Utils.export_write_opt_append) ) {
		    		bAppend = true;
		    	}
		        
		        // The dialog wording follows the write option, so the user confirms the action
		        // that will actually happen to the existing file.
		        if ( f.exists() ) {		        
		        	
		        	String strAction = "overwrite it";
		        	
		        	if ( bAppend )
		        		strAction = "append data to it";
		        	
		            callExportWithAlertMsg(fileName, strAction );        	
		        }
		        else
		        {		        	
		        	ExportDataF( sep, enclosedby, bincludecolheader, appendOrOverwriteOption, fileName);
		        }	   	
			}
		});

	}

	/** One value as ExportDataF writes it; SqliteBootReceiver writes scheduled exports with it. */
	static String exportValue(SQLResults res, int r, int c, String sep, String strEnclosedBy) {
						String sData = "";
						SQLColumnValue ss = res.rowNew.get(r).get(c);		        		  									
																		
						// Only text values are escaped and enclosed. A blob becomes an empty field, and
						// every other type is written as stored.
						if ( res.rowtypes.get(r).get(c).intValue() == Cursor.FIELD_TYPE_STRING )
			        	{        			        	
							sData = ss.sData;
			        		// Only a single or double quote as enclosure is escaped with a
			        		// backslash, and a one-character separator is escaped too; with sep
			        		// "," and enclosure a double quote, the text a"b,c becomes "a\"b\,c".
			        		if (strEnclosedBy.equals("'") || strEnclosedBy.equals("\"") )
			        			sData = sData.replace(strEnclosedBy, "\\"+strEnclosedBy);
			        		
			        		if ( (!sep.isEmpty()) && sep.length() == 1 )
			        			sData = sData.replace(sep, "\\"+sep);
			        		
			        		sData = strEnclosedBy +sData + strEnclosedBy;
                        }else if ( res.rowtypes.get(r).get(c).intValue() == Cursor.FIELD_TYPE_BLOB )
						{
							sData = "";
						}else
						{
							sData = ss.sData;
			        	}
		return sData;
	}

	/**
	 * Runs sql_query, then writes every row to fileName using the separator and enclosure given;
	 * failures before the file is opened show a message box, later ones a toast, and only a full
	 * run shows the success box.
	 */
	public void ExportDataF(String separatorc, String strEnclosedBy, boolean bIncludeCols, String appendOrOverwriteOption, String fileName ) {
		String sep = separatorc;
		
		if ( fileName.isEmpty() )
		{
			Utils.msgbox("Error during export", "Empty file name was given!", this, false);
			return;
		}

		// A separator typed as the two characters backslash and t is turned into a real tab; any
		// other separator is used as typed.
		if (separatorc.equals("\\t")) {
			sep = '\t' + "";
		}

		File f = new File(fileName);
    	if (f.isDirectory()) {
    		String strPositiveBtnMsg = fileName + " is a folder. Please append a non-existent filename (e.g. "+fileName+"export.csv) to the folder path to export!";
    		Utils.msgbox("Error during export", strPositiveBtnMsg, ExportData.this, false);
    		return;
    	}
    	
        Cursor cursor = null;
        int nrows = -1;
        StringBuffer strErr = new StringBuffer("");
        FileOutputStream out = null;

    	boolean bAppend = false;
    	if ( appendOrOverwriteOption.equals(Utils.export_write_opt_append) ) {
    		bAppend = true;
    	}
        
        // Creates the shared adapter when none exists yet, so the query call below always has an
        // adapter to use.
        if (  SQLiteMaster.gdba == null )
        {
        	SQLiteMaster.gdba = new AnyDBAdapter(getApplicationContext());
        }
        
        try {
        	
        	// The configured cursor window size bounds how much data one query window can hold; a
        	// row too large for it raises SQLiteBlobTooBigException.
        	cursorWindowSize = Utils.conf_get_CursorWindowSizeInt(getApplicationContext());
        	cursor = SQLiteMaster.gdba.ExecuteSQLSelectReturnCursor(sql_query, cursorWindowSize);
            if ( cursor == null )
            {
            	
    			Utils.msgbox("Error during export", strErr.toString(), ExportData.this, false);
            	return;
    		}
            
            nrows = cursor.getCount();
            
            // With zero rows the export stops before the file is opened, so an existing file is
            // left untouched.
            if ( nrows == 0 )
    		{
    			cursor.close();
    			Utils.msgbox("Error during export", "0 rows, No rows to export while executing query: " + sql_query, ExportData.this, false);	
    			return;
    		}								
           
		}catch(SQLiteBlobTooBigException qex)
		{
			// The cursor is closed on every early return here, since the finally block further
			// down only covers the write phase.
			if ( cursor != null ) cursor.close();
			Utils.msgbox("Error during export", "Error encountered- " + qex.getLocalizedMessage() + ". Please go to settings and set appropriate cursor window size.", ExportData.this, false );
			return;
		}catch (Exception qex) {        	
			if ( cursor != null ) cursor.close();
        	Utils.msgbox("Error during export", "Error encountered- " + qex.getLocalizedMessage(), ExportData.this, false);
			return;
        }
        
        SQLResults res = null;
                
		try{
			
			// The second argument picks append or truncate, so overwrite empties the file before
			// the first row is written.
			out = new FileOutputStream(f, bAppend);
			
			OutputStreamWriter osw = new OutputStreamWriter(out);

			// Rows are read in windows of at most 5000; for 12000 rows the windows are 0-4999,
			// 5000-9999 and 10000-11999, and for 300 rows one window 0-299.
			int endIndex =5000;
			int startIndex = 0;
						
			if ( nrows < endIndex)
				endIndex = nrows;
			
			int rowstofetchcount = nrows;
			// rows are read in chunks of at most 5000
			while( startIndex !=endIndex )
			{
				try{
					
					// The end index passed is endIndex-1, the last row of the current window.
					res = SQLiteMaster.gdba.GetDataFromCursor(cursor, startIndex, endIndex-1); 					
											
				    if ( res == null || res.rowNew == null )
			        {
				    	
				    	Toast.makeText(getApplicationContext(), "Some error, sql result is empty for some reason while executing query: " 	+ sql_query, Toast.LENGTH_LONG).show();
						osw.close();
						out.close();
						return;
			        }
					
				}catch(SQLiteBlobTooBigException qex)
				{
					Toast.makeText(getApplicationContext(), "Error encountered- " + qex.getLocalizedMessage() + ". Please go to settings and set appropriate cursor window size." + sql_query, Toast.LENGTH_LONG).show();
					osw.close();
					out.close();
					return;
				}catch (Exception qex) {        	
		        	Toast.makeText(getApplicationContext(), "Some error - "+qex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					osw.close();
					out.close();
					return;
		        }
				
				int nr = res.rowNew.size();
				int nc = res.rowNew.get(0).size();
				
				if ( nc == 0 )
				{
					Toast.makeText(getApplicationContext(), "0 columns found in export, Error while executing query: " + sql_query, Toast.LENGTH_LONG).show();
					osw.close();
					out.close();
			        return;
				}
				
				String row ="";
				
				// The header line is written once, before the first window, with plain column
				// names that are never escaped or enclosed.
				if ( startIndex == 0 && bIncludeCols ) {
					
					for (int c = 0; c < nc; c++) {

						if (c != 0) {
							row = row + sep;
						}

						row = row + res.columns.get(c);
					}

					row = row + "\n";

					osw.append(row);
				}
								
				for (int r = 0; r < nr; r++) {
					row = "";

					for (int c = 0; c < nc; c++) {
						
						String sData = exportValue(res, r, c, sep, strEnclosedBy);
										
						if (c != 0) {
							row = row + sep;
						}

						row = row + sData;
					}

					row = row + "\n";
					osw.append(row);
				}
				
				// Advances the window: after 0-4999 of 12000 rows, 7000 remain so endIndex becomes
				// 10000; after 10000-11999 none remain, endIndex stays equal to startIndex and the
				// loop ends.
				rowstofetchcount = nrows - endIndex;
				startIndex = endIndex;
				if ( rowstofetchcount > 5000 )
					endIndex = endIndex + 5000;
				else
					endIndex = endIndex + rowstofetchcount;
			}//while			
			
			osw.close();
			out.close();
			
		}catch(Exception e)
		{
			// Closes the underlying stream on a write failure; rows already written stay in the
			// file.
			try { if ( out != null ) out.close(); } catch (IOException ignored) { }
			Toast.makeText(getApplicationContext(), "Error writing to file " + fileName + ", Error=" + e.getLocalizedMessage(), Toast.LENGTH_LONG ).show();
			return;
		}finally
		{
			// Reaching this block means the query returned a non-null cursor with rows, so closing
			// it here cannot hit a null cursor.
			cursor.close();
		}
    	        
        // nrows is the cursor's full row count taken before writing, so the message reports that
        // count.
        Utils.msgbox( "export data to csv", "Successfully exported " + nrows + " rows into " + fileName +". Please use a File explorer/Text Editor to view the exported rows.", ExportData.this, true );
	}

	
    /**
     * Handles the folder picker's reply by putting the chosen folder path into the export path
     * field.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (requestCode == FOLDERPICKER_ACTIVITY) {
	        if (resultCode == RESULT_OK) {
	                        
	            String path = data.getStringExtra("path");
	            edtNewFileExportPath = (EditText) findViewById(R.id.edtNewFileExportPath);
	            edtNewFileExportPath.setText(path);
	            // Selects the whole path so the user sees that it is only a folder and can extend
	            // it with a file name.
	            edtNewFileExportPath.setSelection(0, edtNewFileExportPath.getText().toString().length());
	            Toast.makeText(getApplicationContext(), " You hav selected a folder. Please also type a file name(e.g. export.csv) to the file to export to!", Toast.LENGTH_LONG).show();
	        }
	    }
	}//onActivityResult

	/**
	 * Returns true without adding items, so only the custom action bar view is shown.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		return true;
    }
	
    /**
     * The home button closes the activity through onBackPressed, and the item is then still passed
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();

        //WHEN USER CLICK BACK NAV BUTTON INSIDE ACTION BAR
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the activity itself and plays a slide animation in place of the default back
     * handling.
     */
    @Override
    public void onBackPressed()
    {
        this.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.alpha_1_0);
    }
}
