package com.jalrizo.bngjtdgjjdnme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Android host for the screens' tests: joins the app's parts as Android does. It binds the
 * screens to the real AudioService and AudioCacheService, runs every service the app starts
 * (IntentServices synchronously), plays media on Robolectric's MediaPlayer shadow (every track
 * 10 s, prepared in 100 ms), and serves the playlists' hosts from the stubs/ server.
 */
final class AppHost {
    static final int TRACK_MILLIS = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server;
    /** The stubs/ folder the server serves: a copy, which a test may change. */
    final File stubs;
    private final Map<Class<?>, ServiceController<? extends Service>> services =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private final boolean portChosen;
    private final List<Intent> bindIntents = new ArrayList<Intent>();
    private int startId;

    AppHost() throws Exception {
        stubs = Files.createTempDirectory("stubs").toFile();
        final Path from = new File("stubs").toPath();
        Files.walk(from).forEach(new Consumer<Path>() {
            @Override
            public void accept(Path path) {
                try {
                    Files.copy(path, stubs.toPath().resolve(from.relativize(path).toString()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        System.setProperty(StubServer.DIR_PROPERTY, stubs.getPath());
        // Any free port, unless one is asked for
        portChosen = System.getProperty(StubServer.PORT_PROPERTY) == null;
        if (portChosen) {
            System.setProperty(StubServer.PORT_PROPERTY, "0");
        }
        server = StubServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100);
            }
        });
        // The cache first: AudioService binds it when it is created
        bind(new Intent(app, AudioCacheService.class));
        bind(new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, app, AudioService.class));
    }

    void stop() {
        server.stop();
        if (portChosen) {
            System.clearProperty(StubServer.PORT_PROPERTY);
        }
        System.clearProperty(StubServer.DIR_PROPERTY);
        System.clearProperty(StubServer.URL_PROPERTY);
    }

    /** The screens in the build: the audio activities the manifest declares. */
    static List<Object[]> screens() throws Exception {
        List<Object[]> screens = new ArrayList<Object[]>();
        String manifest = new String(java.nio.file.Files.readAllBytes(
                new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
        Matcher m = Pattern.compile("android:name=\"\\.(Audio\\d+)\"").matcher(manifest);
        while (m.find()) {
            screens.add(new Object[] { m.group(1) });
        }
        return screens;
    }

    private void bind(Intent intent) {
        bindIntents.add(intent);
        Service service = service(intent.getComponent().getClassName()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    /** The app's one instance of a (non-intent) service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(String className) {
        try {
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                services.put(type, controller);
            }
            return (ServiceController<T>) controller;
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    AudioService player() {
        return this.<AudioService>service(AudioService.class.getName()).get();
    }

    /** Opens a screen as a user does: taps its title in the launcher. */
    ActivityController<? extends Activity> open(String screen) throws Exception {
        String title = app.getString(app.getResources().getIdentifier(
                screen + "_activity_title", "string", app.getPackageName()));
        ListView list = launcherList(Robolectric.setupActivity(MainActivity.class));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                return open(i);
            }
        }
        throw new AssertionError(screen + " is not in the launcher");
    }

    /** Opens the screen at a position of the launcher's list, as a tap on it does. */
    ActivityController<? extends Activity> open(int position) throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        shadowOf(launcherList(launcher)).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
        run();
        return controller;
    }

    /**
     * Turns a screen as a rotation does. Android saves the dialogs that the screen showed through
     * showDialog with its state, and prepares and shows them again on the new instance; Robolectric's
     * showDialog keeps them apart, so they are handed to Android before the turn and back after it.
     */
    void turn(ActivityController<? extends Activity> controller) throws Exception {
        Map<Integer, Dialog> shown = ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
        SparseArray<Object> managed = new SparseArray<Object>();
        for (Map.Entry<Integer, Dialog> dialog : shown.entrySet()) {
            Object md = ReflectionHelpers.callConstructor(Class.forName("android.app.Activity$ManagedDialog"));
            ReflectionHelpers.setField(md, "mDialog", dialog.getValue());
            managed.put(dialog.getKey(), md);
        }
        ReflectionHelpers.setField(controller.get(), "mManagedDialogs", managed);
        controller.recreate();
        managed = ReflectionHelpers.getField(controller.get(), "mManagedDialogs");
        shown = ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
        for (int i = 0; (managed != null) && (i < managed.size()); i++) {
            shown.put(managed.keyAt(i), ReflectionHelpers.<Dialog>getField(managed.valueAt(i), "mDialog"));
        }
    }

    static ListView launcherList(MainActivity launcher) {
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Lets the app run: the main looper and the services it started, for 200 ms of its time. */
    void run() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the app until a condition holds (at most 10 s of real time). */
    void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run();
        }
    }

    private void deliver(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return;
        }
        for (Intent bound : bindIntents) {
            // Robolectric lists a bindService among the started services
            if (bound.filterEquals(intent)) {
                return;
            }
        }
        Class<?> type = Class.forName(component.getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            IntentService service = (IntentService) Robolectric.buildIntentService(
                    type.asSubclass(IntentService.class), intent).create().get();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
        else {
            service(type.getName()).withIntent(intent).startCommand(0, ++startId);
        }
    }
}
