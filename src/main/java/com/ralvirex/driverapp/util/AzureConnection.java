/*
 * Runs file downloads in the background and reports their outcome and progress to registered
 * listeners. newInstance must be called before any other static method, because each one goes
 * through the single instance it creates. getFile returns a fresh UUID at once, then builds a
 * Holder on the main thread and passes it to get, which starts an AzureTask. The task's result is
 * wrapped in a ResponseObject keyed by that UUID, stored in the responses map and offered to
 * listeners. A RETRY response carries the Holder with the bytes written so far, so passing that
 * Holder back to get resumes the download with a Range request.
 */
package com.ralvirex.driverapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.ralvirex.driverapp.MainApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AzureConnection {

    /**
     * Single instance, replaced on each newInstance call; every static method dereferences it, so
     * a call made before newInstance throws NullPointerException.
     */
    private static AzureConnection azureConnection;

    /**
     * Listeners are offered each result in the set's iteration order until one handles it, and all
     * of them receive every progress update.
     */
    private HashSet<CommandListener> listeners = new HashSet<>();

    /**
     * Results not yet handled, keyed by download UUID, kept so that checkStatus can offer them
     * again; a later result for the same UUID replaces the earlier one.
     */
    private ConcurrentHashMap<UUID, ResponseObject> responses = new ConcurrentHashMap<>();


    private MainApplication mainApplication;
    /**
     * Main-thread handler, so the task is created and started from the main thread whichever
     * thread calls getFile.
     */
    private Handler postHandler;


    private AzureConnection() {}

    public static void newInstance(MainApplication mainApplication) {
        azureConnection = new AzureConnection();
        azureConnection.mainApplication = mainApplication;
        azureConnection.postHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * The UUID is returned before the download is even queued, so callers can match later results
     * and progress to this request; name appears in crash reports and args are only stored on the
     * Holder.
     */
    public static UUID getFile(final String name, final String url, final String targetDir, final String fileName, final String... args) {
        final UUID uuid = UUID.randomUUID();
        azureConnection.postHandler.post(new Runnable() {
            @Override
            public void run() {
                Holder holder = new Holder.HolderBuilder(name)
                        .setUUID(uuid)
                        .setUrl(url)
                        .setTargetDir(targetDir)
                        .setFileName(fileName)
                        .setArgs(args)
                        .build();


                get(holder);
            }
        });

        return uuid;
    }

    /**
     * Also used to restart a download with a Holder taken from a RETRY result; its bytes value
     * decides whether the target file is resumed or deleted first. If the task cannot be started,
     * a FAILED result with no file is reported at once.
     */
    public static void get(Holder holder) {
        try {

            new AzureTask(azureConnection.mainApplication, holder).execute();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            notifyStatus(new AzureConnection.ResponseObject(holder.getUuid(), AzureConnection.CommandStatus.FAILED, null, holder));
        }
    }

    /**
     * Offers every stored result to the listeners again on the main thread, for example after a
     * listener has attached; each one is then dropped or kept by the same rules as in
     * notifyAllListeners.
     */
    public static void checkStatus() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(ResponseObject responseObject : azureConnection.responses.values()) {
                    if(responseObject != null)
                        notifyAllListeners(responseObject);
                }
            }
        });
    }

    public static void notifyStatus(ResponseObject responseObject) {
        // Stored before notifying, so a result that nobody handles stays available to checkStatus.
        azureConnection.responses.put(responseObject.getUuid(), responseObject);
        notifyAllListeners(responseObject);
    }

    /**
     * Stops at the first listener whose doAfter returns true and drops the result; the remaining
     * listeners never see it.
     */
    private static void notifyAllListeners(ResponseObject responseObject) {
        for(CommandListener listener : azureConnection.listeners) {
            if(listener.doAfter(responseObject)) {
                azureConnection.responses.remove(responseObject.getUuid());
                return;
            }
        }

        // When no listener handled it, the result is dropped only while the application is active;
        // otherwise it stays in the map for a later checkStatus.
        if(MainApplication.isActive())
            azureConnection.responses.remove(responseObject.getUuid());
    }

    /**
     * Every listener gets every progress update; unlike results, there is no handled flag that
     * stops delivery.
     */
    private static void notifyProgress(Holder holder) {
        for(CommandListener listener : azureConnection.listeners)   listener.progress(holder);
    }


    public static void attach(CommandListener commandListener) {
        azureConnection.listeners.add(commandListener);
    }

    public static void remove(CommandListener commandListener) {
        azureConnection.listeners.remove(commandListener);
    }



    public enum CommandStatus {
        /**
         * FAILED is only produced when the task cannot be started; a task that ran but produced no
         * file reports RETRY.
         */
        SUCCESS, FAILED, RETRY
    }


    /**
     * Mutable state of one download, shared by the caller, the running AzureTask and the
     * listeners; the task updates bytes, file length and progress while it runs.
     */
    public static class Holder {
        /**
         * Set to false when the task finds no connected network, so a listener can tell an offline
         * RETRY from other failures.
         */
        private boolean hasInternet = true;
        private final String name;
        private final String targetDir;
        private final String fileName;
        private final String url;
        private UUID uuid;
        private String[] args;
        private Integer progress;
        /**
         * Bytes already written to the target file; 0 means start over, and on the next attempt
         * this value becomes the start offset of the Range header.
         */
        private long bytes;
        /**
         * Body length reported by the last response, which on a 206 is only the remaining part, or
         * -1 if unknown.
         */
        private long fileLength;

        protected Holder(String name, UUID uuid, String url, String targetDir, String fileName, String[] args, int progress, long bytes, long fileLength) {
            this.name = name;
            this.uuid = uuid;
            this.targetDir = targetDir;
            this.fileName = fileName;
            this.url = url;
            this.args = args;
            this.progress = progress;
            this.bytes = bytes;
            this.fileLength = fileLength;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public String getTargetDir() {
            return targetDir;
        }

        public String getFileName() {
            return fileName;
        }

        public String getUrl() {
            return url;
        }

        public void setUUID(UUID uuid) {
            this.uuid = uuid;
        }

        public void setHasInternet(boolean hasInternet) {
            this.hasInternet = hasInternet;
        }

        public boolean hasInternet() {
            return hasInternet;
        }

        public Integer getProgress() {
            return progress;
        }

        public void setProgress(Integer progress) {
            this.progress = progress;
        }

        public long getBytes() {
            return bytes;
        }

        public void setBytes(long bytes) {
            this.bytes = bytes;
        }

        public String[] getArgs() {
            return args;
        }

        public long getFileLength(){
            return fileLength;
        }

        public void setFileLength(long fileLength){
            this.fileLength = fileLength;
        }

        static class HolderBuilder {
            private String name;
            private UUID uuid;
            private String targetDir;
            private String fileName;
            private String url;
            private String[] args;

            HolderBuilder(String name) {
                this.name = name;
            }

            HolderBuilder setUrl(String url) {
                this.url = url;
                return this;
            }

            HolderBuilder setTargetDir(String targetDir) {
                this.targetDir = targetDir;
                return this;
            }

            HolderBuilder setFileName(String fileName) {
                this.fileName = fileName;
                return this;
            }

            HolderBuilder setUUID(UUID uuid) {
                this.uuid = uuid;
                return this;
            }

            HolderBuilder setArgs(String[] args) {
                this.args = args;
                return this;
            }

            /**
             * New holders start with no progress, no bytes and no known length, so the first
             * attempt downloads from the start.
             */
            Holder build() {
                return new Holder(name, uuid, url, targetDir, fileName, args, 0, 0,0);
            }
        }
    }

    /**
     * Result of one download attempt; response is the downloaded file on SUCCESS and null
     * otherwise.
     */
    public static class ResponseObject {
        private UUID uuid;
        private final Holder holder;
        private final File response;
        private final CommandStatus success;

        public ResponseObject(UUID uuid, CommandStatus success, File response, Holder holder) {
            this.uuid = uuid;
            this.holder = holder;
            this.success = success;
            this.response = response;
        }

        public UUID getUuid() {
            return uuid;
        }

        /**
         * Keeps the holder's UUID in step, so a retried holder reports under the new id.
         */
        public void setUuid(UUID uuid) {
            this.uuid = uuid;
            if(holder != null) {
                holder.setUUID(uuid);
            }
        }

        public Holder getHolder() {
            return holder;
        }


        public File getResponse() {
            return response;
        }

        /**
         * A FAILED result is neither retry nor success.
         */
        public boolean isRetry() {
            return success == CommandStatus.RETRY;
        }

        public boolean isSuccess() {
            return success == CommandStatus.SUCCESS;
        }
    }



    /**
     * Downloads the holder's file, resuming from the bytes already received.
     */
    private static class AzureTask extends AsyncTask<Void, Integer, File> {
        private MainApplication mainApplication;
        private final OkHttpClient mClient;

        private Holder holder;

        AzureTask(MainApplication mainApplication, Holder holder) {
            this.holder = holder;
            this.mainApplication = mainApplication;

            mClient = HttpClientBuilder.getClient(HttpClientBuilder.TIMEOUT.SHORT);
        }

        @Override
        protected File doInBackground(Void... params) {
            try {
                return httpCall();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }

        /**
         * Returns false when the connectivity service is missing or no active network is
         * connected; an exception while checking is recorded and counted as connected, so the
         * request is still tried.
         */
        boolean isConnectedToTheInternet() {
            try {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) mainApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return true;
            }
            return false;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread; values[0] is the whole percentage published from httpCall.
            holder.setProgress(values[0]);
            notifyProgress(holder);
        }

        /**
         * Returns the written file, or null for no network, an unsuccessful response, too little
         * free space or any error while reading; onPostExecute turns each null into RETRY.
         */
        private File httpCall() {

            if (!isConnectedToTheInternet()) {
                holder.setHasInternet(false);
                return null;  // not online
            }
            final File file = new File(holder.getTargetDir(), holder.getFileName());

            // A fresh attempt, with bytes at 0, must not append to a leftover file, so the old
            // file is removed.
            if(file.exists() && holder.getBytes() == 0){
                file.delete();
            }

            // bytes=N- asks the server for everything from offset N onwards, for example
            // bytes=4000- after 4000 bytes were saved.
            Request request = new Request.Builder()
                    .url(holder.getUrl())
                    .get()
                    .addHeader("Range", "bytes=" + holder.getBytes() + "-")
                    .build();

            try {
                Response response = mClient.newCall(request).execute();

                if(response == null){
                    return null;
                }

                if (!response.isSuccessful()) {
                    FirebaseCrashlytics.getInstance().recordException(new IOException(holder.getName() +" Response failed, Unexpected code " + response));
                    response.close();
                    return null;
                }

                InputStream is = null;
                OutputStream os = null;
                try {
                    byte data[] = new byte[1024];
                    int count;
                    // A 206 means the server honoured the Range, so counting continues from the
                    // saved bytes; any other success code rewrites the file from zero.
                    long total = response.code() == 206 ? holder.getBytes() : 0; // a single task can make multiple calls.


                    long contentLength = response.body().contentLength();
                    holder.setFileLength(contentLength);

                    // Checked against this call's body length only; an unknown length of -1 always
                    // passes this check.
                    if(contentLength >= file.getParentFile().getFreeSpace()){
                        response.close();
                        return null; // not enough free space
                    }

                    // Full size for the percentage: 4000 saved plus 6000 remaining gives 10000, so
                    // after 1000 more bytes total is 5000 and progress is 50.
                    long contentLengthWithPrevious = response.body().contentLength() + total;

                    is = response.body().byteStream();
                    // Appends only when resuming from earlier bytes, otherwise overwrites the
                    // file.
                    os = new FileOutputStream(file, total > 0);

                    int lastProgress = 0;
                    int currentProgress = 0;

                    while ((count = is.read(data)) != -1) {
                        total += count;
                        os.write(data, 0, count);

                        holder.setBytes(total);  // cater for restarting the calls

                        if (contentLength > 0) // only if total length is known
                        {
                            currentProgress = (int) ((total*1f)/ (contentLengthWithPrevious) * 100);
                            // Publishes only whole-percent increases, so listeners get at most 100
                            // updates per attempt.
                            if(currentProgress > lastProgress && currentProgress<=100){
                                publishProgress(currentProgress);
                                lastProgress = currentProgress;
                            }
                        }
                    }

                    // Reached only after the body stream ends, meaning the whole body was written.
                    return file;
                } catch (Exception e) {
                     FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                 FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Reached after any exception caught above, giving a RETRY with the holder's current
            // bytes.
            return null;
        }


        @Override
        protected void onPostExecute(File response) {

            // Every null result, including no network, is reported as RETRY with the holder, so
            // the caller can resume from holder.getBytes().
            boolean success = response != null;

            AzureConnection.ResponseObject responseObject = success ? new AzureConnection.ResponseObject(holder.getUuid(), AzureConnection.CommandStatus.SUCCESS, response, holder)
                    : new AzureConnection.ResponseObject(holder.getUuid(), AzureConnection.CommandStatus.RETRY, null, holder);
            AzureConnection.notifyStatus(responseObject);


        }

    }


    /**
     * Callback used to inform listeners of download results and progress.
     */
    public interface CommandListener {
        /**
         * Communicates a download result to the listener.
         *
         * @return true if the response was handled and can be discarded.
         */
        boolean doAfter(ResponseObject responseObject);
        /**
         * Receives the shared holder after each whole-percent increase, called on the main thread,
         * with getProgress holding the new percentage.
         */
        void progress(Holder holder);
    }

}
