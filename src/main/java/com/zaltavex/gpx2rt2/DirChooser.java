/*
 * Shows a full-screen dialog in which the user walks the folder tree and picks one folder. The
 * constructor builds the dialog and list, then calls refresh on the start folder. refresh records
 * currentPath and lists that folder's readable subfolders in sorted order, with a ".." row when
 * there is a parent and a final "<Select this folder>" row. It also sets a shortened title. A
 * tapped row is resolved against currentPath by getChosenFile: a folder is opened with another
 * refresh, and any other row hands currentPath to the listener and closes the dialog.
 */
package com.zaltavex.gpx2rt2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class DirChooser {
    /**
     * Shared by refresh, which puts it in row 0, and getChosenFile, which maps it back to the
     * parent folder.
     */
    private static final String PARENT_DIR = "..";

    private final Activity activity;
    private ListView list;
    private Dialog dialog;
    /**
     * Folder being shown. Each refresh call sets it, even for a folder that does not exist, and it
     * is used to resolve tapped rows and as the value given to the listener.
     */
    private File currentPath;

    public interface DirSelectedListener {
        void dirSelected(File folder);
    }

    /**
     * May stay null; a selection then only closes the dialog.
     */
    private DirSelectedListener dirListener;

    /**
     * Returns this so the call can be chained on the constructor, as in new
     * DirChooser(...).setDirListener(...).
     */
    @SuppressWarnings("unused")
	public DirChooser setDirListener(DirSelectedListener listener)
    {
        this.dirListener = listener;
        
        return this;
    }
    
    /**
     * start_path must not be null because its length is read. An empty path, or one that is not an
     * existing folder, opens at the external storage root; for example, a path naming a file also
     * lands at that root.
     */
    public DirChooser(Activity activity, String start_path) {
        this.activity = activity;
        dialog = new Dialog(activity);
        list = new ListView(activity);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // Rows are the plain strings of the adapter set in refresh.
                String fileChosen = (String) list.getItemAtPosition(which);
                File chosenFile = getChosenFile(fileChosen);
                if (chosenFile.isDirectory()) {
                    refresh(chosenFile);
                } else {
                    // the "<Select this folder>" entry is not a directory: pick the current folder
                    if (dirListener != null) {
                        dirListener.dirSelected(currentPath);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(list);
        Window win = dialog.getWindow();
        win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        if (start_path.length() < 1) {
        	refresh(Environment.getExternalStorageDirectory());
        } else {
        	File spF = new File(start_path);
        	if (spF.isDirectory()) {
        		refresh(spF);
        	} else {
            	refresh(Environment.getExternalStorageDirectory());
        	}
        }
    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * Sort, filter and display the folders for the given path.
     */
    @SuppressWarnings("unchecked")
    private void refresh(File path) {
        this.currentPath = path;
        // For a missing folder nothing below runs, so the list and title keep what the previous
        // call set, while currentPath already names the missing folder.
        if (path.exists()) {
            File[] dirs = path.listFiles(new FileFilter() {
                @SuppressWarnings("rawtypes") 
                public boolean accept(File file) {
                    boolean return_value = false;
                    if (file.isDirectory()) {
                        // Check that the directory is readable
                        //noinspection SimplifiableIfStatement,ConstantConditions
                        if (file.canRead()) return_value = true;
                    }
                    return return_value;
                }
            });

            // listFiles gives null for a folder that cannot be listed; it is shown empty
            if (dirs == null) dirs = new File[0];

            // The size counts the final select row and, when a parent exists, the ".." row at
            // index 0; three subfolders under a parent give 5 slots: .., a, b, c, <Select this
            // folder>.
            String[] fileList;
            if (path.getParentFile() == null) {
                fileList = new String[dirs.length+1];
            } else {
                fileList = new String[dirs.length + 2];
                fileList[0] = PARENT_DIR;
            }

            int i = 0;
            if (path.getParentFile() != null) {
                i++;
            }
            // File.compareTo orders by path, and since all entries share this parent that is name
            // order.
            Arrays.sort(dirs);

            for (File dir : dirs) {
                fileList[i++] = dir.getName();
            }
            // After the loop i is the last index, so this entry always ends the list.
            fileList[i] = "<Select this folder>";
            
            // Paths under 10 characters are shown whole. Longer ones keep only the parent's name
            // and the folder's name: "/storage/emulated/0/Tracks" has the 19-character parent
            // "/storage/emulated/0", so the title is ".../0/Tracks". A parent under 5 characters
            // is kept whole, so "/mnt/external_sd" stays "/mnt/external_sd".
            String full_path = currentPath.getPath();
            if (full_path.length() < 10) {
            	dialog.setTitle(full_path);
            } else {
                String cname = currentPath.getName();
                String cn;
                if (cname == null) {
                	cn = "";
                } else {
                	cn = cname;
                }
                String pname = currentPath.getParent();
            	if (pname == null) {
            		pname = "";
            	}
            	if (pname.length() < 5) {
                    String title = pname + '/' + cn;
                    dialog.setTitle(title);
                } else {
                    File f2 = new File(pname);
                    String pn = f2.getName();
                    if (pn == null) {
                    	pn = "";
                    }
                    String title = ".../" + pn + "/" + cn;
                    dialog.setTitle(title);
                }
            }
            
            ArrayAdapter<String> plainTextArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, fileList) {
                @Override
                public View getView(int pos, View view, ViewGroup parent) {
                    view = super.getView(pos, view, parent);
                    ((TextView) view).setSingleLine(true);
                    return view;
                }
            };
            list.setAdapter(plainTextArrayAdapter);
        }
    }

    /**
     * ".." maps to the parent, which exists whenever that row is shown. Every other row, the
     * select row included, is resolved as a child of currentPath.
     */
    private File getChosenFile(String fileChosen) {
        if (fileChosen.equals(PARENT_DIR)) return currentPath.getParentFile();
        else return new File(currentPath, fileChosen);
    }
}
