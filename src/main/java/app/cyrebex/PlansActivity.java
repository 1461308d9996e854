/*
 * Builds the plans screen in code and rebuilds it from scratch on each render, so every view
 * reflects the current state in Plan. onCreate only creates the scrolling container. onResume
 * renders and, if the person left for a checkout or arrived through a link carrying data, starts a
 * payment check. Plan buttons open Plan.checkoutUrl in a browser and set wentToCheckout, which is
 * kept across recreation so the check runs on return. The checking flag blocks overlapping checks
 * and switches the confirm button's label. The code card applies an activation code with
 * Plan.applyToken. The static lockCard gives other activities a card that opens this screen.
 */
package app.cyrebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

// A tela de planos: status (teste/pago), os dois planos, a tabela comparativa e o
// campo de código.
public class PlansActivity extends Activity {

    /**
     * Vertical container inside the ScrollView, created once in onCreate; render empties and
     * refills it, so it must exist before the first onResume.
     */
    private LinearLayout outer;
    /**
     * True while a Plan.refresh started by check is pending; it shows "checking" on the confirm
     * button and makes further check calls return early.
     */
    private boolean checking;
    /**
     * Whether a payment may be in progress; while true, every onResume runs a silent check. It is
     * cleared only when the refreshed state shows the plan as paid.
     */
    private boolean wentToCheckout;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.styleWindow(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.PAGE);
        outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(outer);
        setContentView(scroll);
        // Restores the flag after the activity is recreated, for example on rotation, so a pending
        // payment is still checked on return.
        if (state != null) wentToCheckout = state.getBoolean("went", false);
        Intent intent = getIntent();  // aberta por um link de volta do pagamento
        // An intent with data means the screen was opened by a link coming back from payment, so a
        // check is due even on a fresh start with no saved state.
        if (intent != null && intent.getData() != null) wentToCheckout = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the flag under the same "went" key that onCreate reads back.
        outState.putBoolean("went", wentToCheckout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rendering first shows the current plan at once; check then renders again with the
        // "checking" label before calling Plan.refresh.
        render();
        if (wentToCheckout) check(false);
    }

