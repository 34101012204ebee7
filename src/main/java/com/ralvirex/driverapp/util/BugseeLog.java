/*
 * Writes request and completion lines to the Bugsee log, naming each entry after the method that
 * called the public logging method. logExpectResult also keeps the name and arguments under a
 * UUID, so that resolveLog can later write a matching completion line with the status, those
 * arguments and any exception. Each UUID can be resolved only once, since resolveLog removes its
 * entry.
 */
package com.ralvirex.driverapp.util;

import com.bugsee.library.Bugsee;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BugseeLog {

    /**
     * Requests waiting for resolveLog; logging a second request with the same UUID replaces the
     * first.
     */
    private static final Map<UUID, RalvirexMessenger.RequestLogHolder> sentCommands = new HashMap<>();

    public static void log(Object... args) {
        logCommon(null, findMethodName(), false, null, args);
    }

    /**
     * Returns result unchanged, so a call can wrap an expression while logging its value.
     */
    public static <T> T logWithResult(T result, Object... args) {
        logCommon(null, findMethodName(), false, result, args);

        return result;
    }

    public static void logExpectResult(UUID uuid, Object... args) {
        logCommon(uuid, findMethodName(), true, null, args);
    }

    public static void resolveLog(UUID uuid, Exception e, RalvirexMessenger.Status status) {
        // An unknown or already resolved UUID writes nothing.
        RalvirexMessenger.RequestLogHolder sentRequest = sentCommands.remove(uuid);
        if(sentRequest != null) {
            String string = "Completed Command - UUID: " + uuid.toString() + ", Method: " + sentRequest.name;

            switch (status) {
                case successful:
                    string += ", successful: true";
                    break;
                case fail:
                    string += ", successful: false";

                    break;
                case busyFail:
                    string += ", successful: false";

                    string += ", reason : Busy";
                    break;
                case noConnection:
                    string += ", successful: false";
                    string += ", reason : no connection";
                    break;

            }

            if(sentRequest.args != null && sentRequest.args.length > 0) {
                string += ", Args : " + Arrays.toString(sentRequest.args);
            }


            if(e != null){
                string += ", Exception :" + e.getLocalizedMessage();
            }

            Bugsee.log(string);
        }

    }


    /**
     * Frames run from innermost outwards: the first frame in BugseeLog is this method, the next is
     * the public log method, and two frames further out is its caller, whose name is returned;
     * empty if no frame matches.
     */
    private static String findMethodName() {
        String name = "";

        for(int i = 0; i < Thread.currentThread().getStackTrace().length; i++) {
            if(Thread.currentThread().getStackTrace()[i].getClassName().contains(BugseeLog.class.getName())) {
                name = Thread.currentThread().getStackTrace()[i + 2].getMethodName();
                break;
            }
        }

        return name;
    }

    private static void logCommon(UUID uuid, String methodName, boolean isCommand, Object result, Object ... args) {
        if(isCommand) {
            RalvirexMessenger.RequestLogHolder requestLogHolder = new RalvirexMessenger.RequestLogHolder();
            requestLogHolder.args = args;
            requestLogHolder.name = methodName;
            sentCommands.put(uuid, requestLogHolder);
        }

        // For example "Requested Command - UUID: <uuid> Method: send Args : [a, 1]".
        String string = uuid != null ? "Requested Command" + " - UUID: " + uuid : "Requested Command";
        string += " Method: " + methodName;

        if(args != null && args.length > 0)
            string += " Args : " + Arrays.toString(args);

        if(result != null)
            string += " Result - " + result;

        Bugsee.log(string);
    }
}
