package com.zalrebex.zangj;

import android.os.Looper;

import com.zalrebex.zangj.core.wrapper.ZangiWrapper;
import com.zalrebex.zangj.screens.CallingFragmentActivity;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.ScreenHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests, until ZangiEngine (which sets ZangiEngine2's instance and loads the
 * engine) is in the build.
 */
public final class TestEngine {

    private static boolean libraryLoaded;

    private TestEngine() {
    }

    /** A plain ZangiEngine2 handed out as the engine. */
    public static ZangiEngine2 useEngine() {
        ZangiEngine2.instance = new ZangiEngine2();
        return ZangiEngine2.instance;
    }

    /**
     * As a new process finds the app: the engine not started and no screen alive. Robolectric keeps
     * static state between the tests of one sandbox, so an earlier test may have left them.
     */
    public static void freshProcess() {
        ZangiEngine.getInstance2().stopEngine();
        ZangiEngine.getInstance2().setMainActivity(null);
        HomeActivity.setInstance(null);
        CallingFragmentActivity.setInstance(null);
        ScreenHolder.ChatNavigator.setConversationActivity(null);
    }

    /**
     * As the installer does: the stand-in engine copied to <files dir's parent>/lib/libzangicore.so
     * (a copy per Robolectric sandbox) and loaded from there, as ZangiEngine loads it.
     */
    public static void installLibrary() throws IOException {
        if (libraryLoaded) {
            return;
        }
        File lib = new File(ZangiApplication.getContext().getFilesDir().getParent(), "lib/libzangicore.so");
        lib.getParentFile().mkdirs();
        Files.copy(Paths.get(System.getProperty("zangi.engine.library")), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.load(lib.getPath());
        ZangiWrapper.init(lib.getParentFile().getParent(), null);
        libraryLoaded = true;
    }

    /** Waits until the app's executor and the main looper have nothing left to run. */
    public static void finishBackgroundWork() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ZangiApplication.getMainExecutorService();
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (executor.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
    }
}
