/*
 * Drives the app's first activity under Robolectric from a "|"-separated list of calls, keeping
 * its own stack of screens that follows Android's back stack. An instrumentation monitor records
 * every activity start into started. After each call, settle() runs the main looper in 20 ms steps
 * and drains started through open(). open() either hands the intent to an open screen, builds a
 * new activity, or pushes a screen outside the app. close() pops a screen, sends its result to the
 * activity that started it and resumes the one below. report() prints whatever is new, using
 * printed, notifications, logs and each screen's shown text so that nothing is printed twice.
 */
package com.m2.m2frame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.m2.motusdk.impl.ImplLoader;
import com.m2.motusdk.impl.M2SDK2;
import com.m2.motusdk.sdk.billing.StoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start (README): AppActivity in Robolectric with the stand-in server running, and the store
 * stand-in as the device's store once the game is up. The calls in -Dcalls ("|" between them) are
 * played in order: the game script's calls ("<name> <json>" to the channel, "java <class> <method>
 * <args>" for the public Java calls), the player's part ("click", "type", "code", "dialog", "back",
 * "link", "allow", "deny") and the device's ("wait", "return", "alarm", "app"). Every screen, dialog,
 * toast, permission request, alarm and notification that shows is printed; the bridge stand-in
 * prints every answer the script gets as "[script] ...".
 */
public class Start extends GameTest {

    /** An open screen: an activity of this app, or a screen outside it (only its intent). */
    private static class Screen {
        /**
         * Null for a screen outside the app, which then exists only as its intent.
         */
        ActivityController<? extends Activity> controller;
        /**
         * The intent that opened the screen; name() and answerPermissions() read it for outside
         * screens, where it is all there is.
         */
        Intent intent;
        /**
         * close() hands the result to this context only while it is still a screen on the stack.
         */
        Context starter;
        /**
         * Which part of the starter asked, as the shadow recorded it; may be null, and is passed
         * back when the result is dispatched.
         */
        String target;
        /**
         * Negative when no result was asked for; then close() dispatches nothing and open() sets
         * no calling activity.
         */
        int requestCode;
        /**
         * Keeps a controller from being paused or resumed twice; an outside screen only toggles
         * the flag.
         */
        boolean paused;
        /**
         * The text last printed for this screen. Empty means it has never been printed, which is
         * why close() prints a screen that opened and closed between two reports.
         */
        String shown = "";

        Activity activity() {
            return controller == null ? null : controller.get();
        }

        String name() {
            return controller != null ? activity().getLocalClassName()
                    : "outside screen " + (intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getAction());
        }

        void pause() {
            if (controller != null && !paused) controller.pause();
            paused = true;
        }

        void resume() {
            if (controller != null && paused) controller.resume();
            paused = false;
        }
    }

    /**
     * Bottom to top, so the last entry is the screen in front. Index 0 is the launched activity,
     * and settle() never closes it.
     */
    private final List<Screen> screens = new ArrayList<>();
    /** {the context that started it, the intent, who in it asked (or null), the request code}, in the order the app started them. */
    private final List<Object[]> started = Collections.synchronizedList(new ArrayList<>());
    /**
     * Compares by identity, so two dialogs, toasts or alarms that are equal are still each printed
     * once.
     */
    private final Set<Object> printed = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Notification id to the Notification object last printed; report() compares by reference to
     * spot a re-post.
     */
    private final Map<Integer, Notification> notifications = new HashMap<>();
    /**
     * How many ShadowLog entries have already been printed; printLogs() starts from here.
     */
    private int logs;

