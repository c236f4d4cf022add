/*
 * Runs the app as an interactive session on a desktop JVM. main sets the API address as a system
 * property, starts a daemon thread that feeds stdin lines into a shared queue, and runs Session
 * through JUnit so Robolectric provides the Android environment. Session writes the address into
 * the app's preferences and launches MainActivity in an AndroidHost. It then loops: each command
 * acts on the views of a showing dialog or the front activity, found by resource id name or shown
 * text, and is followed by 300 ms of pumping. Idle gaps pump one turn. The process exits with 0
 * only when the session passes.
 */
package ru.quarezo.privacydot.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.quarezo.privacydot.tileservice.QuickConnectionTile;
import ru.quarezo.privacydot.views.Main.MainActivity;

/**
 * The app's start on this machine: it points the app at the API given on the command line,
 * launches MainActivity in Robolectric and takes a person's input, one command a line:
 * tap ID-OR-TEXT, type ID TEXT, back, refresh, tile, allow, deny, wait SECONDS, show, quit.
 */
public class AppLauncher {
    /** Kept in the system properties: Robolectric's sandbox loads its own copy of this class. */
    private static final String INPUT = "privacydot.input";

    /**
     * The queue object itself sits in the Properties map, not a string, so the sandbox's copy of
     * this class reaches the very queue that main fills.
     */
    @SuppressWarnings("unchecked")
    private static BlockingQueue<String> input() {
        return (BlockingQueue<String>) System.getProperties().get(INPUT);
    }

