/*
 * Imports rows from a delimited text file into the table named by the "TBLNAME" intent extra. On
 * start it loads the saved import settings into the form and previews the first two lines of the
 * last file used. A file-explorer activity can pick a new file, and its path comes back through
 * onActivityResult. On OK it checks and saves the settings, parses the file with Commons CSV and
 * inserts each record inside a transaction on the shared SQLiteMaster.gdba connection. That
 * transaction stays open until a button in the status dialog commits or rolls it back, and
 * trx_started records whether one is still pending.
 */
package com.quarelia.sqlitemasterpro2;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import com.quarelia.sqlitemasterpro2.util.UtilTheme;
import com.dundastech.sqlitemasterlight.R;
import com.zach.salman.springylib.SpringAnimationType;
import com.zach.salman.springylib.SpringyAnimator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class DisplayImportFile extends AppCompatActivity {
    /**
     * Request code given to startActivityForResult; onActivityResult acts only on results that
     * carry it.
     */
    final static int FILEPICKER_ACTIVITY=2;

	TextView gcurDBPath=null;
	TextView txtFileImportPath=null;
    TextView txtErrorMsg=null;
	TextView textNewFileImportPath=null;
	CheckBox chk_IgnoreColumnHeaders=null;
	EditText edtImportFieldSeperator=null;
	EditText edtQuoteChar=null;
	CardView cardImportOK=null;
	ImageView imgImportFolderPicker=null;

	String err=null;
	String tblname=null;
	
	/**
	 * Replaced by the values read in applyConf and copied back from the form in saveConf.
	 */
	settingconfImp1 impconf=new settingconfImp1();
	/**
	 * Set right after beginTransaction and cleared by whichever dialog button ends it, so
	 * endTransaction is called only when a transaction is actually open.
	 */
	boolean trx_started=false;

    /**
     * Passes csv and txt as the file types and the external storage root as the start path; the
     * chosen path returns in onActivityResult under the "path" extra.
     */
    public void showFilePicker(){
        Intent intent = new Intent(this, DisplayFileExplorer.class);
        ArrayList<String> filetypes =new ArrayList<>();
        filetypes.add("csv");
        filetypes.add("txt");
        intent.putStringArrayListExtra("filetypes",filetypes);
        intent.putExtra("message","[ Select file type *.csv or *.txt ]");
        intent.putExtra("rootpath", Environment.getExternalStorageDirectory().getPath());
        startActivityForResult(intent,FILEPICKER_ACTIVITY);
        overridePendingTransition(R.anim.slide_in_right, R.anim.alpha_1_0);
    }

	/**
	 * Reads at most two lines into the two line views; LineNo counts the lines read, so the
	 * heading shows "First 0", "First 1" or "First 2 lines". A one-line file gives LineNo 1 and
	 * leaves the second view with whatever text it had before.
	 */
	public void ShowFileContents(String a_strFilePath)
	{	
		
		String line = null;

	    TextView lblContents = (TextView)findViewById(R.id.txt_importdatacontent);
	    TextView lblLine1 = (TextView)findViewById(R.id.txt_importdatacontent1);
	    TextView lblLine2 = (TextView)findViewById(R.id.txt_importdatacontent2);
	    String txtFileName=a_strFilePath.substring(a_strFilePath.lastIndexOf('/')+1);

	    BufferedReader BR = null;
	    int LineNo=0;
	            try {
	        BR = new BufferedReader(new FileReader(a_strFilePath));
	        while ((line = BR.readLine()) != null)
	        {
	            if (LineNo==0){ lblLine1.setText(line);}
	            if (LineNo==1){ lblLine2.setText(line);}
	            LineNo++;
	            // LineNo reaches 2 after the second line, so a large file is never read past its
	            // first two lines.
	            if (LineNo>1){break;}
	        }
	    }
	    catch (IOException e)
	    {

	    }
	            finally {
	        try
	        {
	            if (BR != null)
	                BR.close();
	        }
	        catch (IOException ex)
	        {

	        }

	    }

	    lblContents.setVisibility(View.VISIBLE);
	    lblLine1.setVisibility(View.VISIBLE);
	    // Checked after the read attempt: for a missing file the FileReader failure is caught
	    // silently, and this branch then overwrites the first line with a notice and hides the
	    // second.
	    if (new File(a_strFilePath).exists() == false) {
	    	lblContents.setText("Contents of " + txtFileName) ;
	    	lblLine1.setText(txtFileName + " does not exist. Choose a different file.");
	    	lblLine2.setVisibility(View.GONE);
	    } else {
		    lblContents.setText("Contents of " + txtFileName + " First " + LineNo + " lines") ;
	    	lblLine2.setVisibility(View.VISIBLE);
	    }
	    
	}
	
	/**
	 * Returns early when the app data folder path is empty, leaving impconf at its defaults and
	 * the form untouched.
	 */
	public void applyConf()
	{
		String AppDataFolder=Utils.getAppDataFolder(this);
		if (AppDataFolder.equals("")) return; //Error
		
		impconf=Utils.getGenConfImport(AppDataFolder + "/conf_imp");
		
		txtFileImportPath.setText(impconf.lastfilepath);
		
		// Only the value "1" checks the box; any other stored value unchecks it.
		if (impconf.headers.equals("1")) {
			chk_IgnoreColumnHeaders.setChecked(true);
		}
		else {
			chk_IgnoreColumnHeaders.setChecked(false);
		}
		edtImportFieldSeperator.setText(impconf.fieldsep);
        // Places the cursor after the restored separator text.
        edtImportFieldSeperator.setSelection(edtImportFieldSeperator.getText().length());
		edtQuoteChar.setText(impconf.txtenclosedby);
	
	}
	
	/**
	 * Stops at the first failing rule and shows a toast. The quote field must equal the whole
	 * string ' or ", so input such as "''" (two characters) is rejected.
	 */
	public boolean checkconf()
	{
		if (edtImportFieldSeperator.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), "Field separator can not be empty!", Toast.LENGTH_SHORT).show();
			return false;
		}
		String a_txtEnclosedBy=edtQuoteChar.getText().toString();
		if (a_txtEnclosedBy.equals("")) {
			Toast.makeText(getApplicationContext(), "Quote char can not be empty!", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if (!a_txtEnclosedBy.equals("'")) {
			if (!a_txtEnclosedBy.equals("\"")) {
				Toast.makeText(getApplicationContext(), "Quote char can only be ' or \"!",Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * impconf is updated even when the folder lookup fails; only the write to conf_imp is skipped.
	 */
	public void saveConf() 
	{
		String fp="";
		
		impconf.lastfilepath=txtFileImportPath.getText().toString();
		impconf.headers="0";
		if (chk_IgnoreColumnHeaders.isChecked()) impconf.headers="1";
		impconf.fieldsep=edtImportFieldSeperator.getText().toString();
		impconf.txtenclosedby=edtQuoteChar.getText().toString();
		
		String AppDataFolder=Utils.getAppDataFolder(this);
		if (AppDataFolder.equals("")) return; //Error
		fp=AppDataFolder + "/conf_imp"; 
		Utils.addGenConfImp1(impconf, fp);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		    super.onCreate(savedInstanceState);
            UtilTheme.setCurrentTheme(this);
	        setContentView(R.layout.activity_importcsv);
	        ActionBar actionBar = getSupportActionBar();
	        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	        getSupportActionBar().setDisplayShowCustomEnabled(true);
            actionBar.setElevation(0);
	        actionBar.setCustomView(getLayoutInflater().inflate(R.layout.actionbar_import, null));

	        // Keeps the soft keyboard hidden when the screen opens, even though the form contains
	        // edit fields.
	        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	        Bundle extras = getIntent().getExtras();
	        // The launching intent must carry extras that include TBLNAME, because the table name
	        // is used in every later query.
	        tblname = extras.getString("TBLNAME");

	        textNewFileImportPath=(TextView)findViewById(R.id.textNewFileImportPath);
            txtFileImportPath = (TextView) findViewById(R.id.txtFileCSVImport);
            txtFileImportPath.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showFilePicker();
                }
            });
	        chk_IgnoreColumnHeaders=(CheckBox)findViewById(R.id.chk_ImportIgnoreColumnHeaders);
	        edtImportFieldSeperator=(EditText)findViewById(R.id.edtImportFieldSeperator);
	        edtQuoteChar=(EditText)findViewById(R.id.edtQuoteChar);
	        cardImportOK =(CardView)findViewById(R.id.cardImportOK);
	        textNewFileImportPath.setText("Locate the csv file to import into table '" + tblname + "'");

	        txtErrorMsg=(TextView)findViewById(R.id.txtErrorMsg);
	        txtErrorMsg.setText("");
	        
	        imgImportFolderPicker=(ImageView)findViewById(R.id.imgImportFolderPicker);
	        imgImportFolderPicker.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    showFilePicker();
				}
	        });
	        
			CardView cardImportBuyPro = (CardView) findViewById(R.id.cardImportBuyPro);
			// In the light version this card opens the listing for the package named by
			// pro_pkg_name; otherwise it is hidden.
			if (Utils.isLightVersion(this.getApplicationContext())) {
				cardImportBuyPro.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Utils.openInPlayStore(getApplicationContext().getString(R.string.pro_pkg_name),getApplicationContext());
					}
				});
			} else {
				cardImportBuyPro.setVisibility(View.GONE);
			}
			
	        // applyConf has to run first so that impconf.lastfilepath holds the saved path before
	        // the preview reads it.
	        applyConf();
	        ShowFileContents(impconf.lastfilepath);

			CardView cardImportHelp =(CardView)findViewById(R.id.cardImportHelp);
			cardImportHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final LinearLayout llImportHelp=(LinearLayout)findViewById(R.id.llImportHelp);
					// Makes the help panel visible and springs it along X. Posting with a zero
					// delay queues the work on the UI thread rather than running it inside the
					// click.
					final SpringyAnimator spA=new SpringyAnimator(SpringAnimationType.TRANSLATEX,10,12, getResources().getDisplayMetrics().heightPixels,0);
					llImportHelp.postDelayed(new Runnable() {
						@Override
						public void run() {
							llImportHelp.setVisibility(View.VISIBLE);
							spA.startSpring(llImportHelp);
						}
					}, 0);
				}
			});

			cardImportOK.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	if (Utils.isLightVersion(getApplicationContext())) {
	    				Utils.showLightMessageBox(DisplayImportFile.this);
	    				return;
	    			}
		        	
		        	// Validation runs before saveConf, so settings that fail the checks are never
		        	// written to conf_imp.
		        	if (!checkconf()) return;
		        	saveConf();
		        	
		        	String fpath=txtFileImportPath.getText().toString();
		        	if (fpath.isEmpty()) {
		        		Toast.makeText(getApplicationContext(), "Empty file name was given!",Toast.LENGTH_LONG).show();
		        		return;
		        	}
		        	String sep=edtImportFieldSeperator.getText().toString();
		        	String sq=edtQuoteChar.getText().toString();
		        	// The two typed characters backslash and t become a real tab (char 9). Only
		        	// sep's first character is used as the delimiter, so "ab" splits on 'a'.
		        	if (sep.equals("\\t")) sep=""+(char)9; 
		        	
			        String err="";
			        int i=0,linenum=0;
			        String detail="";
    				ArrayList<String> tblColumns;
    				ArrayList<Integer> tblTypes;
			        int colmax;
			        ArrayList<HashMap<String, String>> in_tblColumns;
			        // The schema is read once per import. Both lists are indexed by position, so
			        // CSV field i goes to the table's i-th column.
			        in_tblColumns = SQLiteMaster.gdba.buildSchema(tblname);
			        tblColumns=SQLiteMaster.gdba.getTblColumns(in_tblColumns);
			        tblTypes=SQLiteMaster.gdba.getTblTypes(in_tblColumns);

			        // The apostrophe is only a fallback, because checkconf has already ensured the
			        // quote field is not empty.
			        char quotechar='\'';
			        if (!sq.isEmpty()) quotechar=sq.charAt(0);
			        trx_started=false;
			        CSVParser parser = null;
			        
					try {
						CSVFormat csvF=CSVFormat.newFormat(sep.charAt(0));
						csvF=csvF.withQuote(quotechar);
						csvF=csvF.withEscape('\\');
						// With the box checked, the parser takes the first record as the header
						// and skips it. linenum starts at 1 so that reported line numbers still
						// count that header line.
						if (chk_IgnoreColumnHeaders.isChecked()) {
							csvF=csvF.withHeader();
							csvF=csvF.withSkipHeaderRecord(true);
						}
						
						parser = CSVParser.parse(new File(fpath), Charset.defaultCharset(), csvF);	    	
						
                       // The transaction starts only after parsing begins successfully; if parse
                       // throws, trx_started stays false and the dialog buttons skip ending a
                       // transaction.
                       SQLiteMaster.gdba.beginTransaction();
                       trx_started=true;
                       
                       if (chk_IgnoreColumnHeaders.isChecked()==true) linenum++; //Header line

						CSVRecord record;

						Iterator<CSVRecord> iter = parser.iterator();
						while(true) {
							if (!iter.hasNext()) break;
							record = iter.next();
							colmax = record.size();
							ContentValues dbvals=new ContentValues();
							if (colmax>tblTypes.size()) { //insert cannot have a non existing column
								detail=Arrays.toString(record.values());
								// Trims the Arrays.toString form, such as "[a, b]", to at most 50
								// characters for the message.
								detail=detail.substring(0,detail.length()>50?50:detail.length());
								err="Error occured: Too many values("+ record.size() + "), more than total columns(" + tblTypes.size() + ") in the table.\nFix the error at line " + (linenum+1) + ":" + detail + " and retry import.";
								break;
							}
							// A record with fewer fields than columns is still inserted; the
							// columns it lacks are left out of the insert and take their defaults.
							for (i=0; i<record.size(); i++) {
								String rv=record.get(i);
								String colname=tblColumns.get(i);
								// Double quotes let column names that contain spaces or match SQL
								// keywords be used as identifiers.
								colname="\"" + colname + "\"";
								if (rv.isEmpty() == false) {
									dbvals.put(colname, rv);
								}
								else {
									// An empty field stores an empty string for text columns, and
									// NULL for all others.
									if (tblTypes.get(i)==Cursor.FIELD_TYPE_STRING) dbvals.put(colname, "");
									else dbvals.putNull(colname);
								}
							}
							// detail is filled before the insert so that a failure reports the
							// offending row; it is cleared once the row has gone in.
							detail=Arrays.toString(record.values());
							detail=detail.substring(0,detail.length()>50?50:detail.length());
							// insertOrThrow raises SQLException on a constraint failure. That ends
							// the loop and reaches the catch below with linenum still pointing at
							// the failing row.
							SQLiteMaster.gdba.insertOrThrow("'" + tblname + "'", null, dbvals);
							linenum++;
							detail="";
						}
						parser.close();
						
					} catch (IOException e) {
						// linenum+1 gives the 1-based line of the failing record, counting the
						// header. Inserted rows stay pending in the transaction for the dialog to
						// decide on.
						err+="Error occured - IOException \"" + e.getLocalizedMessage() + "\".\nFix error at line " + (linenum+1) + ":" + detail + " and retry.";
					} catch (SQLException e) {
						err+="Error occured - SQLException \"" + e.getLocalizedMessage() + "\".\nFix error at line " + (linenum+1) + ":" + detail + " and retry.";
					} catch (RuntimeException e) {
						err+="Error occured - RuntimeException \"" + e.getLocalizedMessage() + "\".\nFix error at line " + (linenum+1) + ":" + detail + " and retry.";
					} catch (Exception e) {
						err+="Error occured - Exception \"" + e.getLocalizedMessage() + "\".\nFix error at line " + (linenum+1) + ":" + detail + " and retry.";
					} finally {
						// Closes the parser on every exit path, including when an exception skips
						// the close above.
						if (parser != null) try { parser.close(); } catch (IOException e) { }
					}

					// Shows an empty text when the import succeeds.
					txtErrorMsg.setText(err);
					txtErrorMsg.setVisibility(View.VISIBLE);
			
		    		AlertDialog.Builder impMsgDialog=new AlertDialog.Builder(DisplayImportFile.this);
		    		impMsgDialog.setTitle("Import status");
		    		
		    		// Commit is offered even after an error, so a partial import up to the failing
		    		// line can be kept.
		    		if (err.equals("")) { //Success
		        		impMsgDialog.setMessage("Parsed file and processed " + linenum + " lines.\nDo you want to commit current transaction (all looks good) into table " + tblname + "?");
		    		} else {
		        		impMsgDialog.setTitle("Import error");
		        		impMsgDialog.setMessage("Parsed file and processed " + linenum + " lines.\n" + err + "\nDo you want to commit current transaction (incomplete import)" + tblname + "?");
		    		}
		    		
		    		impMsgDialog.setPositiveButton("Commit Transaction", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
			        		// Marks the transaction successful before ending it, which commits the
			        		// inserted rows. The activity then finishes with RESULT_OK.
			        		if (trx_started==true) {
			           			SQLiteMaster.gdba.setTransactionSuccessful();
			           			SQLiteMaster.gdba.endTransaction();
			           			trx_started=false;
			        		}
		                	dialog.dismiss();
		                	DisplayImportFile.this.setResult(RESULT_OK);
		        	        DisplayImportFile.this.finish();
		           			Toast.makeText(getApplicationContext(), "Import committed!",Toast.LENGTH_LONG).show();
		                	return;
		                }
		            });
		    		impMsgDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
			        		// Ends the transaction without marking it successful, so every row
			        		// from this attempt is rolled back. The activity stays open for
			        		// another try.
			        		if (trx_started==true) {
			           			SQLiteMaster.gdba.endTransaction();
			           			trx_started=false;
			        		}
		                	dialog.dismiss();
		           			Toast.makeText(getApplicationContext(), "Import canceled!",Toast.LENGTH_SHORT).show();
		                	return;
		                }
		            });

		    		// Back and touches outside do not dismiss it, so a button always ends the transaction.
		    		impMsgDialog.setCancelable(false);
		    		impMsgDialog.create().show();
		        	
					return;
		        }
			});

	}

	/**
	 * Stores and previews the picked path; a cancelled pick or any other request code changes
	 * nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FILEPICKER_ACTIVITY){
			if (resultCode == RESULT_OK){
                String filepath = data.getStringExtra("path");
                txtFileImportPath.setText(filepath);
                ShowFileContents(filepath);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow goes through onBackPressed so it uses the same closing animation. The
		// case has no break, and the method still returns the superclass result.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.alpha_1_0);
	}

}
