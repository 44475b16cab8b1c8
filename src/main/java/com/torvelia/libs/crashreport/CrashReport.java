/*
 * Captures uncaught exceptions as a text report, stores it, and offers to upload it on a later
 * run. setSendCrashReportToServer installs a process-wide default handler that writes the report
 * and then kills the process. sendCrashReportIfExist reads the stored report, clears it at once,
 * and if it is not empty asks the user whether to send it. sendCrashReport posts it with the
 * device model and version code. The value stored under CRASHREPORT is the only state carried from
 * the crash to the next run.
 */
package com.torvelia.libs.crashreport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.torvelia.libs.network.HttpPostTask;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.R;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CrashReport {
    static public void setSendCrashReportToServer(final Context context) {
        // The new handler replaces any earlier default handler and does not pass the throwable on
        // to it.
        Thread.setDefaultUncaughtExceptionHandler(new
                Thread.UncaughtExceptionHandler() {

                    @Override
                    public void uncaughtException(Thread thread, Throwable throwable) {
                        String report = "";
                        // Layout is one header line with the thread and throwable, then one line
                        // per stack frame, then a Caused by header and frames for each of up to
                        // two nested causes; deeper causes are left out. For example, a throwable
                        // with three frames and one cause with two frames gives 1+3+1+2 = 7 lines.
                        report += "paramThread: " + thread + " paramThrowable: " + throwable + "\n";
                        StackTraceElement[] elements;
                        elements = throwable.getStackTrace();
                        for (int i = 0; i < elements.length; i++) {
                            report += elements[i].toString();
                            report += "\n";
                        }

                        Throwable cause;
                        cause = throwable.getCause();
                        if ( cause != null ) {
                            report += "Caused by: " + cause + "\n";
                            elements = cause.getStackTrace();
                            for (int i = 0; i < elements.length; i++) {
                                report += elements[i].toString();
                                report += "\n";
                            }
                            cause = cause.getCause();
                            if ( cause != null ) {
                                report += "Caused by: " + cause + "\n";
                                elements = cause.getStackTrace();
                                for (int i = 0; i < elements.length; i++) {
                                    report += elements[i].toString();
                                    report += "\n";
                                }
                            }
                        }
                        Log.e("PhotatoCrash", report);
                        // Stored before the process ends so the report survives until the next run
                        // reads it.
                        S3Util.setPreference(context, "CRASHREPORT", "CRASHREPORT", report);

                        // The process is killed right after storing, so the default crash handling
                        // never runs.
                        android.os.Process.killProcess(android.os.Process.myPid());

                    }

                });

    }

    public static void sendCrashReportIfExist(final Context context) {
        // Read through the application context with an empty default, so a missing value and an
        // empty one are treated the same.
        final String crashReport = S3Util.getPreference(context.getApplicationContext(), "CRASHREPORT", "CRASHREPORT", "");
        // Cleared before the dialog appears, so each stored report is offered once, whether the
        // user answers yes, answers no or dismisses the dialog.
        S3Util.setPreference(context.getApplicationContext(), "CRASHREPORT", "CRASHREPORT", "");

        if ( !crashReport.equals("") ) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.send_crash_report)
                    .setPositiveButton(R.string.YES,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                    String appversion = "";
                                    try {
                                        // The version code comes from the package info; if the
                                        // lookup fails, appversion stays empty and the report is
                                        // still sent.
                                        appversion = Integer.toString(context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionCode);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    // Runs inside the click handler and returns only when
                                    // sendCrashReport's wait ends; the confirmation dialog then
                                    // shows whatever the outcome was.
                                    sendCrashReport(crashReport, Build.MODEL, appversion);

                                    new AlertDialog.Builder(context)
                                            .setMessage(context.getString(R.string.send_crash_report_complete))
                                            .setCancelable(true)
                                            .setNegativeButton(context.getString(R.string.OK),

                                                    new DialogInterface.OnClickListener() {

                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int id) {
                                                            dialog.cancel();
                                                        }
                                                    }).show();
                                }
                            })
                    .setNegativeButton(R.string.NO, null)
                    .show();

        }
    }
    public static void sendCrashReport(String errorlog, String model, String appversion) {
        // The task is built with a null argument, and its result is only waited on, never read.
        HttpPostTask httpPost = new HttpPostTask(null);
        httpPost.addParam("errorlog", errorlog);
        httpPost.addParam("model", model);
        httpPost.addParam("appversion", appversion);
        httpPost.execute(new String[]{"http://crashlogs.example/api/report/sendLog"});
        try {
            // Waits at most five seconds; an interrupt, a failed task or a timeout is only
            // printed, and the caller gets no sign of it.
            httpPost.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

    }
}
