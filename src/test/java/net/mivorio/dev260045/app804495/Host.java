package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What Android does for the app and Robolectric leaves to the test: bound services hand out their
 * real binders, and started services receive their intents on the instance that runs; and the steps
 * the screen tests share (opening a screen, waiting, the list's rows and their menus, dialogs, texts).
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
        // a new process gets nothing the ended services started as they ended (the cache service's last index save)
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // a new process: the broadcast manager of an earlier test, with its receivers, is gone
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // nor are the cache maps it registered
        java.lang.reflect.Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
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

    /** Starts the manifest's launcher activity, the home screen. */
    static Activity home() throws Exception {
        return Robolectric.buildActivity(HomeActivityTest.launcherClass().asSubclass(Activity.class)).setup().get();
    }

    /** Starts the launcher's home screen and opens the named screen as a tap on its list does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(String screen) throws Exception {
        Activity home = home();
        ListView list = home.findViewById(android.R.id.list);
        String title = home.getString(home.getResources().getIdentifier(screen + "_activity_title", "string", home.getPackageName()));
        int position = 0;
        while (!title.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        return (ActivityController<T>) Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) running.get(type.getName()).get();
    }

    /** The running AudioService. */
    static AudioService player() {
        return service(AudioService.class);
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

    /** Runs the host until the condition holds, for up to 50 rounds, and asserts that it holds. */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            run();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The number of rows in the screen's list, 0 while it has no adapter. */
    static int rows(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
    }

    /** The screen's list, measured and laid out so that its rows have views. */
    static RecyclerView recycler(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** The view of the list's row at this position. */
    static View row(Activity screen, int position) {
        return recycler(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu, as a long press builds it. */
    static ContextMenuBuilder menu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /** The groups of the row's context menu entries, in order. */
    static List<Integer> groups(Activity screen, int position) {
        ContextMenuBuilder menu = menu(screen, position);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Chooses the row's context menu entry of this group on the screen; false if it has none or the screen does not handle it. */
    static boolean choose(Activity screen, int position, int group) {
        ContextMenuBuilder menu = menu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    /** Long-presses the row and picks the entry with this title (none for 0) from the menu dialog it shows; the entries' titles. */
    static List<String> pick(Activity screen, int position, int title) throws Exception {
        row(screen, position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        if (title != 0) {
            int i = titles.indexOf(screen.getString(title));
            assertTrue("no entry " + screen.getString(title), i >= 0);
            entries.performItemClick(null, i, i);
        }
        run();
        return titles;
    }

    /** The toolbar's menu entry with this id. */
    static MenuItem option(Activity screen, int id) {
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }

    /** The text of the TextView with this id under root. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id in the dialog. */
    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The view of the latest dialog. */
    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Whether the latest dialog shows and holds a view with this id. */
    static boolean dialogShows(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    /** Waits until the latest dialog shows a view with this id; the dialog's view. */
    static View shownDialog(int id) throws Exception {
        await(() -> dialogShows(id));
        return dialogView();
    }
}
