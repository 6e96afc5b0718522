/*
 * Shows a full-screen dialog in which the user browses folders and picks one file, optionally only
 * files with a given ending. The constructor picks a start folder and calls refresh. refresh sets
 * currentPath and lists readable subfolders, then readable matching files, each group sorted, with
 * a ".." row when a parent exists. It also sets a shortened title. Tapping a row resolves it
 * against currentPath through getChosenFile: folders are opened by another refresh, and a file is
 * passed to the listener before the dialog closes. The listener should be set before showDialog
 * for the choice to be reported.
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

public class FileChooser {
    /**
     * Shared by refresh, which puts it in row 0, and getChosenFile, which maps it back to the
     * parent folder.
     */
    private static final String PARENT_DIR = "..";

    private final Activity activity;
    private ListView list;
    private Dialog dialog;
    /**
     * Folder being listed. Each refresh call sets it, even for a missing folder, and getChosenFile
     * resolves every tapped row against it.
     */
    private File currentPath;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    /**
     * May stay null; picking a file then only closes the dialog.
     */
    private FileSelectedListener fileListener;

    /**
     * Lowercased ending that file names must have, compared without regard to case; null lists
     * every readable file. A caller passing ".gpx" keeps "Track.GPX", because the name is
     * lowercased before the test.
     */
    private String extension=null;

    /**
     * start_path must not be null. An empty path opens the external storage root and a folder
     * opens itself. A file path opens its containing folder, so passing a previously chosen file
     * reopens where it was; if that parent is not a folder either, the root is used.
     */
    public FileChooser(Activity activity, String start_path, String extens) {
    	extension = extens!=null ? extens.toLowerCase() : null;
        this.activity = activity;
        dialog = new Dialog(activity);
        list = new ListView(activity);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                String fileChosen = (String) list.getItemAtPosition(which);
                File chosenFile = getChosenFile(fileChosen);
                // Folders, the ".." row included, are entered. Anything else is a file, which is
                // reported to the listener before the dialog closes.
                if (chosenFile.isDirectory()) {
                    refresh(chosenFile);
                } else {
                    if (fileListener != null) {
                        fileListener.fileSelected(chosenFile);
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
        		// A bare file name has no parent, so null is replaced before the File is built,
        		// and this branch then ends at the storage root.
        		String pname = spF.getParent();
        		if (pname == null) {
        			pname = "";
        		}
        		File sfP = new File(pname);
        		if (sfP.isDirectory()) {
            		refresh(sfP);
        		} else {
                	refresh(Environment.getExternalStorageDirectory());
        		}
        	}
        }
    }

    /**
     * Returns this so it can be chained on the constructor, as the caller does.
     */
    public FileChooser setFileListener(FileSelectedListener listener)
    {
        this.fileListener = listener;
        
        return this;
    }
    
    public void showDialog() {
        dialog.show();
    }

    /**
     * Sort, filter and display the files for the given path.
     */
    @SuppressWarnings("unchecked")
    private void refresh(File path) {
        this.currentPath = path;
        // For a missing folder the list and title keep what the previous call set, while
        // currentPath already names the missing folder.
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
            // A second pass over the same folder collects entries that are not folders;
            // readability and the ending test decide which are shown.
            File[] files = path.listFiles(new FileFilter() {
                @SuppressWarnings("rawtypes") 
                public boolean accept(File file) {
                    boolean return_value = false;
                    if (!file.isDirectory()) {
                        // Check that the file is readable
                        if (file.canRead()) {
                            //file is not a directory
                            if (extension == null) {
                                //no extension desired
                                return_value = true;
                            } else {
                                //check extension
                                //noinspection SimplifiableIfStatement,ConstantConditions
                                return_value = file.getName().toLowerCase().endsWith(extension);
                            }
                        }
                    }
                    return return_value;
                }
            });

            // listFiles gives null for a folder that cannot be listed; it is shown empty
            if (dirs == null) dirs = new File[0];
            if (files == null) files = new File[0];

            // There is no select row here. The size is folders plus files, plus one for ".." when
            // a parent exists; 2 folders and 3 files under a parent give 6 slots, with the folders
            // at 1 and 2 and the files at 3 to 5.
            String[] fileList;
            if (path.getParentFile() == null) {
                fileList = new String[dirs.length + files.length];
            } else {
                fileList = new String[dirs.length + files.length + 1];
                fileList[0] = PARENT_DIR;
            }

            int i = 0;
            if (path.getParentFile() != null) {
                i++;
            }
            // Each group is sorted on its own, so folders always come before files; File.compareTo
            // orders by path, which is name order within one folder.
            Arrays.sort(dirs);
            Arrays.sort(files);

            for (File dir : dirs) {
                fileList[i++] = dir.getName();
            }
            for (File file : files) {
                fileList[i++] = file.getName();
            }
            // Paths under 10 characters are shown whole. Longer ones show the parent's last name
            // and the folder's name: "/sdcard/Download" has a 7-character parent and becomes
            // ".../sdcard/Download". A parent under 5 characters, such as "/mnt", is kept whole.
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

            // Keeps each row on one line so long names are cut instead of wrapping;
            // simple_list_item_1 is a single TextView, so the cast holds.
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
     * ".." maps to the parent, which exists whenever that row is shown; every other row is a child
     * of currentPath.
     */
    private File getChosenFile(String fileChosen) {
        if (fileChosen.equals(PARENT_DIR)) return currentPath.getParentFile();
        else return new File(currentPath, fileChosen);
    }
}
