/*
 * Holds shared process-wide objects, a Camera and a database helper, in a single instance stored
 * in a nested enum's static field. connectDB must run before getMySQLHelper returns anything but
 * null, and the camera stays null until setCamera is called.
 */
package com.torvelia.photato.dto;

import android.content.Context;
import android.hardware.Camera;

import com.torvelia.photato.db.S3MySQLHelper;

public class SingletonDTO {
    private Camera mCamera = null;
    private S3MySQLHelper mySQLHelper;


    private SingletonDTO() {}

    /**
     * Each call replaces any earlier helper with a new one built from appContext.
     */
    public static void connectDB(Context appContext) {
        SingletonDTO singleton = SingletonDTO.getInstance();
        singleton.setMySQLHelper(new S3MySQLHelper(appContext));
    }

    public static SingletonDTO getInstance() {
        return GlobalState.INSTANCE.getGlobalState();
    }

    /**
     * The enum's class initialization creates the instance once, on the first getInstance call,
     * and the JVM guarantees this happens only once even across threads.
     */
    private enum GlobalState {
        INSTANCE;
        private static final SingletonDTO singleton = new SingletonDTO();

        public SingletonDTO getGlobalState() {
            return singleton;
        }
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void setCamera(Camera camera) {
        this.mCamera = camera;
    }

    public S3MySQLHelper getMySQLHelper() {
        return mySQLHelper;
    }

    public void setMySQLHelper(S3MySQLHelper mySQLHelper) {
        this.mySQLHelper = mySQLHelper;
    }
}
