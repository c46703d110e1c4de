package com.prirotia.holyrics;

import com.prirotia.holyrics.control.AppMessageController;
import com.prirotia.holyrics.model.pojo.ImageGetterChat;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.AppMessageUtils;
import com.prirotia.holyrics.util.CacheBytesSmall;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/**
 * A new start of the app is a new process on a phone, but under Robolectric the statics of earlier
 * tests stay: the chat poll's loop (on a background looper) ended with its test while its started
 * flag stays, earlier tests' chat screens (never destroyed) still listen, and the cached application
 * context, registration bytes and chat cache folder are an earlier test's. Run before and after each
 * test that starts the app, so neither it nor a later test sees them.
 */
final class FreshProcess {

    private FreshProcess() {
    }

    static void reset() {
        ReflectionHelpers.<List<?>>getStaticField(AppMessageController.class, "LISTENERS").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(CacheBytesSmall.class, "MAP").clear();
        ReflectionHelpers.setStaticField(AppMessageController.class, "started", false);
        ReflectionHelpers.setStaticField(AppMessageController.class, "blockRefresh", false);
        ReflectionHelpers.setStaticField(App.class, "CONTEXT", null);
        ReflectionHelpers.setStaticField(AppMessageUtils.class, "FILE_PATH_CACHE", null);
        ReflectionHelpers.setStaticField(ImageGetterChat.class, "INSTANCE", null);
    }
}
