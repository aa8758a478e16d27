/*
 * Fetches a text index over HTTP, splits it into pairs of file path and version, and starts a
 * DlImageTask for each listed file. It picks the task mode by comparing the listed version with
 * the one stored in SharedPreferences and checking that the local file exists, and it records the
 * new version after starting a download. setFilteroutAndGo downloads the files one at a time,
 * chaining each next file through onTaskCompleted. connectPHP_all starts every task at once, and
 * connectPHP_updateINI handles only the one matching ini. All three modes share php_resp_list,
 * dl_now and dl_max, and they report progress and the final completion to the listener.
 */
package com.tellelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;


@SuppressWarnings("deprecation")
public class LumiFileManage implements OnTaskCompleted {
	// -Dtc.file.host=host[:port] points the file fetches at another server
	public final String LUMIFANS_PHP = "http://" + System.getProperty("tc.file.host", "app.concertfiles.example") + "/tc/app_get_file.php";
	/**
	 * Each listed path is appended to this prefix to build its download URL.
	 */
	public final String LUMIFANS_PATH = "http://" + System.getProperty("tc.file.host", "app.concertfiles.example") + "/tc/";
	/**
	 * Used as a regex in split, this escaped text matches a CR LF pair, so an index with bare LF
	 * line ends would not split.
	 */
	private final String LUMIFANS_BREAK = "\\r\\n";

	private Context context;
	public static Bitmap[] php_img = new Bitmap[10];
	private String[] save_test_name = {"x1","x2","x3","x4","x5"};
	private String[] file_name;
	private SharedPreferences prefs;

	private String php_resp;
	private String[] php_resp_list;
	private OnTaskCompleted listener;
	
	public String updateINI_filePath = "";
	private String str_filterOut = "";
	private boolean IsFilter;

	public LumiFileManage(Context ctx, SharedPreferences preferences){
		context = ctx;
		prefs = preferences;
	}

	/**
	 * A null or empty string turns filtering off. A non-empty string is passed to each task and
	 * keeps matching paths out of the stored versions.
	 */
	public void setFilteroutAndGo(String out) {
		str_filterOut = out;
		if(str_filterOut != null && str_filterOut.length() > 0) {
			IsFilter = true;
		}
		else {
			IsFilter = false;
		}
		Go();
	}

	/**
	 * The request runs on a worker thread because Android rejects network access on the main
	 * thread. Example: "a/b.ini\r\n3\r\nc/d.mp3\r\n5" splits into four entries, giving dl_max 2.
	 * An odd leftover entry is ignored because the division rounds down.
	 */
	private void Go() {
		dl_now = 0;
		new Thread(){
			@Override public void run(){
				php_resp = getPHPResult(php_resp);
				// The response lists a file path and its version on alternating lines
				php_resp_list = php_resp.split(LUMIFANS_BREAK);
				dl_max = php_resp_list.length / 2;

				DL_File(dl_now);
			}
		}.start();		
	}