    @Test
    public void run() throws Exception {
        // The monitor returns null, so it never intercepts a start. It only copies what the shadow
        // recorded, and the start goes on as usual.
        InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent, Bundle options) {
                // the shadow has just noted who asked and the request code: the result goes there
                Object asked = call(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "getTargetAndRequestCodeForIntent", intent);
                // target and requestCode are private fields of the shadow's record, so they are
                // read reflectively.
                started.add(new Object[]{who, intent, field(asked, "target"), field(asked, "requestCode")});
                return null;
            }
        });
        launch();
        // The controller left by launch() becomes the bottom screen; open() and close() need it
        // there as the screen below everything else.
        Screen first = new Screen();
        first.controller = controller;
        screens.add(first);
        // The app settles before the store is installed, so the store only takes over once the
        // game is up.
        settle();
        StoreStandIn.install();
        // An empty property splits into one empty string, which the next check skips.
        for (String call : System.getProperty("calls", "").split("\\|")) {
            call = call.trim();
            // Once the game is finishing, every remaining call is skipped without a message.
            if (call.isEmpty() || game.isFinishing()) continue;
            say(call);
            // For "type phone 12345", part[0] is "type" and arg is "phone 12345"; field then
            // splits arg once more into "phone" and "12345".
            String[] part = call.split(" ", 2);
            String arg = part.length > 1 ? part[1] : "";
            String[] field = arg.split(" ", 2);
            // Null when the top screen is outside the app, so click, type, code and link then say
            // that no screen is in front.
            Activity front = front().activity();
            switch (part[0]) {
                case "init": channel().init(arg); break;
                case "login": channel().login(arg); break;
                case "logout": channel().logout(arg); break;
                case "share": channel().share(arg); break;
                case "pay": channel().pay(arg); break;
                case "click":
                    View view = view(front, arg);
                    // the touch goes to the nearest view that takes clicks, as on a row without an id
                    while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    if (view != null && !view.isEnabled()) say(arg + " is disabled: the touch does nothing");
                    else if (view != null) view.performClick();
                    break;
                case "type": type(front, field[0], field.length > 1 ? field[1] : ""); break;
                case "code":
                    // For "code codeInput user@host", field[0] names the view to fill and field[1]
                    // is the address whose last code the server hands back.
                    String code = server.lastCode(field.length > 1 ? field[1] : "");
                    if (code == null) say("no code was sent to " + (field.length > 1 ? field[1] : ""));
                    else type(front, field[0], code);
                    break;
                case "dialog": clickInDialog(arg); break;
                case "back": back(); break;
                case "link":
                    View page = view(front, field[0]);
                    if (page instanceof WebView) {
                        WebView web = (WebView) page;
                        String url = field.length > 1 ? field[1] : "";
                        // The page's WebViewClient sees the URL first, and the page loads only
                        // when the client does not take it over.
                        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
                    }
                    break;
                case "allow": case "deny": answerPermissions(part[0].equals("allow")); break;
                // Seconds as a decimal: "wait 1.5" runs the looper clock for 1500 ms.
                case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000))); break;
                case "return":
                    // An app screen sets its result and finishes, and the finishing scan in
                    // settle() closes it with that result. An outside screen is closed directly
                    // with no data.
                    if (front != null) {
                        front.setResult(Integer.parseInt(arg));
                        front.finish();
                    } else {
                        close(screens.size() - 1, Integer.parseInt(arg), null);
                    }
                    break;
                case "alarm":
                    AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
                    // Only the earliest scheduled alarm fires, and each "alarm" call fires one.
                    ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
                    if (next == null) say("no alarm is set");
                    else shadowOf(alarms).fireAlarm(next);
                    break;
                case "java": callJava(arg); break;
                case "app": install(arg); break;
                // Any first word that is not listed above goes to the channel as an extension
                // call, with the rest of the call as its argument.
                default: channel().extenInter(part[0], arg);
            }
            // Every call is followed by a settle, so the next call sees the screens and dialogs
            // the last one brought up.
            settle();
        }
    }

    private void say(String line) {
        // Pending logs are printed first, so log lines and [start] lines keep the order in which
        // they happened.
        printLogs();
        System.out.println("[start] " + line);
    }

    /** The app's and its libraries' logs since the last look; Robolectric's own lifecycle notes left out. */
    private void printLogs() {
        List<ShadowLog.LogItem> logged = ShadowLog.getLogs();
        // Only entries after the last printed count are walked, and the count then moves to the
        // end.
        for (ShadowLog.LogItem item : logged.subList(logs, logged.size())) {
            if (!item.tag.equals("LifecycleMonitor") && !item.tag.equals("WindowOnBackDispatcher")) {
                // The item's priority picks one letter from the string, shown before the tag.
                System.out.println("[log] " + "??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
            }
        }
        logs = logged.size();
    }

    private Screen front() {
        // The top of the stack; this is an outside screen when the app started something it does
        // not own.
        return screens.get(screens.size() - 1);
    }

    /** The view of that id on the screen in front, or null (said) when it is not shown there. */
    private View view(Activity front, String name) {
        if (front == null) {
            say("no screen of this app is in front");
            return null;
        }
        // An id that neither the app nor android defines resolves to 0, and the view is then
        // treated as not shown.
        View view = front.findViewById(id(front, name));
        if (view == null || !view.isShown()) {
            say(name + " is not shown");
            return null;
        }
        return view;
    }

    private void type(Activity front, String name, String text) {
        View view = view(front, name);
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    private static int id(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        // The app's own ids are tried first, then the platform's, so names such as a list's "list"
        // still resolve.
        return id != 0 ? id : context.getResources().getIdentifier(name, "id", "android");
    }

    private static Dialog dialogInFront() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog back, because closed dialogs stay in the shadow's
        // list.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private void clickInDialog(String name) {
        Dialog dialog = dialogInFront();
        // The id resolves against the dialog's own context, and a missing dialog and a missing
        // view produce the same message.
        View view = dialog == null ? null : dialog.findViewById(id(dialog.getContext(), name));
        if (view == null) say("no dialog in front shows " + name);
        else if (!view.isEnabled()) say(name + " is disabled: the touch does nothing");
        else view.performClick();
    }

    /** The back key goes to the dialog in front, else to the screen in front; outside it cancels. */
    private void back() {
        Dialog dialog = dialogInFront();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (front().activity() != null) {
            front().activity().onBackPressed();
        } else {
            close(screens.size() - 1, Activity.RESULT_CANCELED, null);
        }
    }

    /** Answers the system's permission dialog in front; its result reaches the activity that asked, as Android hands it on. */
    private void answerPermissions(boolean allow) {
        Screen dialog = front();
        // The front screen must be outside the app and carry the permission request action; a
        // screen of the app is never answered this way.
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent == null ? null : dialog.intent.getAction()) || dialog.controller != null) {
            say("no permission request is in front");
            return;
        }
        String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every permission gets the same answer: allowing two names gives two PERMISSION_GRANTED
        // entries.
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting on the application means later permission checks by the app also see the grant;
        // a denial changes nothing there.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The extras match what the system sends back, so close() dispatches them to the
        // requesting activity and its target.
        close(screens.size() - 1, Activity.RESULT_OK, data);
    }

    private Screen screenOf(Object activity) {
        for (Screen screen : screens) {
            // Compares by identity; a starter that is not an open activity, such as the
            // application, yields null and receives no result.
            if (screen.activity() == activity) return screen;
        }
        return null;
    }

    /**
     * "java <class> <method> <args>": a public method with the script's arguments, static or on the
     * object the app holds for that class (the game's channel, the SDK's implementation of M2SDK2,
     * or what the class's getInstance() returns).
     */
    private void callJava(String arg) throws Exception {
        // For "Foo bar {"a": 1} 3" the parts are Foo, bar, {"a": 1} and 3, so the JSON stays one
        // argument.
        List<String> args = split(arg);
        String name = args.remove(0);
        String method = args.remove(0);
        Class<?> type = null;
        // The name is tried as given, then in the app's package, then in its notification package;
        // the first class found wins.
        for (String prefix : new String[]{"", "com.m2.m2frame.", "com.m2.m2frame.notification."}) {
            try {
                type = Class.forName(prefix + name);
                break;
            } catch (ClassNotFoundException tryNext) {
                // the next package
            }
        }
        Object held = null;
        // The held object is chosen in this order. Without any held object, only static methods
        // can match below.
        if (type == M2SDK2.class) {
            held = ImplLoader.getDefaultImpl();
        } else if (type != null && type.isInstance(channel())) {
            held = channel();
        } else if (type != null) {
            try {
                held = type.getMethod("getInstance").invoke(null);
            } catch (NoSuchMethodException noInstance) {
                // static methods only
            }
        }
        // The first public method whose name matches and whose count of script-filled parameters
        // equals the argument count is called. Overloads with the same count depend on the order
        // of getMethods().
        for (Method m : type == null ? new Method[0] : type.getMethods()) {
            Class<?>[] params = m.getParameterTypes();
            // Context and callback parameters are filled here and not by the script, so they do
            // not count toward the argument count.
            long given = Arrays.stream(params).filter(p -> !Context.class.isAssignableFrom(p) && !isCallback(p)).count();
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            if (!m.getName().equals(method) || given != args.size() || !isStatic && held == null) continue;
            Object[] values = new Object[params.length];
            for (int i = 0, a = 0; i < params.length; i++) {
                // Context parameters get the game, callbacks get a printing proxy, and each other
                // parameter takes the next script argument in order.
                values[i] = Context.class.isAssignableFrom(params[i]) ? game : isCallback(params[i]) ? printing(params[i]) : value(params[i], args.get(a++));
            }
            // An exception thrown by the method leaves run() wrapped in InvocationTargetException
            // and ends the test.
            Object result = m.invoke(isStatic ? null : held, values);
            say(name + "." + method + (m.getReturnType() == void.class ? " is called" : " returns " + result));
            return;
        }
        say("no public " + name + "." + method + " takes " + args.size() + " arguments");
    }

    private static boolean isCallback(Class<?> type) {
        // Only the app's own interfaces count as callbacks; platform interfaces such as Runnable
        // are expected from the script.
        return type.isInterface() && type.getName().startsWith("com.m2.");
    }

    /** A callback that prints each call it receives, with its arguments. */
    private Object printing(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                // Object's methods are answered here: equals is identity, hashCode is the identity
                // hash and toString is the interface's simple name.
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            List<String> shown = new ArrayList<>();
            // Strings are quoted by JSON rules, so an empty or padded string stays visible; other
            // values print through String.valueOf.
            for (Object value : args == null ? new Object[0] : args) shown.add(value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value));
            say("callback " + type.getSimpleName() + "." + m.getName() + "(" + String.join(", ", shown) + ")");
            // Every callback method receives null as its return value.
            return null;
        });
    }

    /** The script's text as a value of that type; "code:<phone or e-mail>" is the code the server last sent there. */
    private Object value(Class<?> type, String text) throws Exception {
        // Primitive and JSON parameters parse the whole text. Only for other types are the "code:"
        // and quote prefixes looked at.
        if (type == int.class) return Integer.parseInt(text);
        if (type == long.class) return Long.parseLong(text);
        if (type == boolean.class) return Boolean.parseBoolean(text);
        if (type == double.class) return Double.parseDouble(text);
        if (type == JSONObject.class) return new JSONObject(text);
        if (type == JSONArray.class) return new JSONArray(text);
        // "code:user@host" becomes the last code the server sent to user@host, or null when none
        // was sent.
        if (text.startsWith("code:")) return server.lastCode(text.substring(5));
        // Quoted text is read as a JSON string: "a b" becomes a b, with JSON escapes decoded.
        if (text.startsWith("\"")) return new JSONArray("[" + text + "]").getString(0);
        return text;
    }

    /** "app <package>[/<activity>]": another app on the device; the activity given takes images sent to it. */
    private void install(String arg) throws Exception {
        String[] app = arg.split("/", 2);
        ShadowPackageManager device = shadowOf(game.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = app[0];
        device.installPackage(info);
        if (app.length > 1) {
            // createRelative completes a class starting with ".": "com.x/.Share" names
            // com.x/com.x.Share.
            ComponentName share = ComponentName.createRelative(app[0], app[1]);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            device.addActivityIfNotPresent(share);
            device.addIntentFilterForActivity(share, filter);
        }
        say(arg + " is installed");
    }

    /** The arguments, split at spaces outside JSON. */
    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder part = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"') quoted = !quoted;
            // Brackets inside quotes do not change the depth, so a "}" inside a JSON string does
            // not end the argument early.
            if (!quoted && (c == '{' || c == '[')) depth++;
            if (!quoted && (c == '}' || c == ']')) depth--;
            if (c == ' ' && depth == 0 && !quoted) {
                // Runs of spaces produce no empty parts.
                if (part.length() > 0) parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        if (part.length() > 0) parts.add(part.toString());
        return parts;
    }

    /** Lets the app work for a second of the device's clock, doing what Android does with what it starts and finishes. */
    private void settle() {
        // At most 50 ticks of 20 ms, which is one second of looper clock; it stops early once the
        // game is finishing.
        for (int tick = 0; tick < 50 && !game.isFinishing(); tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Starts are taken one at a time, and starts made while a screen opens are appended
            // and handled in the same pass.
            while (!started.isEmpty()) {
                Object[] next = started.remove(0);
                open((Context) next[0], (Intent) next[1], (String) next[2], (Integer) next[3]);
                idle();
            }
            // Walks from the top down to index 1, so closing a screen never shifts one that has
            // not been checked yet.
            for (int i = screens.size() - 1; i > 0; i--) {
                Activity activity = screens.get(i).activity();
                if (activity != null && activity.isFinishing()) {
                    close(i, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
            report();
            try {
                // Real time passes too, for work that does not run on the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the settle at once, without the closing report.
                return;
            }
        }
        if (game.isFinishing()) say("the game has closed");
        report();
    }

    /**
     * Opens what the app started: an open screen of the same class takes the intent when the
     * flags or its launch mode say so (CLEAR_TOP closes the screens above it); an intent that no
     * activity of this app takes opens a screen outside the app.
     */
    private void open(Context who, Intent intent, String target, int requestCode) {
        // Null when no activity takes the intent, which makes it a screen outside the app.
        ActivityInfo info = intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0);
        boolean ours = info != null && info.packageName.equals(RuntimeEnvironment.getApplication().getPackageName());
        if (ours) {
            // singleTask counts as CLEAR_TOP. Every launch mode except standard counts as
            // SINGLE_TOP, so singleTask gets both: the screens above close and the existing one
            // takes the intent.
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
            for (int i = screens.size() - 1; i >= 0; i--) {
                Activity open = screens.get(i).activity();
                // Searches from the top. Without CLEAR_TOP, only a match at the very top reuses a
                // screen.
                if (open != null && open.getClass().getName().equals(info.name) && (clearTop || singleTop && i == screens.size() - 1)) {
                    while (screens.size() > i + 1) close(screens.size() - 1, Activity.RESULT_CANCELED, null);
                    if (singleTop) {
                        screens.get(i).pause();
                        screens.get(i).controller.newIntent(intent);
                        screens.get(i).resume();
                        say("screen " + open.getLocalClassName() + " takes the intent");
                        return;
                    }
                    // With CLEAR_TOP in standard mode, the old instance finishes and a fresh one
                    // is built in its place below.
                    open.finish();
                    close(i, Activity.RESULT_CANCELED, null);
                    break;
                }
            }
        }
        Screen screen = new Screen();
        screen.intent = intent;
        screen.starter = who;
        screen.target = target;
        screen.requestCode = requestCode;
        // The current front pauses before the new screen is pushed, as Android pauses an activity
        // before the next one starts.
        front().pause();
        screens.add(screen);
        if (ours) {
            try {
                screen.controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
                // A calling activity is set only when a result was asked for, so
                // getCallingActivity() is null otherwise.
                if (requestCode >= 0 && who instanceof Activity) shadowOf(screen.activity()).setCallingActivity(((Activity) who).getComponentName());
                screen.controller.setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            say("permission request " + Arrays.toString(intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + ": allow or deny");
        } else {
            // For a chooser, the intent inside is printed instead of the chooser's own extras.
            Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            String shown = chosen == null ? " " + intent.getExtras() : " of " + chosen + " " + chosen.getExtras();
            say(screen.name() + shown + " (answer it with return <result code> or back)");
        }
    }

    /** Closes screen i with this result, which goes to the activity that started it, and resumes the screen below. */
    private void close(int i, int resultCode, Intent data) {
        // The screen is removed first, so front() below already refers to the screen underneath.
        Screen screen = screens.remove(i);
        if (screen.controller != null && screen.shown.isEmpty()) show(screen);
        say("closed " + screen.name() + " result " + resultCode);
        if (screen.controller != null) screen.activity().finish();
        screen.pause();
        // The result reaches the starter only if it is still open and asked for one; it goes to
        // the part recorded as target.
        if (screenOf(screen.starter) != null && screen.requestCode >= 0) {
            shadowOf((Activity) screen.starter).internalCallDispatchActivityResult(screen.target, screen.requestCode, resultCode, data);
        }
        // Only closing the top screen uncovers another, so a screen closed lower down resumes
        // nothing.
        if (i == screens.size()) front().resume();
        // Stop and destroy come last, after the result is delivered and the screen below has
        // resumed.
        if (screen.controller != null) screen.controller.stop().destroy();
    }

    /** Prints what has come up since the last look: screens that changed, dialogs, toasts, permission requests, alarms, notifications. */
    private void report() {
        printLogs();
        for (Screen screen : screens) {
            if (screen.activity() != null) show(screen);
        }
        // Walks a copy of the shown dialogs, and each one is printed once, the first time it is
        // seen showing.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing() && printed.add(dialog)) {
                StringBuilder lines = new StringBuilder();
                print(dialog.getWindow().getDecorView(), lines);
                say("dialog " + dialog.getClass().getSimpleName() + "\n" + lines.toString().trim());
            }
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast's text is read from the shadow's private field, since a toast built with
            // text has no view to print.
            if (printed.add(toast)) say("toast \"" + field(shadowOf(toast), "text") + "\"");
        }
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (printed.add(alarm)) {
                // Seconds until the trigger by the wall clock, truncated: a trigger 90500 ms away
                // prints 90 s. The printed text is the pending intent's "extra" string.
                say("alarm set for " + Instant.ofEpochMilli(alarm.triggerAtTime) + " (in " + (alarm.triggerAtTime - System.currentTimeMillis()) / 1000
                        + " s): " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("extra"));
            }
        }
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Integer> active = new HashSet<>();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // put returns the previous object, so a new id or a different Notification object is
            // printed, and a re-post of the same object is not.
            if (notifications.put(posted.getId(), notification) != notification) {
                say("notification " + posted.getId() + " \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                        + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) + "\" number " + notification.number);
            }
            active.add(posted.getId());
        }
        // Ids no longer active are dropped and reported; the loop walks a copy of the keys because
        // it removes from the map.
        for (Integer id : new ArrayList<>(notifications.keySet())) {
            if (!active.contains(id)) {
                notifications.remove(id);
                say("notification " + id + " removed");
            }
        }
    }

    /** Prints the screen's views the first time, and after that the lines that came and went. */
    private void show(Screen screen) {
        StringBuilder lines = new StringBuilder();
        print(screen.activity().getWindow().getDecorView(), lines);
        if (screen.shown.isEmpty()) {
            say(screen.name() + " shows\n" + lines.toString().trim());
        } else if (!lines.toString().equals(screen.shown)) {
            // Lines are matched one occurrence at a time. For before A, B, B and now B, C, C has
            // come and A and B are gone.
            List<String> before = Arrays.asList(screen.shown.split("\n"));
            List<String> now = Arrays.asList(lines.toString().split("\n"));
            List<String> come = new ArrayList<>(now);
            List<String> gone = new ArrayList<>(before);
            before.forEach(come::remove);
            now.forEach(gone::remove);
            if (!come.isEmpty()) say(screen.name() + " now shows\n" + String.join("\n", come));
            if (!gone.isEmpty()) say(screen.name() + " no longer shows\n" + String.join("\n", gone));
        }
        // Saved even when nothing changed, so the next call compares against what is on the screen
        // now.
        screen.shown = lines.toString();
    }

    private static Object field(Object owner, String name) {
        try {
            // Looks only on the object's own class, not its superclasses; any failure ends the
            // test with an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object call(Object owner, String name, Intent arg) {
        try {
            // The method must be declared on the object's own class and take exactly one Intent.
            Method m = owner.getClass().getDeclaredMethod(name, Intent.class);
            m.setAccessible(true);
            return m.invoke(owner, arg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** One line per shown view with an id or a text, so the next call can name it. */
    private static void print(View view, StringBuilder lines) {
        // A hidden view and everything under it are skipped, matching what view() and clicks
        // accept.
        if (!view.isShown()) return;
        // Only positive ids are looked up, and a view whose id has no resource name shows no id.
        String id = view.getId() > 0 && view.getResources() != null ? entryName(view) : "";
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // A WebView shows the last URL it loaded, and the "link" call names it by its id.
        if (view instanceof WebView) text = "page " + shadowOf((WebView) view).getLastLoadedUrl();
        if (!id.isEmpty() || !text.isEmpty()) {
            lines.append("[start]   ").append(view.getClass().getSimpleName()).append(" ").append(id)
                    .append(text.isEmpty() ? "" : " \"" + text + "\"").append(view.isEnabled() ? "" : " (disabled)").append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), lines);
        }
    }

    private static String entryName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noName) {
            // Ids made at runtime have no entry name, and the lookup then throws, so the id is
            // left blank.
            return "";
        }
    }
}
