/*
 * Scans every file under external storage in the background and collects those that FileScan
 * reports as blacklisted. A DirectoryWalker subclass visits each file and, for each one, updates a
 * single shared progress object and publishes it. doInBackground resets the counters and runs the
 * walk only if storage is mounted. It returns a Result holding a success flag, a message, the
 * flagged files and the number of files visited.
 */
package com.zaltedor.antivirus.security.android.av.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.zaltedor.antivirus.security.android.utils.FileScan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.DirectoryWalker;

public class ScanFilesTask extends AsyncTask<String, ScanFilesTask.ScanFProgress, ScanFilesTask.Result> {
    private final Context mContext;
    /**
     * One instance is reused for every progress report, so each publish hands over the same object
     * with updated counts.
     */
    private ScanFProgress progress;
    
    public static class ScanFProgress{
    	public String     fileName;
    	public int        filesCount;
    	public int        threatsFound; 


    	public ScanFProgress(String file, int files, int threats){
    		this.fileName=file;
    		this.filesCount=files;
    		this.threatsFound=threats;
    	}
    }

    public static class Result {
        public final boolean success;
        public final String message;
        public final List<File> files;
        public final int filesCount;

        public Result(boolean success, String message, List<File> files, int filesCount) {
            this.success = success;
            this.message = message;
            this.files = files;
            this.filesCount = filesCount;
        }
    }
    
    public class FileScaner extends DirectoryWalker<File> {
        public FileScaner() {
            super();
        }

        public List<File> getBlacklisted(final File startDirectory) {
            List<File> results = new ArrayList<File>();
            try {
        		// An IOException from the walk is caught here, so the caller still gets whatever
        		// files were collected before it.
        		walk(startDirectory, results);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return results;

        }

        @Override
        protected void handleFile(File file, int depth, Collection<File> results) {
        	// A flagged file is added to the walk's results and counted as a threat.
        	if(FileScan.isBlackListed(mContext, file)) {
        		results.add(file);
        		ScanFilesTask.this.progress.threatsFound++;
        	}
        	
        	// Pauses 8 ms per file; an interrupt is ignored and the walk goes on.
        	try { Thread.sleep(8); } catch (InterruptedException e) {  }
        	
        	ScanFilesTask.this.progress.filesCount++;
        	ScanFilesTask.this.progress.fileName=file.toString();
        	ScanFilesTask.this.publishProgress(ScanFilesTask.this.progress);
        }
    }

    public ScanFilesTask(Context context) {
        mContext = context;
        progress = new ScanFProgress("", 0, 0);
    }

    @Override
    protected Result doInBackground(String... params) {
        boolean success;
        String msg = "ok";
        List<File> files=null;

        // Counters start at zero for this run; the file count in the returned Result is read from
        // here.
        progress.filesCount = 0;
        progress.threatsFound = 0;

        // Without mounted external storage no walk happens, and files stays null in the result.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                files = new FileScaner().getBlacklisted(Environment.getExternalStorageDirectory());
                success = true;
            } catch (Exception e) {
                success = false;
                msg = "Scan error";
            }  
        } else {
            success = false;
            msg = "External storage not available";
        }

        return new Result(success, msg, files, progress.filesCount);
    }

    @Override
    protected void onProgressUpdate(ScanFProgress... values) {
    }

    protected void onPostExecute(Long result) {
    }
}