	/**
	 * dl_now is the index of the pair being handled and dl_max is the number of pairs.
	 * onTaskCompleted compares them to decide when the run is over.
	 */
	int dl_max=0, dl_now=0;
	private void DL_File(int DL_now) {
		// Nothing listed (an empty or failed index): the listener is told at once that loading is
		// complete, on the main thread as a task would tell it.
		if (DL_now*2 + 1 >= php_resp_list.length) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() {
					if (listener != null) listener.onTaskCompleted();
				}
			});
			return;
		}
		onStateChanged(php_resp_list[DL_now*2]);
		// Local names flatten the path: "tc/zone.ini" becomes "tc-zone_ini".
		String file_name = php_resp_list[DL_now*2].replace('/','-').replace('.', '_');
		DlImageTask DLimg_task = new DlImageTask(context,DL_now);

		DLimg_task.setCallback(this);
		// An empty string means this path was never recorded, so it cannot match any listed
		// version.
		String mVal = prefs.getString(php_resp_list[DL_now*2], "");
		// A version counts as current only while its file is here: a failed download left none.
        if(php_resp_list[DL_now*2+1].equals(mVal) && new File(context.getFilesDir(), file_name).exists()) {
			DLimg_task.setFunc(4);

			DLimg_task.execute(LUMIFANS_PATH+php_resp_list[DL_now*2],file_name);
		}
		else {
			
			// The stale copy is removed before the fresh download starts.
			File check_file = new File(context.getFilesDir(), file_name);
			if(check_file.exists()==true) {
				check_file.delete();
			}
			DLimg_task.setVoidName(IsFilter, str_filterOut);
			DLimg_task.setFunc(3);

			DLimg_task.execute(LUMIFANS_PATH+php_resp_list[DL_now*2],file_name);

			// Filtered-out files are not recorded, so they are fetched again next time
			if(IsFilter) {
				if(php_resp_list[DL_now*2].contains(str_filterOut) == false) {
					prefs.edit().putString(php_resp_list[DL_now*2], php_resp_list[DL_now*2+1]).commit();
				}
			}
			else {
				prefs.edit().putString(php_resp_list[DL_now*2], php_resp_list[DL_now*2+1]).commit();
			}

			
			// The log separates a first download (no stored version) from an update.
			if(mVal.length() < 1) {
				Log.i("ppp", "01 Not exist, " + php_resp_list[DL_now*2]);
			}
			else {
				Log.i("ppp", "Not newest, " + php_resp_list[DL_now*2]);
			}

		}

	}

	/**
	 * Advances to the next pair and starts it, so files download strictly in order. With two
	 * pairs, the first completion starts index 1, and the second makes dl_now equal 2, which is
	 * reported to the listener.
	 */
	@Override
	public void onTaskCompleted() {	
		Log.i("ppp", " receive notification from task. ");
		dl_now++;
		if(dl_now < dl_max) {
			DL_File(dl_now);
		}

		if(dl_now == dl_max) {
			if(listener != null){
				listener.onTaskCompleted();
			}
		}
	}

	@Override
	public void onStateChanged(String state)
	{
		if(listener != null)
			listener.onStateChanged(state);
	}

	/**
	 * Set this before starting a run. A null listener is checked for and simply gets no calls.
	 */
	public void setCallback(OnTaskCompleted listener) {
		this.listener = listener;
	}


	/**
	 * Starts every listed download at once on a worker thread.
	 */
	public void connectPHP_all() {
		new Thread(){
			@Override public void run(){
				parserPHP_all(getPHPResult(php_resp));
			}
		}.start();
	}

	/**
	 * ini_str is matched as a substring of the listed paths, and only the first match is handled.
	 */
	public void connectPHP_updateINI(final String ini_str) {
		new Thread(){
			@Override public void run(){
				parserPHP_updateINI(ini_str,getPHPResult(php_resp));
			}
		}.start();
	}

	/**
	 * The argument is not read. Any failure yields an empty string, which splits into one empty
	 * entry and so zero pairs.
	 */
	private String getPHPResult(String in)
	{
		try {
		    URL url = new URL(LUMIFANS_PHP);
		       
		    InputStream im = url.openStream();
		    String inString = convertStreamToString(im);
		    im.close();
		    return inString;
		}
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
	}

	/**
	 * The loop stops at the first path containing ini_name and stores its local path in
	 * updateINI_filePath for callers. If no path matches, no task starts and no completion
	 * arrives.
	 */
	private void parserPHP_updateINI(String ini_name, String text) {
		// Only the ini's task reports completion, so one completion ends the run
		dl_now = 0; dl_max = 1;
		php_resp_list = text.split(LUMIFANS_BREAK);
		file_name = new String[php_resp_list.length/2];

        for (int i = 0; i<php_resp_list.length/2; i++) {
        	file_name[i] = php_resp_list[i*2].replace('/','-');
        	file_name[i] = file_name[i].replace('.', '_');
        	DlImageTask DLimg_task = new DlImageTask(context,i);
        	        		
    		String mVal = prefs.getString(php_resp_list[i*2], "");
            if(php_resp_list[i*2+1].equals(mVal) && new File(context.getFilesDir(), file_name[i]).exists()) {
            	if(php_resp_list[i*2].contains(ini_name)) {
            		File check_file = new File(context.getFilesDir(), file_name[i]);
            		updateINI_filePath = check_file.getPath();
            		DLimg_task.setCallback(this);
            		DLimg_task.setFunc(4);
            		DLimg_task.execute(LUMIFANS_PATH+php_resp_list[i*2],file_name[i]);
            		Log.i("ppp", php_resp_list[i*2] + " exist, newest and loaded.");
            		
            		break;
            	}
        	}
        	else {
        		if(php_resp_list[i*2].contains(ini_name)) {
        			File check_file = new File(context.getFilesDir(), file_name[i]);
	        		if(check_file.exists()==true) {
	    				check_file.delete();
	    			}
            		updateINI_filePath = check_file.getPath();
            		DLimg_task.setCallback(this);
    				DLimg_task.setFunc(3);
                	DLimg_task.execute(LUMIFANS_PATH+php_resp_list[i*2],file_name[i]);

                	prefs.edit().putString(php_resp_list[i*2], php_resp_list[i*2+1]).commit();
                	
                	if(mVal.length() < 1) {
                		Log.i("ppp", "02 Not exist, " + php_resp_list[i*2]);
                	}
                	else {
                		Log.i("ppp", "Not newest, " + php_resp_list[i*2]);
                	}
                	return;
        		}
        	}

        }
	}

    /**
     * Paths containing "ini" or "mp3" get modes 4 and 3 and are deleted before a refetch, while
     * all other paths get modes 2 and 1.
     */
    private void parserPHP_all(String text) {
		// Only the last task reports completion, so one completion ends the run
		dl_now = 0; dl_max = 1;
		php_resp_list = text.split(LUMIFANS_BREAK);
		file_name = new String[php_resp_list.length/2];

        for (int i = 0; i<php_resp_list.length/2; i++) {
        	file_name[i] = php_resp_list[i*2].replace('/','-');
        	file_name[i] = file_name[i].replace('.', '_');
        	onStateChanged(file_name[i]);
        	DlImageTask DLimg_task = new DlImageTask(context,i);

        	// Only the last task reports completion
        	if(i==php_resp_list.length/2 - 1) {
        		DLimg_task.setCallback(this);
        	}
        		
    		String mVal = prefs.getString(php_resp_list[i*2], "");
            if(php_resp_list[i*2+1].equals(mVal) && new File(context.getFilesDir(), file_name[i]).exists()) {
            	if(php_resp_list[i*2].contains("ini") || php_resp_list[i*2].contains("mp3")) {
            		File check_file = new File(context.getFilesDir(), file_name[i]);
            		DLimg_task.setFunc(4);
            	}
            	else {
            		DLimg_task.setFunc(2);
            	}
            	DLimg_task.execute(LUMIFANS_PATH+php_resp_list[i*2],file_name[i]);
            	Log.i("ppp", php_resp_list[i*2] + " exist, newest and loaded.");
        	}
        	else {
        		if(php_resp_list[i*2].contains("ini") || php_resp_list[i*2].contains("mp3")) {
        			File check_file = new File(context.getFilesDir(), file_name[i]);
            		if(check_file.exists()==true) {
        				check_file.delete();
            		}
            		DLimg_task.setFunc(3);
            	}
            	else {
            		DLimg_task.setFunc(1);
            	}
            	DLimg_task.execute(LUMIFANS_PATH+php_resp_list[i*2],file_name[i]);

            	prefs.edit().putString(php_resp_list[i*2], php_resp_list[i*2+1]).commit();
            	
            	if(mVal.length() < 1) {
            		Log.i("ppp", "03 Not exist, " + php_resp_list[i*2]);
            	}
            	else {
            		Log.i("ppp", "Not newest, " + php_resp_list[i*2]);
            	}

            }
        }
	}


    /**
     * Decodes the stream as UTF-8 in 1024-character chunks and closes it in finally even if
     * reading fails. A null stream gives an empty string.
     */
    private String convertStreamToString(InputStream is) throws IOException {
    	if (is != null) {
    	    Writer writer = new StringWriter();

    	    char[] buffer = new char[1024];
    	    try {
    	        Reader reader = new BufferedReader(
    	                new InputStreamReader(is, "UTF-8"));
    	        int n;
    	        while ((n = reader.read(buffer)) != -1) {
    	            writer.write(buffer, 0, n);
    	        }
    	    } finally {
    	        is.close();
    	    }
    	    return writer.toString();
    	} else {        
    	    return "";
    	}
    }

    /**
     * Writes Download/dbg_<name>.jpg on external storage at JPEG quality 70. n must be 0 to 4 to
     * index save_test_name, and any failure is only printed.
     */
    public void saveJpgToDownload(Bitmap bmp, int n) {
		try {
			FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/dbg_"+save_test_name[n]+".jpg");
			bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
			out.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
}
