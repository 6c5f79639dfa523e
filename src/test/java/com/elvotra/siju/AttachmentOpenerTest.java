/*
 * One end-to-end Robolectric test of a received mail's attachment row, run against a mail server
 * that a JUnit rule provides. It stores the account, receives a mail with a text attachment and
 * opens it in the reader. It then uses the row's three actions: view, save to Download, and save
 * to a typed folder. Each action finishes in the background, so each result is polled with await
 * before it is checked.
 */
package com.elvotra.siju;

import static com.elvotra.siju.MailClientRun.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.elvotra.siju.nauta.R;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A received mail's attachment row in the reader: view it, save it to Download, save it elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentOpenerTest {

    /**
     * JUnit starts the server around each test method and stops it afterwards.
     */
    @Rule
    public final MailServer server = new MailClientRun.Server();

    @Test
    public void opensInAViewerSavesToDownloadAndToAChosenFolder() throws Exception {
        storeAccount(server);
        // Marks external storage as mounted before any of the saves below run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EmailMessageActivity reader = openReader(receive(server, pepesMail("Reunión", "Nos vemos el lunes.")));
        // The row is only found once the attachment's name is on screen.
        awaitText(reader, "notas.txt");
        AttachmentView row = find(reader.getWindow().getDecorView(), AttachmentView.class, null);

        row.findViewById(R.id.content).performClick();
        // The viewer intent is read from the application's shadow, not the reader's, so it is
        // started through the application context.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AttachmentUriProvider.AUTHORITY, view.getData().getAuthority());
        // Reading the URI of the app's own provider through the ContentResolver returns the
        // attachment's text.
        assertEquals("lista de notas", IOUtils.toString(RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(view.getData()), StandardCharsets.UTF_8));

        row.findViewById(R.id.download).performClick();
        File downloaded = new File(StorageUtils.getDownloadDirectory(), "notas.txt");
        // The plain click saves under the name the attachment carries.
        await(downloaded::isFile);
        assertEquals("lista de notas", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

        File chosen = new File(RuntimeEnvironment.getApplication().getFilesDir(), "elegida");
        chosen.mkdirs();
        // A long press asks for a folder instead; the path typed into the dialog's EditText is
        // where the file lands once the dialog is confirmed.
        row.findViewById(R.id.download).performLongClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(picker).getView()).setText(chosen.getAbsolutePath());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> new File(chosen, "notas.txt").isFile());
    }
}
