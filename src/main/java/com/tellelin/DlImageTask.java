package com.tellelin;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Does one of LumiFileManage's downloads: execute(url, fileName). func 1 downloads an image into
 * getFilesDir()/fileName and decodes it into LumiFileManage.php_img[idx], 2 decodes the kept
 * image, 3 downloads a file, 4 fetches nothing. The callback's onTaskCompleted runs on the main
 * thread once the task is done, whatever its outcome.
 */
public class DlImageTask extends AsyncTask<String, Void, Void> {
    private final Context context;
    private final int idx;
    private OnTaskCompleted callback;
    private int func;
    private boolean isFilter;
    private String filterOut;

    public DlImageTask(Context context, int idx) {
        this.context = context;
        this.idx = idx;
    }

    public void setCallback(OnTaskCompleted callback) {
        this.callback = callback;
    }

    public void setFunc(int func) {
        this.func = func;
    }

    /** Names holding filterOut (as a path, mapped like the names: '/' to '-', '.' to '_') are skipped. */
    public void setVoidName(boolean isFilter, String filterOut) {
        this.isFilter = isFilter;
        this.filterOut = filterOut;
    }

    @Override
    protected Void doInBackground(String... params) {
        File file = new File(context.getFilesDir(), params[1]);
        if (isFilter && params[1].contains(filterOut.replace('/', '-').replace('.', '_')))
            return null;
        if (func == 1 || func == 3) {
            // written beside the file and put in its place once whole, so a download cut off (even
            // by the app's end) leaves no file that LumiFileManage would take as current
            File part = new File(file.getPath() + ".part");
            try (InputStream in = new URL(params[0]).openStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            } catch (IOException e) {
                Log.e("DlImageTask", params[0] + ": " + e);
                part.delete();
                file.delete();
                return null;
            }
            part.renameTo(file);
        }
        if (func == 1 || func == 2)
            LumiFileManage.php_img[idx] = BitmapFactory.decodeFile(file.getPath());
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (callback != null)
            callback.onTaskCompleted();
    }
}
