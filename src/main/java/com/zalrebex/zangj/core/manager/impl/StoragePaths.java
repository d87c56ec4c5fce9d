/*
 * Builds the app's folder paths once, when the class loads, from the application context's files
 * folder. Every path is a prefix of BASE_DIR, and the profile names are aliases of one path.
 * ALL_DIRS lists each distinct folder once.
 */
package com.zalrebex.zangj.core.manager.impl;

import android.content.Context;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.transfer.AccountManager;
import com.zalrebex.zangj.core.transfer.impl.AccountManagerImpl;

/**
 * The app's folders under its files folder, and the local storage. The profile folders are one
 * folder (one subfolder per number) under several names. FileUtils.prepareStorage() makes them.
 */
public class StoragePaths {
    /**
     * Static fields initialise in source order, so this must stay first. If the context is still
     * null at load time, every path below stays relative to "zangi" for the life of the process.
     */
    public static final String BASE_DIR = baseDir();
    public static final String APP_FOLDER = BASE_DIR + "/";
    public static final String FILES_DIR = APP_FOLDER + "files/";
    public static final String BACKGROUNDS_DIR = APP_FOLDER + "backgrounds/";
    public static final String CROP_DIR = APP_FOLDER + "crop/";
    public static final String GROUP_IMAGES_DIR = APP_FOLDER + "groups/";
    public static final String VOICE_DIR = APP_FOLDER + "voice/";
    public static final String thumbnailsDir = APP_FOLDER + "thumbnails/";
    public static final String tempPath = APP_FOLDER + "temp/";
    public static final String PROFILE_DIR = APP_FOLDER + "profiles/";
    /**
     * The aliases up to basePath all equal PROFILE_DIR, so they are left out of ALL_DIRS.
     */
    public static final String PROFILES_PATH = PROFILE_DIR;
    public static final String PROFILE_IMAGES_DIR = PROFILE_DIR;
    public static final String PROFILE_IMAGES_FOLDER = PROFILE_DIR;
    public static final String contactsDir = PROFILE_DIR;
    public static final String photosDir = PROFILE_DIR;
    public static final String basePath = PROFILE_DIR;

    public static final String[] ALL_DIRS = {FILES_DIR, BACKGROUNDS_DIR, CROP_DIR, GROUP_IMAGES_DIR, VOICE_DIR,
            thumbnailsDir, tempPath, PROFILE_DIR};

    private static String baseDir() {
        Context context = ZangiApplication.getContext();
        // For example, a files folder of <files> gives "<files>/zangi".
        return context == null ? "zangi" : context.getFilesDir().getAbsolutePath() + "/zangi";
    }

    public static AccountManager getAccountManager() {
        return AccountManagerImpl.getInstance();
    }
}
