package app.cyrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Family alerts, against the alert server's stand-in at the address the build sets. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private static HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = stubs.AlertServer.start(18091);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static Activity openAlerts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Screens.open(main, "Avisar a família", AlertsActivity.class);
    }

    /** "Digitar o número", fill the dialog, "Salvar"; returns the toast. */
    private static String addByTyping(Activity alerts, String name, String phone) {
        Screens.tap(alerts, "Digitar o número");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout box = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) box.getChildAt(0)).setText(name);
        ((EditText) box.getChildAt(1)).setText(phone);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private void waitForLog(String text) throws InterruptedException {
        Screens.waitFor(() -> Store.logLines(app).toString().contains(text));
    }

    @Test
    public void aContactReceivesTheTestMessage() throws Exception {
        Activity alerts = openAlerts();
        assertEquals("Pronto! Ana vai receber o aviso.", addByTyping(alerts, "Ana", "(11) 95555-4321"));
        assertTrue(Screens.text(alerts), Screens.text(alerts).contains("(1 de 2)\nA\nAna\n11955554321"));
        Screens.type(alerts, "Dona Maria", "Dona Maria");
        Screens.tap(alerts, "Mandar uma mensagem de teste");
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Aviso enviado"));
        assertEquals("Aviso enviado no WhatsApp. Confira com a família se chegou.", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.logLines(app).get(0).endsWith("Aviso de teste enviado no WhatsApp para: Ana"));
        assertEquals("Dona Maria", Alerts.elderName(app));
    }

    @Test
    public void contactsAreCheckedAndCappedAtTwo() {
        Activity alerts = openAlerts();
        assertEquals("Esse número parece incompleto. Coloque o DDD.", addByTyping(alerts, "Ana", "9555-43"));
        addByTyping(alerts, "Bia", "+55 11 95555-4321");
        assertEquals("Esse número já está na lista.", addByTyping(alerts, "Ana", "11 95555-4321"));
        addByTyping(alerts, "", "21 98888-7777");
        String screen = Screens.text(alerts);
        assertTrue(screen, screen.contains("(2 de 2)\nB\nBia\n+5511955554321\n✕  Tirar\n?\nSem nome\n21988887777"));
        assertFalse(screen.contains("Digitar o número"));
        Screens.tap(alerts, "Tirar");
        assertTrue(Screens.text(alerts).contains("(1 de 2)\n?\nSem nome"));
        assertTrue(Screens.text(alerts).contains("Digitar o número"));
    }

    @Test
    public void afterTheTrialNothingIsSent() throws Exception {
        Screens.startTrialDaysAgo(8);
        Activity alerts = openAlerts();
        assertTrue(Screens.text(alerts).contains("O aviso no WhatsApp é do Premium"));
        addByTyping(alerts, "Ana", "11 95555-4321");
        Screens.tap(alerts, "Mandar uma mensagem de teste");
        assertEquals("Não enviado: O aviso pelo WhatsApp é do Premium.", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.logLines(app).get(0).endsWith("Aviso de teste NÃO enviado (aviso é do Premium)"));
    }

    @Test
    public void anUnansweredSnoozeWarnsTheFamilyAndTheDaySummaryGoesOnce() throws Exception {
        Activity alerts = openAlerts();
        addByTyping(alerts, "Ana", "11 95555-4321");
        Screens.tapCard(alerts, "Resumo do dia no WhatsApp");
        Reminder r = new Reminder();
        r.name = "Losartana";
        r.times.add(AlarmTest.inMinutes(0));
        Store.upsert(app, r);
        Alarms.scheduleNext(app);

        AlarmTest.fire(app);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(AlarmService.RING_MS));
        assertEquals(1, Store.snoozes(app).get(0).round);
        assertFalse(Store.logLines(app).toString().contains("não tomado"));
        AlarmTest.fire(app);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(AlarmService.RING_MS));
        waitForLog("Aviso de remédio não tomado enviado no WhatsApp para: Ana");
        waitForLog("Resumo do dia enviado no WhatsApp para: Ana");

        Alerts.taken(app, Collections.singletonList("Losartana"));
        Thread.sleep(500);
        String log = Store.logLines(app).toString();
        assertEquals(log.indexOf("Resumo do dia"), log.lastIndexOf("Resumo do dia"));
    }
}