    private void render() {
        // Views are never updated in place; each render throws away the old tree and builds a new
        // one from Plan's current state.
        outer.removeAllViews();
        outer.addView(Ui.header(this, this, "Lembrédio Premium", "A família presente em cada dose", 0));

        LinearLayout page = Ui.page(this);
        outer.addView(page);

        page.addView(statusCard());

        // renewDaysLeft is treated as inside the renewal window when it is zero or more; a
        // negative value means no renewal is due.
        boolean paid = Plan.paid(this);
        boolean renewing = Plan.renewDaysLeft(this) >= 0;
        // The offers appear for anyone not paid, anyone due to renew, or anyone on a plan name
        // starting with "mensal". A paid annual subscriber outside the window sees no offers. The
        // section title follows the same order: not paid, then renewing, otherwise the savings
        // pitch.
        if (!paid || renewing || Plan.paidPlan(this).startsWith("mensal")) {
            page.addView(Ui.section(this, !paid ? "Escolha o seu plano"
                    : renewing ? "Renove o seu plano" : "Quer economizar?"));
            // o anual aparece para quem não pagou, quem precisa renovar ou quem está no mensal
            page.addView(planCard("Anual", Plan.PRECO_ANUAL, "por ano",
                    "Pix ou cartão em até 12x. Sai por R$ 16,58 ao mês.", "Economize R$ 29",
                    new String[][]{{"⭐  Assinar o anual", "anual"}}));
            // The monthly card needs an exact match on "mensal-pix", so a paid card subscriber
            // ("mensal") outside renewal sees only the annual offer. Paid users get only the Pix
            // button, because only Pix is paid one month at a time.
            if (!paid || renewing || Plan.paidPlan(this).equals("mensal-pix")) {
                page.addView(planCard("Mensal", Plan.PRECO_MENSAL, "por mês",
                        "No cartão, renova sozinho e pode cancelar quando quiser. Ou no Pix: você paga 1 mês por vez, sem cartão, e o app avisa antes de vencer.", null,
                        paid ? new String[][]{{"💠  Pagar mais 1 mês no Pix", "mensal-pix"}}
                                : new String[][]{{"💳  Assinar no cartão", "mensal"},
                                {"💠  Pagar 1 mês no Pix", "mensal-pix"}}));
            }
        }

        // ao voltar do pagamento a tela confere sozinha; o botão confere na hora
        Button check = Ui.softButton(this,
                checking ? "⏳  Verificando…" : "✔  Já paguei, liberar agora", Ui.TEAL, 20);
        ((LinearLayout.LayoutParams) check.getLayoutParams()).topMargin = Ui.dp(this, 18);
        // A manual press passes userAsked = true, so the result is always reported, including "not
        // found yet" and "no internet".
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check(true);
            }
        });
        page.addView(check);

        page.addView(Ui.section(this, "O que cada plano tem"));
        LinearLayout table = Ui.card(this, Color.WHITE, 0);
        table.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        // The header row uses the same cell widths as the data rows, so the "Básico" and "Premium"
        // labels sit over their columns.
        table.addView(compareRow("", "Básico", "Premium", true));
        String[][] rows = {
                {"Alarme forte, que repete até tomar", "✔", "✔"},
                {"Remédios e horários sem limite", "✔", "✔"},
                {"Agendar escrevendo", "✔", "✔"},
                {"Botão TOMEI e \"lembrar em 10 min\"", "✔", "✔"},
                {"Agendar falando", "—", "✔"},
                {"Vozes da família, com foto, se revezando", "—", "✔"},
                {"Uma voz diferente para cada remédio", "—", "✔"},
                {"Pedir a voz pelo WhatsApp", "—", "✔"},
                {"WhatsApp para a família (até 2) se não tomar", "—", "✔"},
                {"Resumo do dia no WhatsApp", "—", "✔"}
        };
        // Each row is {feature, basic mark, premium mark}; cell greys out the "—" mark.
        for (String[] row : rows) table.addView(compareRow(row[0], row[1], row[2], false));
        page.addView(table);
        page.addView(Ui.text(this, "O alarme do remédio nunca é bloqueado: depois do teste, ele "
                + "continua grátis no plano Básico.", 16, 0xFF56676A, false));

        page.addView(Ui.section(this, "Recebeu um código de ativação?"));
        LinearLayout codeCard = Ui.card(this, Color.WHITE, 0);
        final EditText code = new EditText(this);
        code.setHint("Cole o código aqui");
        code.setTextSize(17);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code.setSingleLine(true);
        codeCard.addView(code, Ui.full(this, 0));
        Button use = Ui.button(this, "Ativar código", Ui.TEAL, 18);
        use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Success needs both a true result from applyToken and a paid state afterwards; in
                // every other case the same "not valid for this phone" message is shown, including
                // a token that was accepted but does not make the plan paid.
                if (Plan.applyToken(PlansActivity.this, code.getText().toString())
                        && Plan.paid(PlansActivity.this)) {
                    Toast.makeText(PlansActivity.this, "Premium liberado! 💛", Toast.LENGTH_LONG).show();
                    // Re-rendering swaps the status card and the offers for the paid version right
                    // away, without waiting for the next onResume.
                    render();
                } else {
                    Toast.makeText(PlansActivity.this, "Esse código não vale para este celular.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        codeCard.addView(use, Ui.full(this, 10));
        TextView deviceId = Ui.text(this, "Código deste celular: " + Plan.deviceId(this),
                15, 0xFF56676A, false);
        // Selectable so the person can copy the device code and send it to whoever issues
        // activation codes for that device.
        deviceId.setTextIsSelectable(true);
        codeCard.addView(deviceId);
        page.addView(codeCard);

        // links para os termos de uso e a política de privacidade
        LinearLayout legal = Ui.row(this);
        legal.setGravity(Gravity.CENTER);
        legal.addView(link("Termos de uso", "/termos.html"));
        legal.addView(link("Privacidade", "/privacidade.html"));
        page.addView(legal, Ui.full(this, 18));
    }

    /**
     * Builds an underlined text link that opens the site base address plus path in the default
     * viewer; the padding enlarges the touch area beyond the text.
     */
    private TextView link(final String label, final String path) {
        TextView link = Ui.text(this, label, 16, Ui.TEAL, true);
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        int pad = Ui.dp(this, 12);
        link.setPadding(pad, pad, pad, pad);
        link.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure to start the viewer is caught, including the case where no app
                    // can handle the URL, and shown as a toast so the screen does not crash.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Plan.SITE + path)));
                } catch (Exception e) {
                    Toast.makeText(PlansActivity.this, "Não achei um navegador neste celular.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        return link;
    }

    /**
     * Picks one of three states in priority order: paid, then in trial, then trial over. Each
     * state sets its own icon, title, body text, title colour and background, which then feed a
     * single shared layout.
     */
    private View statusCard() {
        String title, body, icon;
        int color, infoBg;
        if (Plan.paid(this)) {
            icon = "⭐";
            title = "Você é Premium";
            body = "Plano " + Plan.planName(this) + ", válido até "
                    + Plan.dateText(Plan.paidUntil(this)) + "."
                    + (Plan.autoRenews(this)
                    ? " Renova sozinho no cartão." : " O app avisa antes de vencer.");
            color = 0xFF1F7A3A;
            infoBg = 0xFFE4F4E8;
        } else if (Plan.inTrial(this)) {
            icon = "🎁";
            // Exactly one day left gets the "last day" wording; any other count is shown as a
            // number, so 3 gives "faltam 3 dias".
            int days = Plan.trialDaysLeft(this);
            title = days == 1 ? "Teste grátis: último dia"
                    : "Teste grátis: faltam " + days + " dias";
            body = "Tudo liberado até " + Plan.dateText(Plan.trialEnd(this))
                    + ". Assine já para não perder as vozes da família e o aviso no WhatsApp.";
            color = 0xFFE5583A;
            infoBg = 0xFFFDECE7;
        } else {
            icon = "💛";
            title = "Seu teste grátis terminou";
            body = "O alarme continua funcionando no plano Básico. "
                    + "Assine o Premium para ter a família presente de novo.";
            color = 0xFF6B4A00;
            infoBg = 0xFFFFF3D6;
        }
        LinearLayout card = Ui.card(this, infoBg, 0);
        ((LinearLayout.LayoutParams) card.getLayoutParams()).topMargin = Ui.dp(this, 18);
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        row.addView(Ui.iconCircle(this, icon, Color.WHITE, 56, 26));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column fill what the 56 dp icon leaves, so long
        // bodies wrap instead of pushing the icon off screen.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = Ui.dp(this, 14);
        row.addView(texts, tp);
        TextView t = Ui.text(this, title, 22, color, true);
        ((LinearLayout.LayoutParams) t.getLayoutParams()).topMargin = 0;
        texts.addView(t);
        texts.addView(Ui.text(this, body, 17, Ui.INK, false));
        card.addView(row);
        return card;
    }

    /**
     * A non-null badge marks the card as the highlighted (annual) one: it gets an accent border, a
     * badge chip and an accent first button. Each actions entry is {button label, plan id}, and
     * the plan id is passed to openCheckout.
     */
    private View planCard(String name, String price, String period, String intro, String badge,
                          String[][] actions) {
        boolean yearly = badge != null;
        LinearLayout card = Ui.card(this, Color.WHITE, yearly ? 0xFFE5583A : 0xFFE1E8E6);
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16));
        LinearLayout head = Ui.row(this);
        TextView title = Ui.text(this, name, 22, Ui.INK, true);
        ((LinearLayout.LayoutParams) title.getLayoutParams()).topMargin = 0;
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (yearly) head.addView(Ui.chip(this, badge, 0xFFFDECE7, 0xFFE5583A, 15));
        card.addView(head);
        LinearLayout priceRow = Ui.row(this);
        priceRow.setGravity(Gravity.BOTTOM);
        TextView priceText = Ui.text(this, price, 34, Ui.TEAL, true);
        priceText.setTypeface(Ui.BLACK);
        priceRow.addView(priceText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView per = Ui.text(this, "  " + period, 17, 0xFF56676A, false);
        per.setPadding(0, 0, 0, Ui.dp(this, 6));
        priceRow.addView(per, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(priceRow, Ui.full(this, 4));
        card.addView(Ui.text(this, intro, 16, 0xFF56676A, false));
        // um botão por ação: o primeiro em destaque, os demais mais suaves
        for (int i = 0; i < actions.length; i++) {
            // Copied into a final local so each anonymous listener keeps its own plan id rather
            // than reading the loop index.
            final String plan = actions[i][1];
            // Only the first action gets a filled button; any later ones are soft, so the unpaid
            // monthly card shows card (filled) over Pix (soft).
            Button button = i == 0
                    ? Ui.button(this, actions[i][0], yearly ? 0xFFE5583A : Ui.TEAL, 20)
                    : Ui.softButton(this, actions[i][0], Ui.TEAL, 20);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCheckout(plan);
                }
            });
            // The first button gets 12 dp of top space after the intro text and later buttons 8
            // dp.
            card.addView(button, Ui.full(this, i == 0 ? 12 : 8));
        }
        return card;
    }

    /**
     * One comparison row; when header is true the feature name is bold and the cells use the
     * smaller header size.
     */
    private View compareRow(String feature, String basic, String premium, boolean header) {
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        TextView name = Ui.text(this, feature, 17, Ui.INK, header);
        ((LinearLayout.LayoutParams) name.getLayoutParams()).topMargin = 0;
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(cell(basic, header, false));
        row.addView(cell(premium, header, true));
        return row;
    }

    /**
     * The fixed 74 dp width lines up both mark columns across every row, whatever the length of
     * the feature text.
     */
    private TextView cell(String text, boolean header, boolean premium) {
        TextView cell = new TextView(this);
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(header ? 15 : 19);
        cell.setTypeface(Ui.BOLD);
        // "—" is always grey; any other text takes the accent colour in the premium column and the
        // teal colour in the basic one.
        cell.setTextColor(text.equals("—") ? 0xFFB0BEBC : (premium ? 0xFFE5583A : Ui.TEAL));
        cell.setLayoutParams(new LinearLayout.LayoutParams(
                Ui.dp(this, 74), ViewGroup.LayoutParams.WRAP_CONTENT));
        return cell;
    }

    /**
     * Sets the flag before launching, so the next onResume runs a silent check even if the browser
     * never opened or the person simply comes back.
     */
    private void openCheckout(String plan) {
        wentToCheckout = true;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Plan.checkoutUrl(this, plan))));
        } catch (Exception e) {
            Toast.makeText(this, "Não achei um navegador neste celular.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Plan to refresh the plan state and then reports the result. When userAsked is false
     * (automatic check on resume), success is announced only if the server was reached and a
     * failure stays silent. When it is true, every outcome gets a message.
     */
    private void check(final boolean userAsked) {
        // Guards against overlapping refreshes, for example a tap on the button while the
        // automatic check started by onResume is still running.
        if (checking) return;
        checking = true;
        // Renders now so the button shows the "checking" label while the refresh runs.
        render();
        Plan.refresh(this, new Plan.Done() {
            @Override
            public void done(boolean reached) {
                // Reset before the finishing check, so a late callback still leaves the flag
                // consistent.
                checking = false;
                if (isFinishing()) return;
                // Paid clears wentToCheckout so later resumes stop checking. An unpaid result
                // keeps it set, and the check repeats on every return to the screen.
                if (Plan.paid(PlansActivity.this)) {
                    wentToCheckout = false;
                    // A silent check that did not reach the server but finds a paid state, for
                    // example one already stored locally, does not announce it again.
                    if (userAsked || reached) {
                        Toast.makeText(PlansActivity.this, "Premium liberado! Obrigado 💛",
                                Toast.LENGTH_LONG).show();
                    }
                } else if (userAsked) {
                    // reached separates "the server answered but no payment yet" from "no
                    // connection", so only the second advises trying again later.
                    String message = reached
                            ? "Ainda não achamos o pagamento. Pix e cartão costumam cair "
                            + "em poucos minutos."
                            : "Sem internet agora. Tente de novo daqui a pouco.";
                    Toast.makeText(PlansActivity.this, message, Toast.LENGTH_LONG).show();
                }
                // Renders after every outcome to restore the button label and show any new status.
                render();
            }
        });
    }

    /**
     * Cartãozinho chamando para o Premium, reaproveitável por outras telas do app.
     */
    static View lockCard(final Activity caller, String title, String body) {
        // Uses the caller's context for every view and for navigation, so it can be placed in any
        // activity's layout without a PlansActivity instance.
        LinearLayout card = Ui.card(caller, 0xFFFDECE7, 0);
        ((LinearLayout.LayoutParams) card.getLayoutParams()).topMargin = Ui.dp(caller, 18);
        LinearLayout row = Ui.row(caller);
        row.setGravity(Gravity.TOP);
        row.addView(Ui.iconCircle(caller, "⭐", Color.WHITE, 52, 24));
        LinearLayout texts = new LinearLayout(caller);
        texts.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = Ui.dp(caller, 14);
        row.addView(texts, tp);
        TextView heading = Ui.text(caller, title, 20, Ui.INK, true);
        ((LinearLayout.LayoutParams) heading.getLayoutParams()).topMargin = 0;
        texts.addView(heading);
        texts.addView(Ui.text(caller, body, 17, 0xFF56676A, false));
        card.addView(row);
        Button see = Ui.button(caller, "⭐  Ver o Premium", 0xFFE5583A, 19);
        see.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An explicit intent with no data, so PlansActivity opens without the
                // payment-return flag.
                caller.startActivity(new Intent(caller, PlansActivity.class));
            }
        });
        card.addView(see, Ui.full(caller, 12));
        return card;
    }
}
