package com.m2.m2frame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): AppActivity in Robolectric with the stand-in server running. The agreement
 * is accepted, then the game script's calls in -Dcalls ("|" between them) are played:
 * "<name> <json>" goes to the channel (init, login, logout, share, pay, or an extenInter name);
 * "click <view id>" and "type <view id> <text>" act on the SDK screen in front. The bridge
 * stand-in prints every answer the script gets as "[script] ..."; each screen that opens is
 * printed with its views.
 */
public class Start extends GameTest {
    private final List<Activity> screens = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();

    @Test
    public void run() {
        startGame();
        screens.add(game);
        intents.add(null);
        for (String call : System.getProperty("calls", "").split("\\|")) {
            call = call.trim();
            if (call.isEmpty()) continue;
            System.out.println("[start] " + call);
            String[] part = call.split(" ", 2);
            String arg = part.length > 1 ? part[1] : "";
            Activity front = screens.get(screens.size() - 1);
            switch (part[0]) {
                case "init": channel().init(arg); break;
                case "login": channel().login(arg); break;
                case "logout": channel().logout(arg); break;
                case "share": channel().share(arg); break;
                case "pay": channel().pay(arg); break;
                case "click": click(front, id(front, arg)); break;
                case "type":
                    String[] field = arg.split(" ", 2);
                    type(front, id(front, field[0]), field.length > 1 ? field[1] : "");
                    break;
                default: channel().extenInter(part[0], arg);
            }
            settle();
        }
    }

    private int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Lets the SDK work for a second, opening the screens it starts and closing finished ones. */
    private void settle() {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && !next.getComponent().getClassName().equals(AppActivity.class.getName())) {
                Activity screen = Robolectric.buildActivity(load(next), next).setup().get();
                screens.add(screen);
                intents.add(next);
                System.out.println("[start] screen " + screen.getLocalClassName());
                print(screen.getWindow().getDecorView());
            }
            for (int i = screens.size() - 1; i > 0; i--) {
                Activity screen = screens.get(i);
                if (screen.isFinishing()) {
                    screens.remove(i);
                    Intent started = intents.remove(i);
                    System.out.println("[start] closed " + screen.getLocalClassName() + " result " + shadowOf(screen).getResultCode());
                    for (Activity to : new Activity[]{screens.get(i - 1), game}) {
                        try {
                            shadowOf(to).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                            break;
                        } catch (RuntimeException notStartedForResult) {
                            // started without a result, or by the game itself
                        }
                    }
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> load(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** One line per shown view with an id or a text, so the next call can name it. */
    private static void print(View view) {
        if (!view.isShown()) return;
        String id = view.getId() > 0 && view.getResources() != null ? entryName(view) : "";
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println("[start]   " + view.getClass().getSimpleName() + " " + id + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private static String entryName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noName) {
            return "";
        }
    }
}
