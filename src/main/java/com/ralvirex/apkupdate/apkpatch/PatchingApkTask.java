/*
 * Runs APK patch jobs in the background and reports their progress and outcome to registered
 * listeners. All state sits in one static instance, so newInstance must run before any other
 * static method. patchApk returns a UUID at once and posts the job to the main thread, where a
 * PatchTask is built and executed. That task rebuilds the installed APK from a patch file into a
 * target directory and publishes percentages through notifyProgress. It then hands the saved file
 * to complete and stores a SUCCESS or FAILED ResponseObject that stays pending until a listener's
 * doAfter accepts it.
 */
package com.ralvirex.apkupdate.apkpatch;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PatchingApkTask {
    /**
     * Used by every static method; each newInstance call replaces it, dropping earlier listeners
     * and pending responses.
     */
    private static PatchingApkTask patchTask;

    private String packageName;
    private PackageManager packageManager;
    private HashSet<CommandListener> listeners = new HashSet<>();
    /**
     * Results waiting for a listener to accept them, keyed by job UUID; checkStatus sends again
     * whatever is still here.
     */
    private ConcurrentHashMap<UUID, ResponseObject> responses = new ConcurrentHashMap<>();
    private Handler postHandler;


    private PatchingApkTask() {
    }

    public static void newInstance(PackageManager packageManager, String packageName) {
        patchTask = new PatchingApkTask();
        patchTask.packageManager = packageManager;
        patchTask.packageName = packageName;

        patchTask.postHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the job's UUID before the job starts so the caller can match later responses and
     * progress holders against it.
     */
    public static UUID patchApk(final String name, final File patch, final File target) {
        final UUID uuid = UUID.randomUUID();

        // Posting moves task creation and execute onto the main thread, as AsyncTask expects,
        // whatever thread calls patchApk.
        patchTask.postHandler.post(new Runnable() {
            @Override
            public void run() {
                Holder holder = new Holder.HolderBuilder(name)
                                    .setUUID(uuid)
                                    .setPatch(patch.getAbsolutePath())
                                    .setTarget(target.getAbsolutePath())
                                .build();
                get(holder);
            }
        });

        return uuid;
    }

    public static void get(Holder holder) {

        // If the task cannot be created or started, a FAILED response is stored and sent at once
        // instead.
        try {
            PatchTask task = new PatchTask(patchTask.packageManager, patchTask.packageName, holder);
            task.execute();
        } catch (Exception e) {
            notifyStatus(new ResponseObject(holder.getUuid(), CommandStatus.FAILED, holder));
        }
    }

    /**
     * Sends every pending response again, e.g. to a listener that attached late; each is removed
     * once a listener accepts it.
     */
    public static void checkStatus() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ResponseObject obj : patchTask.responses.values()) {
                    if (obj != null)
                        notifyAllListeners(obj);
                }
            }
        });
    }

    private static void notifyAllListeners(ResponseObject obj) {
        // Listeners are tried in HashSet order and the first whose doAfter returns true consumes
        // the response, so later listeners never see it; if none accept, it stays pending.
        for (CommandListener listener : patchTask.listeners) {
            if (listener.doAfter(obj)) {
                patchTask.responses.remove(obj.getUuid());
                break;
            }
        }
    }

    public static void notifyStatus(ResponseObject obj) {
        // Stored before notifying so a response nobody accepts remains for checkStatus.
        patchTask.responses.put(obj.getUuid(), obj);
        notifyAllListeners(obj);
    }

    public static void notifyProgress(Holder obj) {
        for (CommandListener listener : patchTask.listeners) {
            listener.progress(obj);
        }
    }

    public static void attach(CommandListener listener) {
        patchTask.listeners.add(listener);
    }

    public static void remove(CommandListener listener) {
        patchTask.listeners.remove(listener);
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete; a path that does not
     * exist is ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }
    }

    public enum CommandStatus {SUCCESS, FAILED}

    public static class ResponseObject {
        private final UUID uuid;
        private final CommandStatus success;
        private final Holder holder;

        public ResponseObject(UUID uuid, CommandStatus success, Holder holder) {
            this.uuid = uuid;
            this.holder = holder;
            this.success = success;
        }


        public UUID getUuid() {
            return uuid;
        }

        public Holder getHolder() { return holder; }

        public CommandStatus getCommandStatus() { return success; }

        public boolean isSuccess() {
            return success == CommandStatus.SUCCESS;
        }
    }

    /**
     * Describes one job: its UUID, patch file path, target directory path and latest progress
     * percentage.
     */
    public static class Holder implements Serializable {

        private static final long serialVersionUID = -3605743466457775373L;
        private final String name;
        private UUID uuid;
        private final String target;
        private final String patch;
        /**
         * Set on the main thread by onProgressUpdate; starts at 0 when built through
         * HolderBuilder.
         */
        private Integer progress;

        protected Holder(String name, UUID uuid, String patch, String target, int progress) {
            this.name = name;
            this.uuid = uuid;
            this.patch = patch;
            this.target = target;
            this.progress = progress;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getTarget() {
            return target;
        }

        public String getPatch() {
            return patch;
        }

        public void setUUID(UUID uuid) {
            this.uuid = uuid;
        }

        public Integer getProgress() { return progress; }

        public void setProgress(Integer progress) { this.progress = progress; }

        public static class HolderBuilder {
            private String name;
            private String target;
            private String patch;
            private UUID uuid;

            public HolderBuilder(String name) {
                this.name = name;
            }

            public HolderBuilder setTarget(String target) {
                this.target = target;
                return this;
            }

            public HolderBuilder setPatch(String value) {
                this.patch = value;
                return this;
            }

            public HolderBuilder setUUID(UUID uuid) {
                this.uuid = uuid;
                return this;
            }

            public Holder build() {
                return new Holder(this.name, this.uuid, this.patch, this.target, 0);
            }
        }
    }

    /**
     * doAfter returns true to consume a response; complete receives the written file; progress
     * receives the holder after each percentage change.
     */
    public interface CommandListener {

        boolean doAfter(ResponseObject obj);

        void complete(File saved);

        void progress(Holder holder);
    }

    /**
     * Background job for one Holder; Patch reports percentages through progress, and they are
     * forwarded to the main thread.
     */
    public static class PatchTask extends AsyncTask<Void, Integer, Boolean> implements PatchTaskInterface {

        private String packageName;
        private PackageManager packageManager;
        private Holder holder;

        public PatchTask(PackageManager packageManager, String packageName, Holder holder) {
            this.packageManager = packageManager;
            this.packageName = packageName;
            this.holder = holder;
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            // Any exception, such as an unreadable patch path, becomes a false result and so a
            // FAILED response.
            try {
                return patch(new File(this.holder.getPatch()), new File(this.holder.getTarget()));
            } catch (Exception e) {
                return false;
            }
        }

        private boolean patch(File src, File target) {
            FileOutputStream fos = null;
            try {
                // The old bytes come from the installed APK of packageName, read from its source
                // directory.
                File oldFile = new File(this.packageManager.getPackageInfo(this.packageName, 0).applicationInfo.sourceDir);

                // The output keeps the installed APK's file name inside the target directory,
                // which must already exist for the stream to open.
                final File patchedFile = new File(target, oldFile.getName());
                fos = new FileOutputStream(patchedFile);


                /** Load the old bytes from Application package sources **/
                FileInputStream oldFileInput = new FileInputStream(oldFile);
                byte[] oldBytes = new byte[(int) oldFile.length()];
                oldFileInput.read(oldBytes);
                oldFileInput.close();

                /** Load the patch bytes **/
                FileInputStream patchFileInput = new FileInputStream(src);
                byte[] bytesToApplyPatch = new byte[(int) src.length()];
                patchFileInput.read(bytesToApplyPatch);
                patchFileInput.close();

                /** Now apply the patch **/
                Patch.patch(oldBytes, bytesToApplyPatch, fos, this);
                fos.close();
                // Listeners get the saved file on the main thread; this is queued before the
                // method returns true.
                patchTask.postHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CommandListener listener : patchTask.listeners) {
                            listener.complete(patchedFile);
                        }
                    }
                });

            } catch (Exception e) {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
                // On failure, collection is requested after the large arrays are dropped, and the
                // whole target directory is deleted, not only the partial output file.
                Runtime.getRuntime().gc();
                deleteRecursive(target);
                return false;
            }

            return true;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread; values[0] is the percentage passed to publishProgress.
            this.holder.setProgress(values[0]);
            notifyProgress(this.holder);
        }

        @Override
        protected void onPostExecute(Boolean status) {
            ResponseObject resObj;
            // Boolean.TRUE.equals also maps a null result to FAILED.
            if (Boolean.TRUE.equals(status)) {
                resObj = new ResponseObject(this.holder.getUuid(), CommandStatus.SUCCESS, this.holder);

            } else {
                resObj = new ResponseObject(this.holder.getUuid(), CommandStatus.FAILED, this.holder);
            }

            notifyStatus(resObj);
        }

        @Override
        public void progress(int i) {
            // Called from the background thread inside Patch.patch; publishProgress hands the
            // value to onProgressUpdate on the main thread.
            publishProgress(i);
        }
    }
}
