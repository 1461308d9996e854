/*
 * Checks each device setup step needed for reliable alarms, and lists the steps not yet done in a
 * fixed order. Steps the system can report are asked directly. The two manufacturer-specific
 * steps, and the battery step as a fallback, rely on a stored flag the person sets by confirming.
 */
package app.cyrebex;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Etapas de configuração do aparelho: notificações, alarmes exatos, tela cheia, bateria e travas da Xiaomi. */
final class Setup {

    private Setup() {
    }

    /**
     * Step ids; flagFor builds the confirmation key from these numbers, so changing them orphans
     * already stored confirmations.
     */
    static final int NOTIF = 1;
    static final int EXACT = 2;
    static final int FULLSCREEN = 3;
    static final int BATTERY = 4;
    static final int AUTOSTART = 5;
    static final int POPUP = 6;

    static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    /** Aparelhos Xiaomi, Redmi ou Poco. */
    static boolean isXiaomi() {
        // Matches on manufacturer or brand, lowercased with a fixed locale, so sub-brands are
        // caught as well.
        String brand = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
        return brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco");
    }

    /** Chave que guarda que a pessoa confirmou a etapa. */
    static String flagFor(int step) {
        // BATTERY (4) gives "setupConfirmed4".
        return "setupConfirmed" + step;
    }

    /** Se a etapa já está resolvida neste aparelho. */
    static boolean ok(Context c, int step) {
        switch (step) {
            case NOTIF: {
                NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                // The runtime permission exists only from API 33; older versions need just the
                // app-level notification switch.
                boolean runtime = Build.VERSION.SDK_INT < 33
                        || c.checkSelfPermission(POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                return runtime && nm.areNotificationsEnabled();
            }
            case EXACT:
                return Alarms.exactAllowed(c);
            case FULLSCREEN:
                // Below API 34 full-screen intents need no special grant, so the step passes.
                return Build.VERSION.SDK_INT < 34
                        || ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                        .canUseFullScreenIntent();
            case BATTERY:
                return ((PowerManager) c.getSystemService(Context.POWER_SERVICE))
                        .isIgnoringBatteryOptimizations(c.getPackageName())
                        || Store.getFlag(c, flagFor(BATTERY));
            case AUTOSTART:
            case POPUP:
                // sem como conferir: fora da Xiaomi passa, na Xiaomi vale a confirmação da pessoa
                return !isXiaomi() || Store.getFlag(c, flagFor(step));
            default:
                return true;
        }
    }

    /**
     * Order follows the array below, so the first missing step is the most basic one still
     * unresolved; the list is empty when all pass.
     */
    static List<Integer> missing(Context c) {
        List<Integer> out = new ArrayList<>();
        for (int s : new int[]{NOTIF, EXACT, FULLSCREEN, BATTERY, AUTOSTART, POPUP}) {
            if (!ok(c, s)) out.add(s);
        }
        return out;
    }

    /** As etapas que o aparelho confere sozinho. */
    static boolean verifiable(int step) {
        // True for every step except the two that can only be confirmed by the person.
        return step != AUTOSTART && step != POPUP;
    }
}
