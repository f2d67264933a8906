/*
 * Drives the launcher as a person would, starting from a fresh process each time through
 * Launch.start() and then the modified-copy warning. Clicks go through Launch.click, and waits for
 * background work go through Launch.until. Picked files come from Docs serving a temporary folder.
 * When the launcher opens a picker, pickWith answers that pending request, so a test must click
 * the button that opens the picker first. Gamepad keys go through key(), which needs the static
 * pad set beforehand.
 */
package app.alveria;

import static app.alveria.Launch.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import app.alveria.core.system.Settings;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's jobs, from its start, the way a person reaches them. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Each test gets its own folder, which is removed afterwards, for archives and old data.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Answers the picker the launcher opened last with [uri]; returns the picker's intent. */
    static Intent pickWith(Activity activity, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        // This takes the launcher's latest request for a result, so one must be pending.
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        // The answer is RESULT_OK with the URI as the data, the form a document picker returns.
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return asked.intent;
    }

    @Test
    public void startsBehindTheWarningAndImportsTheGame() throws Exception {
        LauncherActivity launcher = start();
        // The signing check: an unsigned copy opens behind "Modified copy", which closes.
        assertTrue(shows(launcher, "Modified copy"));
        // Clicking the warning's button closes its dialog, and the welcome screen is left showing.
        click(launcher, "GitHub");
        assertFalse(launcher.getHost().isOpen());
        assertTrue(launcher.getWelcome().getView().isShown());

        // The archive's document id is its file name, because Docs ids are paths under the served
        // folder. makeGame passes 2.0.9 as the version, and installedVersion reads it back below.
        File games = temp.newFolder("picked");
        makeGame(new File(games, "factorio.tar.xz"));
        Docs.serve("test.docs", games);
        click(launcher, "Import Factorio");
        Intent picker = pickWith(launcher, DocumentsContract.buildDocumentUri("test.docs", "factorio.tar.xz"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The importing screen shows as soon as the pick is answered, before the background import
        // ends.
        assertTrue(launcher.getImporting().getView().isShown());
        until(() -> !launcher.getImportingNow());
        File game = new File(app().getFilesDir(), "game");
        // The import restores the executable bit on the game binary.
        assertTrue(new File(game, "bin/arm64/factorio").canExecute());
        assertEquals("2.0.9", app.alveria.core.game.CpuBoost.INSTANCE.installedVersion(launcher));
        assertTrue(launcher.getHome().getView().isShown());
        // A successful import leaves no game.importing folder behind.
        assertFalse(new File(app().getFilesDir(), "game.importing").exists());

        // The first question follows a good import; Download stores the answer and fetches.
        assertTrue(shows(launcher, "More drivers"));
        click(launcher, "Download");
        // The answer is stored as ON before the fetch starts, and until then waits for loading to
        // clear.
        assertEquals(Settings.Consent.ON, new Settings(launcher).getDriverDownloads());
        until(() -> !launcher.getLoading());

        // A wrong archive, from Settings' "Import game", is refused and the game stays.
        File wrong = new File(temp.newFolder("wrong"), "factorio");
        // This tree has data/base/info.json but no bin/arm64/factorio. The tar command packs its
        // "factorio" folder into the served folder, so the same Docs authority serves it.
        write(new File(wrong, "data/base/info.json"), "{}");
        Process tar = new ProcessBuilder("tar", "-C", wrong.getParent(), "-cJf", new File(games, "server.tar.xz").getPath(), "factorio").start();
        assertEquals(0, tar.waitFor());
        click(launcher, "Settings");
        click(launcher, "Import game");
        pickWith(launcher, DocumentsContract.buildDocumentUri("test.docs", "server.tar.xz"));
        until(() -> !launcher.getImportingNow());
        // The error names the missing binary, and the installed version stays 2.0.9, so a refused
        // import leaves the old game in place.
        assertEquals("That isn't the Linux arm64 build of Factorio (bin/arm64/factorio is missing)", launcher.getError());
        assertEquals("2.0.9", app.alveria.core.game.CpuBoost.INSTANCE.installedVersion(launcher));
    }

    @Test
    public void firstRunQuestionsStoreAnswersAndBringOldSaves() throws Exception {
        // The game's files, the played flag and an installed package named app.alveria set up the
        // state this test's three questions come from.
        installGame();
        Settings settings = new Settings(app());
        settings.setPlayed(true);
        PackageInfo old = new PackageInfo();
        old.packageName = "app.alveria";
        shadowOf(app().getPackageManager()).installPackage(old);
        LauncherActivity launcher = start();
        click(launcher, "GitHub");
        // One question per turn: the launcher asks again each time it comes back.
        LauncherAction ask = new LauncherAction(launcher, (byte) 10);
        ask.invoke();
        // "Not now" stores OFF, so the next invoke moves on to the sharing question.
        click(launcher, "Not now"); // the dialog's dismiss button
        assertEquals(Settings.Consent.OFF, settings.getDriverDownloads());
        ask.invoke();
        assertTrue(shows(launcher, "Help Pocket Foundry"));
        click(launcher, "Share");
        assertEquals(Settings.Consent.ON, settings.getShareResults());
        // With both consents answered, the third turn asks about old saves.
        ask.invoke();
        assertTrue(shows(launcher, "Your saves from before 0.9"));

        File oldData = temp.newFolder("old");
        write(new File(oldData, "factorio/saves/old.zip"), "zip");
        write(new File(oldData, "factorio/mods/mod-list.json"), "{}");
        write(new File(oldData, "factorio/temp/skip"), "no");
        // The old data is served under the authority the launcher expects for the old folder.
        Docs.serve("app.alveria.files", oldData);
        // A folder from another provider is refused before anything is copied; the right one clears that.
        launcher.getOldSavesPicker().launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
        // A tree from "test.other" is refused by its authority, and the error is set before any
        // file is copied.
        pickWith(launcher, DocumentsContract.buildTreeDocumentUri("test.other", "factorio"));
        assertTrue(launcher.getError().startsWith("That folder isn't the old"));
        click(launcher, "Bring them");
        // "Bring them" opens a tree picker, which is answered with the matching authority this
        // time.
        Intent picker = pickWith(launcher, DocumentsContract.buildTreeDocumentUri("app.alveria.files", "factorio"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        until(() -> shows(launcher, "Your saves are here"));
        File data = new File(app().getFilesDir(), "factorio");
        // The saves and mods are copied, while the temp folder is skipped. The stored flag and the
        // cleared error show that the copy finished.
        assertTrue(new File(data, "saves/old.zip").exists());
        assertTrue(new File(data, "mods/mod-list.json").exists());
        assertFalse(new File(data, "temp").exists());
        assertTrue(settings.getOldSavesBrought());
        assertNull(launcher.getError());
        click(launcher, "OK");
        // OK closes the dialog. Another turn then opens nothing, because every question is
        // answered and the saves are already brought.
        assertFalse(launcher.getHost().isOpen());
        ask.invoke();
        assertFalse(launcher.getHost().isOpen());
    }

    @Test
    public void filesOpensTheProvidersRoot() throws Exception {
        installGame();
        // The launcher's own provider, dev.alveria.files, serves files/factorio, so this save
        // should appear under the id "factorio/saves/a.zip".
        write(new File(app().getFilesDir(), "factorio/saves/a.zip"), "zip");
        LauncherActivity launcher = start();
        click(launcher, "GitHub");
        click(launcher, "Settings");
        click(launcher, "Files");
        // Files starts an ACTION_VIEW on the provider's "factorio" root rather than a picker.
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri root = view.getData();
        assertEquals(DocumentsContract.buildRootUri("dev.alveria.files", "factorio"), root);
        try (Cursor roots = launcher.getContentResolver().query(DocumentsContract.buildRootsUri("dev.alveria.files"), null, (android.os.Bundle) null, null)) {
            assertTrue(roots.moveToFirst());
            assertEquals("factorio", roots.getString(roots.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_DOCUMENT_ID)));
        }
        Uri saves = DocumentsContract.buildChildDocumentsUri("dev.alveria.files", "factorio/saves");
        // The first two columns of the provider's child rows are the document id and the display
        // name.
        try (Cursor children = launcher.getContentResolver().query(saves, null, (android.os.Bundle) null, null)) {
            assertTrue(children.moveToFirst());
            assertEquals("factorio/saves/a.zip", children.getString(0));
            assertEquals("a.zip", children.getString(1));
        }
        // A created document stays inside the game's data folder, whatever its name climbs to.
        Uri savesDoc = DocumentsContract.buildDocumentUri("dev.alveria.files", "factorio/saves");
        // The created document's id is the parent's id plus the name.
        assertEquals("factorio/saves/b.txt", DocumentsContract.getDocumentId(DocumentsContract.createDocument(
                launcher.getContentResolver(), savesDoc, "text/plain", "b.txt")));
        // "factorio/saves/../../outside.txt" would resolve to files/outside.txt, outside the data
        // folder. The provider throws FileNotFoundException, and the next line checks that nothing
        // was written there.
        assertThrows(java.io.FileNotFoundException.class, () -> DocumentsContract.createDocument(
                launcher.getContentResolver(), savesDoc, "text/plain", "../../outside.txt"));
        assertFalse(new File(app().getFilesDir(), "outside.txt").exists());
    }

    @Test
    public void aGamepadMovesFocus() throws Exception {
        installGame();
        LauncherActivity launcher = start();
        click(launcher, "GitHub");
        // The descriptor "pad1" is the key the stored remaps are looked up by, and id 7 matches
        // the device id that key() puts on each event.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("pad").setDescriptor("pad1")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD).build();
        shadowOf(launcher.getSystemService(InputManager.class)).addInputDevice(pad);
        // key() attaches this device to every event it builds.
        LauncherTest.pad = pad;
        // The window's pending traversal lays it out (frames are paused for the Stage); a key press
        // leaves touch mode, as the window does on a device.
        Object window = launcher.getWindow().getDecorView().getParent();
        java.lang.reflect.Method traverse = window.getClass().getDeclaredMethod("doTraversal");
        java.lang.reflect.Method touchMode = window.getClass().getDeclaredMethod("ensureTouchModeLocally", boolean.class);
        // Both window methods are private, so they need setAccessible before invoking.
        traverse.setAccessible(true);
        touchMode.setAccessible(true);
        traverse.invoke(window);
        // Outside touch mode, views can take focus even when they are not focusable in touch mode,
        // so requestFocus and focusSearch can act on the launcher's buttons.
        touchMode.invoke(window, false);
        View root = launcher.getWindow().getDecorView();
        // focusSearch picks the next view by its on-screen rectangle, so the tree is given a real
        // 1280x720 layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        // The first press gives focus, the next moves it.
        key(launcher, KeyEvent.KEYCODE_DPAD_DOWN);
        View before = focus(launcher);
        assertNotNull(before);
        key(launcher, KeyEvent.KEYCODE_DPAD_DOWN);
        View after = focus(launcher);
        assertNotNull(after);
        assertNotSame(before, after);
        // A button moved to a target the launcher has no key for is dropped.
        new Settings(launcher).setControllerButtons("{\"pad1\": {\"" + KeyEvent.KEYCODE_DPAD_UP + "\": \"LT\"}}");
        // Focus stays where it was after the press.
        key(launcher, KeyEvent.KEYCODE_DPAD_UP);
        assertSame(after, focus(launcher));
        // Moved buttons act as the key they stand for: X as Up moves focus, Y as A clicks, L1 as B goes back.
        new Settings(launcher).setControllerButtons("{\"pad1\": {\"" + KeyEvent.KEYCODE_BUTTON_X + "\": \"UP\", \""
                + KeyEvent.KEYCODE_BUTTON_Y + "\": \"A\", \"" + KeyEvent.KEYCODE_BUTTON_L1 + "\": \"B\"}}");
        // X stands for Up, so focus returns to the view that the second Down moved away from.
        key(launcher, KeyEvent.KEYCODE_BUTTON_X);
        assertSame(before, focus(launcher));
        // Settings is focused directly, so the Y press, acting as A, clicks it and opens settings.
        find(launcher.getWindow().getDecorView(), "Settings").requestFocus();
        key(launcher, KeyEvent.KEYCODE_BUTTON_Y);
        assertTrue(launcher.getSettingsOpen());
        key(launcher, KeyEvent.KEYCODE_BUTTON_L1);
        assertFalse(launcher.getSettingsOpen());
    }

    /** The focused view (the window's own lookup: Robolectric's Activity.getCurrentFocus gives null). */
    static View focus(Activity activity) {
        return activity.getWindow().getDecorView().findFocus();
    }

    /**
     * Each gamepad test sets this before calling key().
     */
    static InputDevice pad;

    /** A gamepad key through the launcher; one it lets through moves focus, as the window does. */
    static void key(Activity activity, int code) {
        boolean used = false;
        // A press sends both halves, and the key counts as used if the launcher consumed either
        // one.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The arguments are downTime, eventTime, action, code, repeat, meta state, device id
            // 7, scan code, flags and the gamepad source.
            KeyEvent event = new KeyEvent(0, 0, action, code, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
            ((ShadowInputEvent) Shadow.extract(event)).setDevice(pad); // Robolectric's events carry no device of their own
            used |= activity.dispatchKeyEvent(event);
        }
        View focused = focus(activity);
        // Only Up searches upward; every other code, including the remapped buttons, searches
        // down.
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : View.FOCUS_DOWN;
        if (!used && focused == null) activity.getWindow().getDecorView().restoreDefaultFocus();
        else if (!used && focused.focusSearch(direction) != null) focused.focusSearch(direction).requestFocus(direction);
        // Idling runs the work that the click or focus change posted to the main looper.
        ShadowLooper.idleMainLooper();
    }
}
