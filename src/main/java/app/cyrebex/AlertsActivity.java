/*
 * Builds a settings screen where the user names the person who takes the medicine, keeps up to two
 * WhatsApp contacts, switches the daily summary on or off, and sends a test message. All stored
 * values are read and written through Alerts, and the Premium state is checked through Plan. The
 * render method clears the page and rebuilds it from that stored state. Every change (adding,
 * removing, toggling) saves first and then calls render again, so the screen never keeps its own
 * copy of the list. The name field is the one view kept across rebuilds, and its text is saved on
 * pause and before a test send.
 */
package app.cyrebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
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

import java.util.List;

/** Tela "Avisar a família": até 2 contatos do WhatsApp e a opção do resumo do dia. */
public class AlertsActivity extends Activity {

    /**
     * Request code used to recognise the contact picker's answer in onActivityResult.
     */
    private static final int REQ_CONTACT = 31;

    /**
     * Created once in onCreate and moved into each rebuilt page, so typed text survives every
     * render.
     */
    private EditText elder;
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.styleWindow(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.PAGE);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.header(this, this, "Avisar a família",
                "Se o remédio não for tomado, alguém fica sabendo", 0));
        root = Ui.page(this);
        col.addView(root);
        scroll.addView(col);
        setContentView(scroll);

        elder = new EditText(this);
        elder.setId(3001);
        elder.setTextSize(22);
        elder.setTextColor(Ui.INK);
        elder.setHint("Ex.: Dona Maria");
        elder.setHintTextColor(0xFF9AA8A6);
        elder.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        elder.setText(Alerts.elderName(this));
        styleField(elder);
        // onResume renders again right after this, so the first display is built twice.
        render();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The name is stored only here and before a test send; nothing else watches the field's
        // edits.
        Alerts.setElderName(this, elder.getText().toString());
    }

    /**
     * Rebuilds the whole page from stored state, so callers save first and then call this to show
     * the result.
     */
    private void render() {
        root.removeAllViews();
        // A view that still has a parent cannot be added to another one, so the kept name field
        // must be detached from the previous page first.
        if (elder.getParent() != null) {
            ((ViewGroup) elder.getParent()).removeView(elder);
        }

        // The lock card is only a notice; every control below it is still built, so everything can
        // be set up without Premium.
        if (!Plan.full(this)) {
            root.addView(PlansActivity.lockCard(this,
                    "O aviso no WhatsApp é do Premium",
                    "Você pode deixar tudo pronto aqui. Os avisos só são enviados "
                    + "com o Premium ativo."));
        }

        LinearLayout how = Ui.card(this, Color.WHITE, 0);
        ((LinearLayout.LayoutParams) how.getLayoutParams()).topMargin = Ui.dp(this, 18);
        LinearLayout hr = Ui.row(this);
        hr.setGravity(Gravity.TOP);
        hr.addView(Ui.iconCircle(this, "💬", 0xFFE3F4F1, 56, 26));
        TextView t = Ui.text(this, "Se o alarme tocar 2 vezes e ninguém tocar em TOMEI "
                + "(cerca de 35 minutos), a família recebe sozinha uma mensagem no WhatsApp, "
                + "do número oficial do Lembrédio.", 18, Ui.INK, false);
        ((LinearLayout.LayoutParams) t.getLayoutParams()).topMargin = 0;
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = Ui.dp(this, 14);
        hr.addView(t, tp);
        how.addView(hr);
        how.addView(Ui.text(this, "Não tem custo de mensagem para você. Precisa de internet "
                + "(Wi-Fi ou dados) neste celular na hora do aviso.", 15, 0xFF56676A, false));
        root.addView(how);

        root.addView(Ui.section(this, "Como a família chama quem usa o app?"));
        root.addView(elder, Ui.full(this, 8));

        // The "N de 2" header and the choice of which blocks appear all come from this one read.
        final List<Alerts.Contact> contacts = Alerts.contacts(this);
        root.addView(Ui.section(this, "Quem recebe no WhatsApp  ("
                + contacts.size() + " de 2)"));

        if (contacts.isEmpty()) {
            LinearLayout empty = Ui.card(this, Color.WHITE, 0);
            ((LinearLayout.LayoutParams) empty.getLayoutParams()).topMargin = Ui.dp(this, 8);
            TextView et = Ui.text(this, "Ninguém ainda. Escolha um filho, neto ou vizinho de confiança.",
                    18, 0xFF56676A, false);
            ((LinearLayout.LayoutParams) et.getLayoutParams()).topMargin = 0;
            empty.addView(et);
            root.addView(empty);
        }

        for (int i = 0; i < contacts.size(); i++) {
            final Alerts.Contact c = contacts.get(i);
            // Copied into a final local so each remove listener knows which position its card
            // showed.
            final int idx = i;
            LinearLayout card = Ui.card(this, Color.WHITE, 0);
            ((LinearLayout.LayoutParams) card.getLayoutParams()).topMargin = Ui.dp(this, 10);
            card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14));
            LinearLayout cr = Ui.row(this);

            // The avatar is built from a Family.Voice whose id comes from the index and whose name
            // falls back to "?" when empty.
            Family.Voice v = new Family.Voice();
            v.id = i + 3;
            v.name = c.name.length() > 0 ? c.name : "?";
            cr.addView(Ui.avatar(this, v, 52));

            LinearLayout lines = new LinearLayout(this);
            lines.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.leftMargin = Ui.dp(this, 12);
            cr.addView(lines, lp);
            TextView nm = Ui.text(this, c.name.length() > 0 ? c.name : "Sem nome", 21, Ui.INK, true);
            ((LinearLayout.LayoutParams) nm.getLayoutParams()).topMargin = 0;
            lines.addView(nm);
            TextView ph = Ui.text(this, c.phone, 17, 0xFF56676A, false);
            ((LinearLayout.LayoutParams) ph.getLayoutParams()).topMargin = 0;
            lines.addView(ph);

            TextView x = Ui.chip(this, "✕  Tirar", 0xFFFBE9E7, 0xFFC0392B, 17);
            x.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
            x.setBackground(Ui.ripple(this, Ui.rounded(this, 0xFFFBE9E7, 0, 40), 0x33C0392B, 40));
            x.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The list is read again at click time instead of using the one captured at
                    // render. The bounds check skips the removal if the stored list has become
                    // shorter since then.
                    List<Alerts.Contact> list = Alerts.contacts(AlertsActivity.this);
                    if (idx < list.size()) list.remove(idx);
                    Alerts.saveContacts(AlertsActivity.this, list);
                    render();
                }
            });
            cr.addView(x);
            card.addView(cr);
            root.addView(card);
        }

        // The pick and type buttons appear only below two contacts, and this is where the
        // two-contact cap is kept, since addContact itself does not count.
        if (contacts.size() < 2) {
            Button pick = Ui.button(this, "📇  Escolher da agenda", Ui.TEAL, 21);
            ((LinearLayout.LayoutParams) pick.getLayoutParams()).topMargin = Ui.dp(this, 14);
            pick.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { pickContact(); }
            });
            root.addView(pick);

            Button manual = Ui.softButton(this, "✏️  Digitar o número", Ui.TEAL, 19);
            manual.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { typeContact(); }
            });
            root.addView(manual);
        }

        root.addView(Ui.section(this, "Mais tranquilidade"));
        // The value is captured when the page is built. It stays correct because each toggle saves
        // the opposite value and rebuilds the page, which captures it again.
        final boolean on = Alerts.alsoWhenTaken(this);
        LinearLayout sum = Ui.card(this, on ? 0xFFE3F4F1 : Color.WHITE, on ? Ui.TEAL : 0);
        ((LinearLayout.LayoutParams) sum.getLayoutParams()).topMargin = Ui.dp(this, 8);
        sum.setBackground(Ui.ripple(this, Ui.rounded(this, on ? 0xFFE3F4F1 : Color.WHITE,
                on ? Ui.TEAL : 0, 24), 0x220B6E63, 24));
        LinearLayout sr = Ui.row(this);
        TextView icon = Ui.iconCircle(this, on ? "✔" : "", on ? Ui.TEAL : 0xFFE1E8E6, 32, 16);
        icon.setTextColor(Color.WHITE);
        sr.addView(icon);
        LinearLayout sl = new LinearLayout(this);
        sl.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        sp.leftMargin = Ui.dp(this, 14);
        sr.addView(sl, sp);
        TextView st = Ui.text(this, "Resumo do dia no WhatsApp", 20, Ui.INK, true);
        ((LinearLayout.LayoutParams) st.getLayoutParams()).topMargin = 0;
        sl.addView(st);
        sl.addView(Ui.text(this, "Uma mensagem por dia, depois do último remédio, dizendo "
                + "quantos foram tomados. Ex.: \"tomou 3 de 3 remédios\".", 15, 0xFF56676A, false));
        sum.addView(sr);
        sum.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Alerts.setAlsoWhenTaken(AlertsActivity.this, !on);
                render();
            }
        });
        root.addView(sum);

        // The test button appears only when at least one contact exists.
        if (!contacts.isEmpty()) {
            Button test = Ui.softButton(this, "💬  Mandar uma mensagem de teste", Ui.TEAL, 20);
            ((LinearLayout.LayoutParams) test.getLayoutParams()).topMargin = Ui.dp(this, 22);
            test.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // The button stays disabled until the result callback comes back, so a second
                    // tap cannot start another send in the meantime.
                    v.setEnabled(false);
                    toast("Enviando...");
                    // Saved before the test so the message uses the name as currently typed, not
                    // only what was saved at the last pause.
                    Alerts.setElderName(AlertsActivity.this, elder.getText().toString());
                    Alerts.test(AlertsActivity.this, new Alerts.Result() {
                        public void done(boolean ok, String message) {
                            v.setEnabled(true);
                            toast(ok ? message + " Confira com a família se chegou."
                                     : "Não enviado: " + message);
                        }
                    });
                }
            });
            root.addView(test);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every return keeps the lock card, contacts and toggle in line with
        // storage, for example after Premium changes on another screen.
        render();
    }

    /** Abre a agenda de contatos do aparelho para escolher uma pessoa. */
    private void pickContact() {
        // Picks a single phone row, so the returned URI already points at one number rather than a
        // whole contact.
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        try {
            startActivityForResult(pick, REQ_CONTACT);
        } catch (Exception e) {
            // If no app can handle the pick, for example when an ActivityNotFoundException is
            // thrown, the manual entry dialog opens instead.
            typeContact();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, cancelled picks and empty results without telling the user.
        if (req != REQ_CONTACT || res != RESULT_OK || data == null || data.getData() == null) return;
        Cursor cur = null;
        try {
            cur = getContentResolver().query(data.getData(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                 ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            if (cur != null && cur.moveToFirst()) {
                // Column indexes follow the projection order: 0 is the display name and 1 is the
                // number. Only the first row is used.
                addContact(cur.getString(0), cur.getString(1));
            }
        } catch (Exception e) {
            toast("Não consegui ler esse contato. Digite o número.");
        } finally {
            // Closed in finally so the cursor is released whether the read succeeds, finds no row
            // or throws.
            if (cur != null) cur.close();
        }
    }

    /** Diálogo para digitar o nome e o número à mão. */
    private void typeContact() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 20);
        box.setPadding(p, Ui.dp(this, 8), p, 0);
        final EditText name = new EditText(this);
        name.setHint("Nome (ex.: Ana)");
        name.setTextSize(20);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        box.addView(name);
        final EditText phone = new EditText(this);
        phone.setHint("WhatsApp com DDD (ex.: 11 95555-4321)");
        phone.setTextSize(20);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        box.addView(phone);
        new AlertDialog.Builder(this).setTitle("Quem recebe o aviso?").setView(box)
                .setPositiveButton("Salvar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both fields go through the same checks as a picked contact. An empty
                        // dialog just shows the incomplete-number toast.
                        addContact(name.getText().toString(), phone.getText().toString());
                    }
                }).setNegativeButton("Cancelar", null).show();
    }

    private void addContact(String rawName, String rawPhone) {
        // Keeps only digits and '+'. For example, "(11) 9555-4321" becomes "1195554321", which has
        // 10 digits.
        String phone = rawPhone == null ? "" : rawPhone.replaceAll("[^0-9+]", "");
        // The '+' is not counted, so "+55 1234" becomes "+551234" with only 6 digits and is
        // rejected.
        if (phone.replace("+", "").length() < 8) {
            toast("Esse número parece incompleto. Coloque o DDD.");
            return;
        }
        List<Alerts.Contact> list = Alerts.contacts(this);
        for (Alerts.Contact c : list) {
            // Compares digits only and counts a stored number as a duplicate when it ends with the
            // new one. For example, stored "+55 11 95555-4321" has digits "5511955554321", which
            // end with "11955554321", so entering that number again is refused.
            if (c.phone.replaceAll("[^0-9]", "").endsWith(phone.replaceAll("[^0-9]", ""))) {
                toast("Esse número já está na lista.");
                return;
            }
        }
        Alerts.Contact c = new Alerts.Contact();
        // The name is optional. When it is empty, the card shows "Sem nome" and this toast says
        // "Esse número".
        c.name = rawName == null ? "" : rawName.trim();
        c.phone = phone;
        list.add(c);
        Alerts.saveContacts(this, list);
        // Rebuilds before the toast, so the new card and the updated count are already shown.
        render();
        toast("Pronto! " + (c.name.length() > 0 ? c.name : "Esse número") + " vai receber o aviso.");
    }

    private void styleField(EditText field) {
        StateListDrawable sd = new StateListDrawable();
        // StateListDrawable uses the first state that matches. The focused border must be added
        // before the empty catch-all state, or the catch-all would always win.
        sd.addState(new int[]{android.R.attr.state_focused}, Ui.rounded(this, Color.WHITE, Ui.TEAL, 16));
        sd.addState(new int[]{}, Ui.rounded(this, Color.WHITE, 0xFFE1E8E6, 16));
        field.setBackground(sd);
        // Padding is set after the background, because setting a drawable background can replace
        // the view's padding with the drawable's own.
        field.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
}
