/*
 * A dialog builder that lists one folder of external storage at a time and hands the path of a
 * tapped file to the listener. fill() rebuilds the shared files list for the current dir, then
 * refreshes the adapter and the title. Tapping a folder moves dir there and refills the list.
 * Tapping a file dismisses the shown dialog and reports the file's path. The dialog field is set
 * only by show(); until then, fill() titles the builder instead.
 */
package com.cynerex;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Browses folders from external storage; a picked file's path goes to the listener. */
public class OpenFileDialog extends AlertDialog.Builder {
    public interface OpenDialogListener {
        void OnSelectedFile(String fileName);
    }

    private final File root = Environment.getExternalStorageDirectory();
    /**
     * dir starts at root, and the parent entry appears only below root, so the list never leads
     * above it.
     */
    private File dir = root;
    /**
     * The adapter's backing list, so row i is files.get(i); below root, index 0 is the parent
     * folder.
     */
    private final ArrayList<File> files = new ArrayList<File>();
    private final ArrayAdapter<File> adapter;
    private OpenDialogListener listener;
    private Drawable folderIcon;
    private AlertDialog dialog;

    public OpenFileDialog(Context context) {
        super(context);
        adapter = new ArrayAdapter<File>(context, android.R.layout.simple_list_item_1, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                File f = getItem(position);
                // The parent folder comes first, as "..".
                tv.setText(position == 0 && !dir.equals(root) ? ".." : f.getName());
                // Folders get folderIcon, which is null, meaning no icon, until setFolderIcon is
                // called.
                tv.setCompoundDrawablesWithIntrinsicBounds(f.isDirectory() ? folderIcon : null, null, null, null);
                return tv;
            }
        };
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File f = files.get(position);
            if (f.isDirectory()) {
                dir = f;
                fill();
            } else {
                // dialog is null if this builder was never shown through show(), and then nothing
                // is dismissed.
                if (dialog != null) dialog.dismiss();
                if (listener != null) listener.OnSelectedFile(f.getPath());
            }
        });
        setView(list);
        setNegativeButton(android.R.string.cancel, null);
        fill();
    }

    private void fill() {
        files.clear();
        // Example: in root/Music the list becomes [root, the sorted children of Music], and row 0
        // reads "..".
        if (!dir.equals(root)) files.add(dir.getParentFile());
        // listFiles returns null for a folder it cannot read, and the list then holds only the
        // parent entry.
        File[] list = dir.listFiles();
        if (list != null) {
            // File sorts by comparing path names, so folders and files share one order.
            Arrays.sort(list);
            files.addAll(Arrays.asList(list));
        }
        adapter.notifyDataSetChanged();
        // Once the dialog is shown, the builder's title no longer reaches it, so the dialog is
        // retitled directly.
        if (dialog != null) dialog.setTitle(dir.getPath());
        else setTitle(dir.getPath());
    }

    @Override
    public AlertDialog show() {
        // Kept so that later fills retitle this dialog and a picked file dismisses it.
        return dialog = super.show();
    }

    public OpenFileDialog setOpenDialogListener(OpenDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public OpenFileDialog setFolderIcon(Drawable drawable) {
        folderIcon = drawable;
        // Redraws the rows already on screen so that they pick up the new icon.
        adapter.notifyDataSetChanged();
        return this;
    }
}
