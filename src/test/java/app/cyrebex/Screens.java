package app.cyrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: read a screen's texts, tap what a person taps, wait for background work. */
final class Screens {
    private Screens() {}

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out, null, null);
        return out;
    }

    static String text(Activity a) {
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }

    /** Taps the first shown view whose text contains "label". */
    static void tap(Activity a, String label) {
        List<View> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), null, label, found);
        if (found.isEmpty()) fail("No \"" + label + "\" on the screen:\n" + text(a));
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the tappable card that holds a text containing "label". */
    static void tapCard(Activity a, String label) {
        List<View> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), null, label, found);
        View v = found.isEmpty() ? null : found.get(0);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        assertNotNull("no card with " + label, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "button" and opens the screen that it starts, which must be "screen". */
    static <T extends Activity> T open(Activity from, String button, Class<T> screen) {
        tap(from, button);
        return next(from, screen);
    }

    /** Opens the screen that "from" started last, as Android would; it must be "screen". */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Moves the trial's start "days" back, as if the app had been opened first then. */
    static void startTrialDaysAgo(double days) {
        RuntimeEnvironment.getApplication().getSharedPreferences("plano", Context.MODE_PRIVATE).edit()
                .putLong("trialStart", System.currentTimeMillis() - (long) (days * 86400000L)).commit();
    }

    /** Writes "text" into the field whose hint contains "hint". */
    static void type(Activity a, String hint, String text) {
        List<View> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), null, hint, found);
        for (View v : found) if (v instanceof EditText) { ((EditText) v).setText(text); return; }
        fail("No field \"" + hint + "\" on the screen:\n" + text(a));
    }

    private static void collect(View v, List<String> texts, String label, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (texts != null && t.length() > 0) texts.add(t);
            CharSequence hint = ((TextView) v).getHint();
            if (label != null && (t.contains(label) || hint != null && hint.toString().contains(label))) found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts, label, found);
            }
        }
    }

    /** Runs the main looper until "done" holds, for work that a background thread posts back. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
