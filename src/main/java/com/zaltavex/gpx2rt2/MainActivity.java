/*
 * Main screen of the converter: the user picks an input type, an input file and an output folder,
 * then starts a conversion whose progress is written to a log view. Two preference stores are
 * used. A private one keeps the last file, folder and type index, written in onPause and read back
 * in onResume. The default one holds the settings screen's values, which onResume parses into the
 * numeric limits. The conversion runs on its own thread and reaches the log only through helpers
 * that post to the view. The options menu opens help, settings and about screens.
 */
package com.zaltavex.gpx2rt2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity {

    /**
     * Private preferences file holding the last input file, output folder and spinner index
     * between sessions; the settings screen's values live in the default preferences instead.
     */
    public static final String APP_PREFERENCES = "gpx2rt2_settings";
    public static final String APP_PREFERENCES_FILE = "filename";
    public static final String APP_PREFERENCES_DIR = "output_dir";
    public static final String APP_PREFERENCES_TYPE_NUM = "type_num";

    /**
     * Spinner choices. The selected index is what onPause saves, so reordering this array changes
     * which type a saved index restores; the chosen string also forms the extension filter and is
     * passed to the converter as the type.
     */
    private String[] ft_values = new String[]{"gpx", "mps", "plt", "nmea"};

    private TextView file_tv;
    private TextView dir_tv;
    private TextView tvLog;
    private String file_string = "";
    private String dir_string = "";
    private Spinner mSpinnerFileType;
    private String file_type = "gpx";

    private SharedPreferences spSettings;
    private SharedPreferences spMainSettings;

    /**
     * These are only starting values; onResume replaces them from the default preferences before
     * the user can press a button.
     */
    private boolean NmeaAnyExt = true;
    private int MinMeters = 5;
    private int MaxMeters = 1000;
    private int MaxOrtMeters = 50;
    private int MaxDegrees = 5;

    /**
     * Only views and click handlers are set up here; saved paths, type and limits are loaded in
     * onResume, which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvLog = findViewById(R.id.tvLog);
        spSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        spMainSettings = PreferenceManager.getDefaultSharedPreferences(this);

        mSpinnerFileType = findViewById(R.id.spinnerFileType);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, ft_values);
        mSpinnerFileType.setAdapter(spinnerAdapter);

        file_tv = findViewById(R.id.tvInputFileName);
        dir_tv = findViewById(R.id.tvOutputFolder);


        Button sfButton = findViewById(R.id.buttonSelectFile);
        sfButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // NmeaAnyExt is read again on each click. The numeric limits passed to the
                // converter are the ones loaded in onResume.
                NmeaAnyExt = spMainSettings.getBoolean("NmeaAnyExt", false);
                String ft_str = mSpinnerFileType.getSelectedItem().toString().trim();
                String ext;
                // With NmeaAnyExt on and "nmea" chosen, a null ending makes FileChooser list every
                // readable file; otherwise the type gets a leading dot, so "plt" becomes ".plt".
                if (NmeaAnyExt && ft_str.equals("nmea")) {
                    ext = null;
                } else {
                    ext = "." + ft_str;
                }

                // A new chooser is built for each click and starts at the last chosen file, so its
                // folder opens. The listener updates both the field and its label; onPause later
                // saves the field.
                FileChooser FiChooser = new FileChooser(MainActivity.this, file_string.trim(), ext).setFileListener(new FileChooser.FileSelectedListener() {
                    @Override
                    public void fileSelected(File file) {
                        file_string = file.getAbsolutePath();
                        file_tv.setText(file_string);
                    }
                });
                FiChooser.showDialog();
            }
        });

        Button sdirButton = findViewById(R.id.buttonSelectFolder);
        sdirButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Built anew for each click and starts at the last chosen folder; the result
                // updates the field that onPause saves and that the conversion uses as its output
                // folder.
                DirChooser DiChooser = new DirChooser(MainActivity.this, dir_string.trim()).setDirListener(new DirChooser.DirSelectedListener() {
                    @Override
                    public void dirSelected(File folder) {
                        dir_string = folder.getAbsolutePath();
                        dir_tv.setText(dir_string);
                    }
                });
                DiChooser.showDialog();
            }
        });

        Button startButton = findViewById(R.id.buttonStartConversion);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Read on the UI thread and kept in a final local so the worker thread can use it.
                final String ft_str = mSpinnerFileType.getSelectedItem().toString().trim();
                // The log is cleared first. A missing input file is reported before a missing
                // output folder, and the conversion starts only when both are set.
                SetTextView(tvLog, "\n");
                if (file_string==null || file_string.length()<1) {
                    String msg = getString(R.string.select_file1);
                    AppendStringToTextView(tvLog, msg + "\n");
                } else if (dir_string==null || dir_string.length()<1) {
                    String msg = getString(R.string.select_dir1);
                    AppendStringToTextView(tvLog, msg + "\n");
                } else {
                    String msg = getString(R.string.file_type);
                    AppendStringToTextView(tvLog, msg + " " + ft_str + "\n");
                    msg = getString(R.string.file_name);
                    AppendStringToTextView(tvLog, msg + " " + file_string + "\n");
                    msg = getString(R.string.conv_start);
                    AppendStringToTextView(tvLog, msg + "\n");

                    final ToRt2Converter conv = new ToRt2Converter(MainActivity.this, tvLog, false);
                    Sleep(100);
                    // The conversion runs off the UI thread; all its log output goes through the
                    // posting helpers, since the view may only be touched on the UI thread.
                    Thread t = new Thread() {

                        public void run() {
                            try {
                                // file_string, dir_string and the limits are fields read when this
                                // line runs. A result of 0 is logged as success and any other
                                // value as an error; an exception gets its own line instead.
                                int retval = conv.Exec(file_string, dir_string, ft_str, MinMeters, MaxMeters, MaxOrtMeters, MaxDegrees);
                                Sleep(100);
                                if (retval == 0) {
                                    AppendStringToTextView(tvLog, "\n" + getString(R.string.done_ok) + " \n");
                                } else {
                                    AppendStringToTextView(tvLog, "\n" + getString(R.string.done_error) + " \n");
                                }

                            } catch (Exception e) {
                                AppendStringToTextView(tvLog, "\n *** Got exception! \n");
                            }
                        }
                    };
                    t.start();


                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the type as a spinner index, together with the current paths, so onResume can
        // restore the same state.
        int ft_num = mSpinnerFileType.getSelectedItemPosition();

        SharedPreferences.Editor editor = spSettings.edit();
        editor.putInt(APP_PREFERENCES_TYPE_NUM, ft_num);
        editor.putString(APP_PREFERENCES_DIR, dir_string);
        editor.putString(APP_PREFERENCES_FILE, file_string);
        // apply updates the stored values in memory at once and writes them to disk in the
        // background.
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The settings are read on every resume, so limits changed in the settings screen are used
        // by the next conversion.
        NmeaAnyExt = spMainSettings.getBoolean("NmeaAnyExt", false);
        try {
            // Integer.decode also accepts hex and octal forms: "0x10" gives 16 and "010" gives 8.
            // Any failure, including a null or non-numeric string, falls back to the default
            // shown.
            MinMeters = Integer.decode(spMainSettings.getString("MinMeters", "5"));
        } catch (Exception e) {
            MinMeters = 5;
        }
        try {
            MaxMeters = Integer.decode(spMainSettings.getString("MaxMeters", "1000"));
        } catch (Exception e) {
            MaxMeters = 1000;
        }
        try {
            MaxOrtMeters = Integer.decode(spMainSettings.getString("MaxOrtMeters", "50"));
        } catch (Exception e) {
            MaxOrtMeters = 50;
        }
        try {
            MaxDegrees = Integer.decode(spMainSettings.getString("MaxDegrees", "5"));
        } catch (Exception e) {
            MaxDegrees = 5;
        }

        // Writes the parsed values back, so a bad entry such as "abc" for MinMeters is replaced by
        // "5", and "0x10" is stored as "16".
        SharedPreferences.Editor editor = spMainSettings.edit();
        editor.putBoolean("NmeaAnyExt", NmeaAnyExt);
        editor.putString("MinMeters", "" + MinMeters);
        editor.putString("MaxMeters", "" + MaxMeters);
        editor.putString("MaxOrtMeters", "" + MaxOrtMeters);
        editor.putString("MaxDegrees", "" + MaxDegrees);
        editor.apply();

        // Keys are only read when present, so on a first run the fields stay empty and the labels
        // keep their layout text.
        if(spSettings.contains(APP_PREFERENCES_DIR)) {
            dir_string = spSettings.getString(APP_PREFERENCES_DIR, "");
            dir_tv.setText(dir_string);
        }
        if(spSettings.contains(APP_PREFERENCES_FILE)) {
            file_string = spSettings.getString(APP_PREFERENCES_FILE, "");
            file_tv.setText(file_string);
        }
        // With no saved index, 0 selects "gpx".
        int ft_num = spSettings.getInt(APP_PREFERENCES_TYPE_NUM, 0);
        mSpinnerFileType.setSelection(ft_num);

        // Each resume replaces the log with the program name line, clearing output from an earlier
        // conversion.
        String str = getString(R.string.program_name_ver);
        SetTextView(tvLog, str + " \n");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean rez = true;
        switch (item.getItemId()) {
            case R.id.action_help:
                // Serves as an output parameter that CopyFromAssetToLocal fills with the copied
                // file's path.
                StringBuffer full_out = new StringBuffer();
                int rez2 = CopyFromAssetToLocal(getString(R.string.help_file_name).trim(), "help.html", full_out);
                // The viewer is opened only on a 0 result. The copy goes to app storage under the
                // fixed name help.html and is rewritten on every request.
                if (rez2 == 0) {
                    try {
                        File hf = new File(full_out.toString());

                        // Any failure to start a viewer, such as no app handling text/html,
                        // replaces the log with an error line.
                        Intent helpbr = new Intent(Intent.ACTION_VIEW);
                        helpbr.setDataAndType(Uri.fromFile(hf), "text/html");
                        startActivity(helpbr);
                    } catch (Throwable e) {
                        SetTextView(tvLog, "\n URI open error! \n");
                    }
                } else {
                    SetTextView(tvLog, "\n URI open error! \n");
                }
                break;
            // New values from PrefActivity take effect when this activity resumes, because
            // onResume reads the settings again.
            case R.id.action_settings:
                Intent settingsActivity = new Intent(getBaseContext(), PrefActivity.class);
                startActivity(settingsActivity);
                break;
            case R.id.action_about:
                Intent aboutActivity = new Intent(getBaseContext(), AboutActivity.class);
                startActivity(aboutActivity);
                break;
            default:
                rez = super.onOptionsItemSelected(item);
                break;
        }
        return rez;
    }

    /**
     * Copies an asset byte by byte into app storage. It returns 0 on success, -100 if opening or
     * copying fails, and -200 if closing fails, which overrides -100. out_path is filled before
     * the output is opened, so it holds the target path even if the copy fails later; if the asset
     * cannot be opened it is left as given.
     */
    private int CopyFromAssetToLocal(String asset_name, String local_name, StringBuffer out_path) {
        int rezult = 0;
        BufferedInputStream inpStream = null;
        BufferedOutputStream outStream = null;
        try {
            InputStream assetStream = getAssets().open(asset_name);
            inpStream = new BufferedInputStream(assetStream);

            File filesDir = getFilesDir();
            String outPath = filesDir.getAbsolutePath() + "/" + local_name;
            out_path.setLength(0);
            out_path.append(outPath);

            // the copy is opened by an external viewer, so it must be readable by other apps
            FileOutputStream fileOut = openFileOutput(local_name, MODE_WORLD_READABLE);
            outStream = new BufferedOutputStream(fileOut);

            while (true) {
                int sym = inpStream.read();
                // read returns -1 at end of stream, which ends the copy.
                if (sym < 0) break;
                outStream.write(sym);
            }
            outStream.flush();

        } catch (Exception e) {
            rezult = -100;
        }
        // Closing runs after both success and failure; a stream still null was never opened and is
        // skipped.
        try {
            if (inpStream != null) inpStream.close();
            if (outStream != null) outStream.close();
        } catch (IOException e) {
            rezult = -200;
        }

        return rezult;
    }


    /**
     * Blocks the calling thread; an interrupt ends the wait early and only prints the stack trace.
     */
    private void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the change to the view's queue, so calls from the worker thread touch the view only on
     * the UI thread. Posted updates run in the order they were posted, which keeps the log lines
     * in sequence.
     */
    private void AppendStringToTextView(final TextView tv, final String str) {
        tv.post(new Runnable() {

            @Override

            public void run() {
                tv.append(str);
            }
        });
    }

    /**
     * Same posting as AppendStringToTextView but replaces the whole text; because it is queued
     * too, an append posted afterwards from the same thread lands after it.
     */
    private void SetTextView(final TextView tv, final String str) {
        tv.post(new Runnable() {

            @Override

            public void run() {
                tv.setText(str);
            }
        });
    }

}