    public static void main(String[] args) throws Exception {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        System.getProperties().put(INPUT, input);
        // With no argument the API is a local address on port 8443; Session copies this property
        // into the preferences.
        System.setProperty("privacydot.api", args.length > 0 ? args[0] : "https://127.0.0.1:8443");
        // Each stdin line goes into the queue. At end of input, or on a read error, quit is added,
        // so the session ends when the input does.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.put(line);
                }
            } catch (Exception ignored) {
            }
            input.add("quit");
        }, "stdin");
        // A daemon thread, so a reader blocked on stdin does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        // RobolectricTestRunner builds the Android sandbox for Session; any failure prints its
        // stack trace and makes the exit code 1.
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox: the host's main thread. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp")
    public static class Session {
        private AndroidHost host;
        /**
         * Bound on the first tile command and reused afterwards.
         */
        private QuickConnectionTile tile;
        /**
         * Numbers the screenshot files: screen-1.png, screen-2.png and so on.
         */
        private int pictures = 0;

        @Test
        public void run() throws Exception {
            Context context = org.robolectric.RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the value is stored under main_api_value before
            // MainActivity is launched.
            context.getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE).edit()
                    .putString("main_api_value", System.getProperty("privacydot.api")).commit();
            // With PRIVACYDOT_LOG set, Robolectric's log output goes to that file with autoflush
            // on.
            if (System.getenv("PRIVACYDOT_LOG") != null) {
                org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new FileOutputStream(System.getenv("PRIVACYDOT_LOG")), true);
            }
            host = new AndroidHost(System.out::println);
            host.launch(MainActivity.class);
            System.out.println("Started. Commands: tap ID-OR-TEXT, type ID TEXT, back, refresh, tile, allow, deny, wait SECONDS, show, quit");
            while (true) {
                // Waits up to 100 ms; with no line, one pump turn keeps the app running between
                // commands.
                String line = input().poll(100, TimeUnit.MILLISECONDS);
                if (line == null) {
                    host.pump(Duration.ZERO);
                    continue;
                }
                line = line.trim();
                // Blank lines and lines starting with # are skipped without an echo, so a script
                // fed on stdin can carry notes.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                if (line.equals("quit")) {
                    return;
                }
                // A failing command prints its exception and the session goes on.
                try {
                    command(line);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                // About 300 ms of pumping after each command, so its effects have happened before
                // the next line is read.
                host.pump(Duration.ofMillis(300));
            }
        }

        private void command(String line) throws Exception {
            // Splits off the first word and keeps the rest, spaces included, as the argument. For
            // example, "type name some text" gives type and "name some text"; type then splits
            // again into the id name and the text "some text".
            String[] words = line.split("\\s+", 2);
            String argument = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "tap":
                    tap(argument);
                    break;
                case "type": {
                    String[] idAndText = argument.split("\\s+", 2);
                    View view = find(idAndText[0]);
                    if (!(view instanceof EditText)) {
                        System.out.println("! no field " + idAndText[0]);
                        return;
                    }
                    ((EditText) view).setText(idAndText.length > 1 ? idAndText[1] : "");
                    break;
                }
                case "back":
                    // back cancels a showing dialog first, otherwise it goes to the front
                    // activity; with no screen it does nothing.
                    Dialog dialog = showingDialog();
                    if (dialog != null) {
                        dialog.cancel();
                    } else if (host.current() != null) {
                        host.current().onBackPressed();
                    }
                    break;
                case "refresh": {
                    View view = findAll(root(), v -> v instanceof SwipeRefreshLayout).stream().findFirst().orElse(null);
                    if (view == null) {
                        System.out.println("! nothing to refresh here");
                        return;
                    }
                    // The listener is read by reflection from SwipeRefreshLayout's private field
                    // mListener and called directly. setRefreshing(true) shows the spinner first,
                    // as a swipe would, since it does not call the listener itself.
                    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
                    listener.setAccessible(true);
                    ((SwipeRefreshLayout) view).setRefreshing(true);
                    ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
                    break;
                }
                case "tile":
                    // Bound once; every tile command then calls onStartListening and onClick, as
                    // opening the panel and tapping the tile would.
                    if (tile == null) {
                        tile = host.bindTile(QuickConnectionTile.class);
                    }
                    tile.onStartListening();
                    tile.onClick();
                    break;
                case "allow":
                case "deny":
                    // Without a pending consent dialog the answer is refused with a message.
                    if (!host.consentAsked()) {
                        System.out.println("! no consent dialog is open");
                        return;
                    }
                    host.answerConsent(words[0].equals("allow"));
                    break;
                case "wait":
                    // Seconds may be fractional: 1.5 gives 1500 ms of pumping.
                    host.pump(Duration.ofMillis((long) (Double.parseDouble(argument) * 1000)));
                    break;
                case "show":
                    show();
                    break;
                default:
                    System.out.println("! unknown command " + words[0]);
            }
        }

        /**
         * Only the latest dialog counts, and only while it is showing.
         */
        private Dialog showingDialog() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        }

        /**
         * A showing dialog's window is searched instead of the activity's; null when there is
         * neither.
         */
        private View root() {
            Dialog dialog = showingDialog();
            if (dialog != null) {
                return dialog.getWindow().getDecorView();
            }
            Activity activity = host.current();
            return activity == null ? null : activity.getWindow().getDecorView();
        }

        /**
         * Returns the first match in depth-first order, parent before children. A view matches by
         * its resource entry name or, for a TextView, by its trimmed text ignoring case. Views
         * that are not shown never match.
         */
        private View find(String idOrText) {
            List<View> matches = findAll(root(), v -> v.isShown() && (idOrText.equals(idName(v))
                    || (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(idOrText))));
            return matches.isEmpty() ? null : matches.get(0);
        }

        private void tap(String idOrText) {
            View view = find(idOrText);
            if (view == null) {
                System.out.println("! nothing to tap: " + idOrText);
                return;
            }
            // A row's text is not what takes the tap: the nearest clickable view or list row does.
            View target = view;
            // Climbs until a clickable view. A list view found on the way gets an item click at
            // that child's position and id instead, so tapping a row's text clicks the row.
            while (!target.isClickable() && target.getParent() instanceof View) {
                ViewParent parent = target.getParent();
                if (parent instanceof AbsListView) {
                    AbsListView list = (AbsListView) parent;
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                    return;
                }
                target = (View) parent;
            }
            // With no clickable ancestor, the topmost view reached gets the click.
            target.performClick();
        }

        /**
         * Ids with a zero top byte, such as those from View.generateViewId, have no resource name.
         * Those ids, NO_ID and failed lookups all give an empty string.
         */
        private static String idName(View view) {
            if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) {
                return "";
            }
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Pre-order recursive walk collecting every view that passes the test; a null root gives
         * an empty list.
         */
        private static List<View> findAll(View view, java.util.function.Predicate<View> test) {
            List<View> found = new ArrayList<>();
            if (view == null) {
                return found;
            }
            if (test.test(view)) {
                found.add(view);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    found.addAll(findAll(group.getChildAt(i), test));
                }
            }
            return found;
        }

        /**
         * Prints the front activity's simple class name and title, then each shown text with its
         * id name, or its hint in parentheses when the text is empty. Errors, the tile's state and
         * a picture follow.
         */
        private void show() {
            Activity activity = host.current();
            System.out.println("== " + (activity == null ? "no screen" : activity.getClass().getSimpleName()
                    + (activity.getTitle() == null ? "" : " (" + activity.getTitle() + ")")));
            View root = root();
            for (View view : findAll(root, v -> v.isShown() && v instanceof TextView)) {
                TextView text = (TextView) view;
                String value = text.getText().toString();
                // Empty text views without a hint are left out.
                if (value.isEmpty() && text.getHint() == null) {
                    continue;
                }
                // An EditText's own error is not printed here; other text views show theirs after
                // a "!".
                String error = view instanceof EditText || text.getError() == null ? "" : " !" + text.getError();
                String id = idName(view);
                System.out.println("  " + (id.isEmpty() ? "" : "[" + id + "] ") + (value.isEmpty() ? "(" + text.getHint() + ")" : value) + error);
            }
            for (View view : findAll(root, v -> v.isShown() && v instanceof com.google.android.material.textfield.TextInputLayout)) {
                CharSequence error = ((com.google.android.material.textfield.TextInputLayout) view).getError();
                if (error != null) {
                    System.out.println("  [" + idName(view) + "] error: " + error);
                }
            }
            if (tile != null) {
                Tile qsTile = tile.getQsTile();
                // Any state besides active and inactive prints as unavailable.
                String state = qsTile.getState() == Tile.STATE_ACTIVE ? "active" : qsTile.getState() == Tile.STATE_INACTIVE ? "inactive" : "unavailable";
                System.out.println("  [quick-settings tile] " + state + ", " + qsTile.getStateDescription());
            }
            picture(root);
        }

        /**
         * Skipped when there is no root or it has not been laid out (width 0). The tree is drawn
         * onto a white ARGB bitmap of the root's size and saved as target/screen-N.png. Any
         * failure, such as a missing target directory, only prints a note.
         */
        private void picture(View root) {
            if (root == null || root.getWidth() == 0) {
                return;
            }
            try {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                root.draw(canvas);
                String name = "target/screen-" + (++pictures) + ".png";
                try (FileOutputStream out = new FileOutputStream(name)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  (picture: " + name + ")");
            } catch (Throwable e) {
                System.out.println("  (no picture: " + e + ")");
            }
        }
    }
}
