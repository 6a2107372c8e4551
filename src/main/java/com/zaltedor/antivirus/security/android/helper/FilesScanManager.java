/*
 * Walks the external storage directory tree on an AsyncTask, checks each file against a blacklist,
 * and reports progress and the matched files to a single listener. getInstance returns one shared
 * instance and updates the static context that the check uses. scanFiles starts FileScanTask,
 * whose background step builds the inner DirectoryWalker subclass. For each file, handleFile
 * updates the one shared progress object and publishes it, and the final Result carries success, a
 * message, the matched files and the file count. killThreads drops the listener and cancels the
 * task, and the walker checks for cancellation before each file.
 */
package com.zaltedor.antivirus.security.android.helper;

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

public class FilesScanManager {

    private static Context context;
    private AsyncTask mTaskScan = null;

    /**
     * One object is reused for every scan and mutated per file; each publish sends this same
     * instance, so the listener sees its values at delivery time, not a snapshot.
     */
    private ScanFProgress progress = new ScanFProgress("",0,0);
    private boolean mIsScanning = false;
    private static FilesScanManager instance = null;


    private OnActionListener mOnActionListener = null;

    public interface OnActionListener {
        void onScanStarted();
        void onScanProgressUpdated(ScanFProgress progress);
        void onScanCompleted(Result result);

    }

    public static class ScanFProgress {
        public String fileName;
        public int filesCount;
        public int threatsFound;

        public ScanFProgress(String file,int count,int found) {
            this.fileName = file;
            this.filesCount = count;
            this.threatsFound = found;
        }
    }

    /**
     * files is null when storage is not mounted or the walk threw; filesCount is the number of
     * files visited.
     */
    public static class Result {
        public final boolean success;
        public final String message;
        public final List<File> files;
        public final int filesCount;

        public Result(boolean ok, String m,List<File> f, int count) {
            this.success = ok;
            this.message = m;
            this.files = f;
            this.filesCount = count;
        }
    }

    private FilesScanManager(){

    }

    public static FilesScanManager getInstance(Context ctx) {
        context = ctx;
        if(instance == null) {
            instance = new FilesScanManager();
        }

        return instance;
    }

    public void scanFiles(){
        mIsScanning = true;
        // The two null parameters are never read by doInBackground.
        mTaskScan = new FileScanTask().execute(new String[] {null, null});

    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    /**
     * Cancellation stops the walk at the next file, and onCancelled then clears the scanning flag.
     */
    public void killThreads() {
        mOnActionListener = null;
        if(mTaskScan != null) {
            mTaskScan.cancel(true);
        }
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    private class FileScanTask extends AsyncTask<String, ScanFProgress, Result> {
        private FileScaner fScanner = null;
        protected void onPreExecute (){
            if(mOnActionListener != null){
                mOnActionListener.onScanStarted();
            }
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled scan never reaches onPostExecute.
            mIsScanning = false;
        }

        protected Result doInBackground (String... mString) {
            // Reset here because the progress object outlives each scan.
            progress.filesCount = 0;
            progress.threatsFound = 0;
            boolean success = false;
            String message = "Scan error";
            List<File> files = null;
            // Scanning happens only when external storage is mounted; otherwise the result carries
            // a storage message and no files.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {

                    fScanner = new FileScaner();
                    files = fScanner.getBlacklisted(Environment.getExternalStorageDirectory());
                    success = true;
                    message = "ok";
                }catch (Exception e){
                    success = false;
                }
            } else {
                message = "External storage not available";
                success = false;
            }

            return new Result(success, message, files, progress.filesCount);
        }

        protected void onProgressUpdate (ScanFProgress... mProgress){
            if(mOnActionListener != null){
                mOnActionListener.onScanProgressUpdated(mProgress[0]);
            }
        }

        protected void onPostExecute (Result result){
            if(mOnActionListener != null){
                mOnActionListener.onScanCompleted(result);
            }

            mIsScanning = false;
        }

        public class FileScaner extends DirectoryWalker<File> {


            /**
             * A walk error is printed and the files found so far are still returned.
             */
            public List<File> getBlacklisted(File startDirectory) {
                List<File> results = new ArrayList<File>();
                try {
                    walk(startDirectory, results);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return results;
            }

            @Override
            protected void handleFile(File file, int depth, Collection<File> results) throws IOException {
                // Refers to the enclosing AsyncTask; the CancelException stops the walk, and
                // because handleCancelled is overridden to do nothing, walk returns normally with
                // the partial results.
                if (isCancelled()){

                    throw new CancelException(file, depth);
                }
                if(FileScan.isBlackListed(context, file)){
                    results.add(file);
                    progress.threatsFound++;
                }
                try {
                    // Paces the walk at 10 ms per file, so 1,000 files take at least 10 s; an
                    // interrupt is ignored.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                progress.filesCount++;
                progress.fileName = file.toString();
                // Publishes the shared progress object after the count and name are updated.
                publishProgress(progress);

            }

            /**
             * Left empty so a cancellation does not propagate out of walk.
             */
            @Override
            protected void handleCancelled(File startDirectory, Collection<File> results, CancelException cancel) {


            }
        }
    }
}
