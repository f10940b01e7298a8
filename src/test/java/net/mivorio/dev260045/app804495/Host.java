package net.mivorio.dev260045.app804495;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What Android does for the app and Robolectric leaves to the test: bound services hand out their
 * real binders, and started services receive their intents on the instance that runs.
 */
final class Host {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
    private static int startId;

    private Host() {
    }

    /** A device with storage mounted; ends the services of an earlier test and creates the bound services, so that bindService hands out their binders. */
    static void start() throws Exception {
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        running.clear();
        // the work they leave behind (a cache index save) was the earlier process's, not this one's
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // a new process: the broadcast manager of an earlier test, with its receivers, is gone
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        bindable(app, AudioService.class, "net.mivorio.dev260045.app804495.audio.action.START", "net.mivorio.dev260045.app804495.audio.action.PLAY");
        bindable(app, AudioCacheService.class, "net.mivorio.dev260045.app804495.AudioCache.action.START");
    }

    /** The service answers bindService for each of these actions (the bind intents the screens use). */
    private static void bindable(Application app, Class<? extends Service> type, String... actions) {
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        running.put(type.getName(), service);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), service.get().onBind(null));
        }
    }

    /** Starts the launcher's home screen and opens the named screen as a tap on its list does. */
    static ActivityController<? extends Activity> open(String screen) throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivityTest.launcherClass().asSubclass(Activity.class)).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        String title = home.getString(home.getResources().getIdentifier(screen + "_activity_title", "string", home.getPackageName()));
        int position = 0;
        while (!title.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) running.get(type.getName()).get();
    }

    /** Delivers the started intents and runs the loopers until nothing is left, for up to a few seconds. */
    static void run() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                busy = true;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = running.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    running.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
            if (!busy) {
                Thread.sleep(100);
                busy = !shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
