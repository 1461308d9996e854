/*
 * Keeps the license state in a private "plano" preferences file: device id, trial start,
 * paid-until time and plan code, last check time and the newest published version. Paid state
 * changes only through applyToken, which accepts a server token only if its ECDSA signature
 * matches the embedded public key and it names this device. refresh fetches the token and the
 * version info on a background thread and reports to the main thread; refreshIfDue limits this to
 * one attempt per 12 hours. The getters derive trial days, renewal countdown and feature access
 * from these fields, and maybeNotify turns them into at most one expiry reminder per day.
 */
package app.cyrebex;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

final class Plan {
    static final String PRECO_MENSAL = "R$ 19,00", PRECO_ANUAL = "R$ 199";
    static final int TRIAL_DAYS = 7;
    /**
     * DAY is one day in milliseconds; REFRESH_EVERY is 12 hours.
     */
    private static final long DAY = 86400000L, REFRESH_EVERY = 12 * 60 * 60 * 1000L;
    /**
     * Using a fixed id means each new reminder replaces the previous one instead of stacking.
     */
    static final int NOTIF_PLAN = 7701;

    /**
     * An X.509 SubjectPublicKeyInfo in standard Base64, parsed as an EC key in verify.
     */
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEIOTSriCt716qhOxQLXUekfOdFTRW842ud8a1CMp+HWyhTgdNNH/TGzOmrPeH6Ng9vYTG2L5JmS89pA4xZ+6Kpw==";
    static final String SITE = System.getProperty("cyrebex.site", "https://app-site.example");

