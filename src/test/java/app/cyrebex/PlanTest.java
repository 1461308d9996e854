/*
 * Covers the paid plan against a local HTTP server started once for the class: the update notice
 * and trial countdown on first start, the checkout link, payment checks that the server refuses or
 * cannot reach, a code that does not fit this phone, and how an ended trial blocks premium
 * screens. The trial's age is set in preferences with Screens.startTrialDaysAgo before each
 * MainActivity is built, and answers from background work are awaited with Screens.waitFor.
 */
package app.cyrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Plans: the trial, checkout, the payment check against the licence stand-in, and the update notice. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {
    /**
     * Static because both tests use it, and reassigned when the first test restarts it.
     */
    private static HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 18092, version code 2 and name 1.1. Its /api/licenca always answers 402 and
        // /versao.json reports this version, which the first test expects as the update notice.
        server = stubs.LicenseServer.start(18092, 2, "1.1");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void theTrialLeadsToCheckoutAndAnUnpaidCheckUnlocksNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The version check answers from the background, so the notice is polled rather than read
        // right after setup.
        Screens.waitFor(() -> Screens.text(main).contains("Nova versão 1.1 disponível"));
        Activity plans = Screens.open(main, "Planos", PlansActivity.class);
        assertTrue(Screens.text(plans).contains("Teste grátis: faltam 7 dias"));

        Screens.tap(plans, "Assinar o anual");
        Intent checkout = shadowOf(plans).getNextStartedActivity();
        // The link carries this phone's device id and the chosen plan, so a payment can be matched
        // to the phone.
        assertEquals(Plan.SITE + "/checkout.html?d=" + Plan.deviceId(app) + "&plano=anual",
                checkout.getDataString());

        Screens.tap(plans, "Já paguei, liberar agora");
        // The check runs off the main thread; polling for the button's label is how the test waits
        // for it to finish before reading the toast.
        Screens.waitFor(() -> Screens.text(plans).contains("Já paguei, liberar agora"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ainda não achamos o pagamento"));
        assertFalse(Plan.paid(app));
        // With the server stopped the next check cannot connect, which must be reported as no
        // internet rather than as unpaid.
        server.stop(0);
        try {
            Screens.tap(plans, "Já paguei, liberar agora");
            Screens.waitFor(() -> Screens.text(plans).contains("Já paguei, liberar agora"));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sem internet agora"));
        } finally {
            // Restarting in finally keeps the server up for the other test even when an assertion
            // above fails; the same port is reused.
            startServer();
        }

        // A code in two dot-separated parts that the app must refuse for this phone, leaving the
        // plan unpaid.
        Screens.type(plans, "Cole o código aqui", "eyJkIjoiMSJ9.c2lnbmF0dXJl");
        Screens.tap(plans, "Ativar código");
        assertEquals("Esse código não vale para este celular.", ShadowToast.getTextOfLatestToast());
        assertFalse(Plan.paid(app));
    }

    @Test
    public void theTrialWarnsOnItsLastDayAndThenLocksThePremiumJobs() {
        // A trial that showed 7 days left at its start is on its last day after six and a half.
        Screens.startTrialDaysAgo(6.5);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notes = shadowOf(manager);
        Robolectric.buildActivity(MainActivity.class).setup();
        Notification n = notes.getNotification(Plan.NOTIF_PLAN);
        assertEquals("Último dia do teste grátis", n.extras.getString(Notification.EXTRA_TITLE));
        manager.cancelAll();
        Robolectric.buildActivity(MainActivity.class).setup();
        // After cancelAll a second start posts no new warning, so the warning is shown at most
        // once a day.
        assertNull("once a day", notes.getNotification(Plan.NOTIF_PLAN));

        // Eight days back the trial has ended: the voice button leads to PlansActivity, and
        // FamilyVoiceActivity finishes at once and sends the person there.
        Screens.startTrialDaysAgo(8);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity plans = Screens.open(main, "Agendar falando", PlansActivity.class);
        assertTrue(Screens.text(plans).contains("Seu teste grátis terminou"));
        Activity record = Robolectric.buildActivity(FamilyVoiceActivity.class).setup().get();
        assertTrue(record.isFinishing());
        assertEquals(PlansActivity.class.getName(),
                shadowOf(record).getNextStartedActivity().getComponent().getClassName());
    }
}
