/*
 * Tests the path where audio shared by another app reaches FamilyVoiceActivity, is saved as a
 * family voice for one medicine, shows in FamilyActivity, is chosen by Family.pick for that
 * medicine, and is deleted along with its file. A second test checks that a shared file that
 * cannot be read saves nothing. Both drive the screens by their visible texts through the Screens
 * helpers.
 */
package app.cyrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Family voices: an audio shared from another app is saved for one medicine, listed, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
public class FamilyVoiceActivityTest {

    /**
     * Builds the intent another app would send: ACTION_SEND with an audio type and the file as
     * EXTRA_STREAM, naming no component, so the manifest decides which screen receives it.
     */
    private static Intent share(File audio) {
        return new Intent(Intent.ACTION_SEND).setType("audio/ogg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(audio));
    }

    @Test
    public void aSharedAudioBecomesTheVoiceOfItsMedicine() throws IOException {
        // A medicine must exist first, since the voice is tied to one and the checks below look it
        // up by name.
        MainActivityTest.saveByWriting("Losartana", 480);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File audio = new File(main.getCacheDir(), "recado.ogg");
        // Three arbitrary bytes are enough, because the test checks that the file is taken in and
        // stored, not that it plays.
        try (FileOutputStream out = new FileOutputStream(audio)) { out.write(new byte[]{1, 2, 3}); }
        Intent received = share(audio);
        // Resolving the bare intent shows that the manifest routes shared audio to
        // FamilyVoiceActivity.
        assertEquals(FamilyVoiceActivity.class.getName(),
                main.getPackageManager().resolveActivity(received, 0).activityInfo.name);

        Activity record = Robolectric.buildActivity(FamilyVoiceActivity.class, received).setup().get();
        assertTrue(Screens.text(record).contains("Áudio pronto"));
        Screens.type(record, "Nome", "Ana");
        Screens.type(record, "Parentesco", "neta");
        Screens.tap(record, "Todos os remédios");
        Screens.tap(record, "Salvar a voz");
        assertTrue(record.isFinishing());

        Activity family = Screens.open(main, "Vozes da família", FamilyActivity.class);
        // The card is expected to show the name, the relation and the medicine, each on its own
        // line.
        assertTrue(Screens.text(family), Screens.text(family).contains("Ana\nneta\n💊 Losartana"));
        long med = Store.findByName(main, "Losartana").id;
        // pick gives the voice for this medicine id, whose who() joins name and relation with a
        // comma.
        assertEquals("Ana, neta", Family.pick(main, new long[]{med}).who());

        Screens.tapCard(family, "Ana");
        Activity edit = Screens.next(family, FamilyVoiceActivity.class);
        Screens.tap(edit, "Apagar esta voz");
        assertTrue(Family.load(main).isEmpty());
        // The stored copy is expected as familia_1.m4a in the files dir, so deleting the voice
        // must remove that file too, not only the list entry.
        assertFalse(new File(main.getFilesDir(), "familia_1.m4a").exists());
    }

    @Test
    public void aVoiceWithoutAudioIsNotSaved() {
        // A path that does not exist makes the screen fail to open the audio, which the toast
        // below reports.
        Activity record = Robolectric.buildActivity(FamilyVoiceActivity.class,
                share(new File("/nao/existe.ogg"))).setup().get();
        assertEquals("Não consegui abrir esse áudio.", ShadowToast.getTextOfLatestToast());
        // Save is still tapped, to check that with no audio the screen refuses with a toast and
        // stores nothing.
        Screens.tap(record, "Salvar a voz");
        assertEquals("Grave um recado antes de salvar.", ShadowToast.getTextOfLatestToast());
        assertTrue(Family.load(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
