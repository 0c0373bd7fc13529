package com.qihoo.safe.connect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import com.qihoo360.pushsdk.support.PushToken;

import standin.AccountServer;
import standin.PushServer;

/**
 * The program's start under Robolectric, the host here: Android's part is played by Robolectric,
 * which creates the Application class the manifest names; this then launches the activity the
 * package manager gives as the launcher and prints the screen. The stand-in servers from stubs/
 * come up first, at the addresses the app's settings default to. Robolectric only records the
 * services the app asks Android to start: the start creates and starts each of them, as Android
 * does, and holds them while the program runs. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        PushServer push = PushServer.start(0);
        AccountServer server = AccountServer.start(8360);
        server.loadSetup("stubs/standin/standin.properties");
        server.setPushServer(push);
        server.setPushAppId(2001);
        Activity activity = launch();
        System.out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
        StandIns.waitFor("the push client's bind", () -> push.isBound(PushToken.get(activity)));
        System.out.println("== services: " + services.keySet()
                + ", NetworkStateService: network up = " + AppState.getInstance().initialized);
    }

    /** The running services, as Android holds them: by class name, for the current application. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesApp;
    private static int startId;

    /** Builds, starts and resumes the launcher activity, as Android does for a tap on the icon. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        startServices();
        return activity;
    }

    /**
     * Android's part for startService: each service asked for since the last call is created once
     * and given the start command; the created ones stay referenced while the program runs.
     */
    @SuppressWarnings("unchecked")
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesApp) {
            services.clear();
            servicesApp = app;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null) {
                continue; // the app names its services; an intent no service of the manifest took starts nothing
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    public static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}
