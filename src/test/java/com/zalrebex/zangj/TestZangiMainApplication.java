package com.zalrebex.zangj;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The app as Robolectric starts it: the host's part first (the engine stand-in copied into
 * <files dir's parent>/lib, as the installer puts libzangicore.so), then the app's own start.
 */
public class TestZangiMainApplication extends ZangiMainApplication {

    @Override
    public void onCreate() {
        File lib = new File(getFilesDir().getParent(), "lib/libzangicore.so");
        lib.getParentFile().mkdirs();
        try {
            Files.copy(Paths.get(System.getProperty("zangi.engine.library")), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