    private Plan() {}

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("plano", Context.MODE_PRIVATE); }

    /**
     * Synchronized on the class, so concurrent first calls cannot create two ids. It falls back to
     * a random 64-bit hex value when ANDROID_ID is unavailable, shorter than 8 characters or equal
     * to one rejected value. The id is lowercased and stripped to [a-z0-9] so it can go into URL
     * queries unescaped, and commit() stores it before returning.
     */
    static synchronized String deviceId(Context c) {
        SharedPreferences p = prefs(c); String id = p.getString("device", "");
        if (id.length() > 0) return id;
        String a; try { a = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Exception e) { a = null; }
        if (a == null || a.length() < 8 || a.equals("9774d56d682e549c"))
            a = Long.toHexString(new SecureRandom().nextLong());
        id = a.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        p.edit().putString("device", id).commit(); return id;
    }

    /**
     * The trial clock starts on the first call to this method, not at install, and the start time
     * is never moved later afterwards.
     */
    static synchronized long trialStart(Context c) {
        SharedPreferences p = prefs(c); long t = p.getLong("trialStart", 0);
        if (t == 0) { t = System.currentTimeMillis(); prefs(c).edit().putLong("trialStart", t).commit(); } return t;
    }
    static long trialEnd(Context c) { return trialStart(c) + TRIAL_DAYS * DAY; }
    static boolean inTrial(Context c) { return System.currentTimeMillis() < trialEnd(c); }
    /**
     * Rounds up: 1 ms left counts as 1 day, 6.2 days as 7, and exactly 7 days as 7.
     */
    static int trialDaysLeft(Context c) {
        long left = trialEnd(c) - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }
    static long paidUntil(Context c) { return prefs(c).getLong("paidUntil", 0); }
    static String paidPlan(Context c) { return prefs(c).getString("paidPlan", ""); }
    static boolean paid(Context c) { return paidUntil(c) > System.currentTimeMillis(); }
    // assinatura de cartão renova sozinha; Pix não tem renovação automática
    static boolean autoRenews(Context c) { return paidPlan(c).equals("mensal"); }
    /**
     * Plan codes it does not know are returned as they are; with no plan this is the empty string.
     */
    static String planName(Context c) {
        String p = paidPlan(c);
        if (p.equals("anual")) return "anual";
        if (p.equals("mensal-pix")) return "mensal no Pix";
        if (p.equals("mensal")) return "mensal no cartão";
        return p;
    }
    // dias até vencer, pra avisar de véspera; -1 se não aplicar
    static int renewDaysLeft(Context c) {
        if (!paid(c) || autoRenews(c)) return -1;
        long left = paidUntil(c) - System.currentTimeMillis();
        if (left > 5 * DAY) return -1;
        return (int) ((left + DAY - 1) / DAY);
    }
    static boolean full(Context c) { return paid(c) || inTrial(c); }

    static String checkoutUrl(Context c, String plano) {
        return SITE + "/checkout.html?d=" + deviceId(c) + "&plano=" + plano;
    }
    /**
     * Uses the device's default time zone, day first, with day and month padded to two digits.
     */
    static String dateText(long t) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
        return String.format(Locale.US, "%02d/%02d/%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /**
     * The token is base64url payload, then ".", then a base64url signature. The signature covers
     * the payload's encoded text, not the decoded JSON. A payload whose issue time "i" is older
     * than the stored one returns true but leaves the paid fields alone, so a stale token cannot
     * roll back a newer one; an equal "i" overwrites them. A null or malformed token ends in the
     * catch and returns false.
     */
    static synchronized boolean applyToken(Context c, String token) {
        try {
            token = token.trim(); int dot = token.indexOf('.'); if (dot <= 0) return false;
            String b64 = token.substring(0, dot);
            byte[] sig = Base64.decode(token.substring(dot + 1), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (!verify(b64.getBytes("UTF-8"), sig, Base64.decode(PUBLIC_KEY, Base64.DEFAULT))) return false;
            JSONObject o = new JSONObject(new String(Base64.decode(b64, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
            if (!deviceId(c).equals(o.optString("d"))) return false;
            SharedPreferences.Editor ed = prefs(c).edit();
            long paidUntil = o.optLong("e", 0), issued = o.optLong("i", 0);
            if (issued >= prefs(c).getLong("issued", 0)) {
                ed.putLong("paidUntil", paidUntil).putString("paidPlan", o.optString("p", "")).putLong("issued", issued);
            }
            long trialStart = o.optLong("t", 0); // mantém o início de teste mais antigo
            // Calling trialStart(c) may itself start the trial now; a token can only move the
            // start earlier.
            if (trialStart > 0 && trialStart < trialStart(c)) ed.putLong("trialStart", trialStart);
            ed.commit(); return true;
        } catch (Exception e) { return false; }
    }

    /**
     * SHA256withECDSA in the standard Java provider expects a DER-encoded signature. Any key or
     * format error gives false.
     */
    static boolean verify(byte[] data, byte[] sig, byte[] key) {
        try {
            PublicKey pk = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
            Signature s = Signature.getInstance("SHA256withECDSA"); s.initVerify(pk); s.update(data);
            return s.verify(sig);
        } catch (Exception e) { return false; }
    }

    // ===== licença e versão =====
    static void refresh(final Context ctx, final Done done) {
        // Both requests share one thread, and a failed license fetch does not stop the version
        // fetch. lastCheck advances only after a token is accepted, and the callback, if any, runs
        // on the main looper.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            boolean reached = false;
            try {
                // An error response body is parsed too. A missing "token" becomes "", which
                // applyToken rejects because it has no dot.
                JSONObject o = new JSONObject(get(SITE + "/api/licenca?d=" + deviceId(app)));
                reached = true;
                if (applyToken(app, o.optString("token")))
                    prefs(app).edit().putLong("lastCheck", System.currentTimeMillis()).apply();
            } catch (Exception e) {}
            try {
                // Version info is stored whether or not the license step succeeded.
                JSONObject v = new JSONObject(get(SITE + "/versao.json"));
                prefs(app).edit().putInt("latestCode", v.optInt("code", 0))
                        .putString("latestName", v.optString("nome", "")).apply();
            } catch (Exception e) {}
            if (done != null) {
                final boolean ok = reached;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() { done.done(ok); }
                });
            }
        } }).start();
    }

    /**
     * Before starting, it sets lastCheck so the next attempt is due in 30 minutes: now - (now -
     * 12h + 30min) = 11h30 < 12h. If the token is then accepted, refresh sets lastCheck to the
     * current time, pushing the next attempt out a full 12 hours.
     */
    static void refreshIfDue(Context c, Done done) {
        if (System.currentTimeMillis() - prefs(c).getLong("lastCheck", 0) < REFRESH_EVERY) return;
        prefs(c).edit().putLong("lastCheck", System.currentTimeMillis() - REFRESH_EVERY + 30 * 60 * 1000L).apply();
        refresh(c, done);
    }

    /**
     * Reads the error stream for status codes of 400 and above, so callers get the body in both
     * cases. The loop stops at end of stream (-1), and the connection is closed in the finally
     * block.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000); conn.setReadTimeout(15000);
        conn.setRequestProperty("Accept", "application/json");
        try {
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n; while (in != null && (n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toString("UTF-8");
        } finally { conn.disconnect(); }
    }

    /**
     * Called on the main thread with whether the licence server answered.
     */
    interface Done { void done(boolean reached); }

    /**
     * A stored code of 0, the value before any fetch, never counts as an update.
     */
    static boolean updateAvailable(Context c) {
        try {
            int mine = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
            return prefs(c).getInt("latestCode", 0) > mine;
        } catch (Exception e) { return false; }
    }
    static String latestName(Context c) { return prefs(c).getString("latestName", ""); }

    // ===== avisos de vencimento =====
    static void maybeNotify(Context c) {
        // The date in the reminders below is a UTC epoch-day count, so "once per day" follows UTC
        // midnight, not local midnight. A paid plan that renews on its own gets -1 from
        // renewDaysLeft and returns early.
        long now = System.currentTimeMillis();
        int today = (int) (now / DAY);
        SharedPreferences p = prefs(c);
        if (p.getInt("notifiedDay", -1) == today) return;
        int daysLeft = trialDaysLeft(c);
        int renewDays = renewDaysLeft(c);
        String title, text;
        if (paid(c)) {
            if (renewDays < 0 || renewDays > 3) return;   // plano longe do vencimento
            title = renewDays <= 1 ? "Seu Premium vence amanhã"
                    : "Seu Premium vence em " + renewDays + " dias";
            text = "Renove pelo Pix em Planos para não perder as vozes e o aviso para a família.";
        } else if (daysLeft > 0 && daysLeft <= 3) {
            title = daysLeft == 1 ? "Último dia do teste grátis" : "Faltam " + daysLeft + " dias do teste grátis";
            text = "Garanta as vozes da família e o aviso no WhatsApp: assine o Lembrédio Premium.";
        } else if (daysLeft == 0 && now - trialEnd(c) < 3 * DAY) {
            title = "Seu teste grátis terminou";
            text = "O alarme continua funcionando. Para ter de volta as vozes da família e o aviso no WhatsApp, assine o Premium.";
        } else { return; }
        // The day is marked before posting, so a failed notification is not retried that day.
        p.edit().putInt("notifiedDay", today).apply();
        try {
            // Failures creating the channels or posting the notification are swallowed.
            AlarmService.createChannels(c);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIF_PLAN, AlarmService.simpleNotification(c, AlarmService.CHANNEL, title, text, false));
        } catch (Exception e) {}
    }
}
