package cl.weldelor.buscamultas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import srcei.SrceiServer;

/**
 * Starts BuscaMultas with Robolectric as its host, against the SRCeI stand-in:
 * mvn -q test -Dtest=Start -Dpatente=AB-CD-12 types the plate into the three fields, presses
 * search and prints what the screen then shows. With no plate it prints the screen's title.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the SRCeI stand-in on a free port and points the JVM's HTTP proxy at it. */
    static SrceiServer startSrcei() throws IOException {
        // Port 0 takes a free port. The data path is relative, so tests must run from the project
        // root.
        SrceiServer srcei = new SrceiServer(0, Paths.get("stubs/srcei/multas.txt"));
        // These properties stay set for the rest of the JVM. Every client built with
        // useSystemProperties then goes through this server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(srcei.getPort()));
        return srcei;
    }

    /** Types the plate's parts into the three fields, presses search and waits for the reply. */
    static void search(Activity activity, String... patente) throws InterruptedException {
        int[] fields = {R.id.patente1, R.id.patente2, R.id.patente3};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(i < patente.length ? patente[i] : "");
        }
        activity.findViewById(R.id.buscarMultas).performClick();
        await();
    }

    /** Waits until every progress dialog shown so far has closed. */
    static void await() throws InterruptedException {
        // Dialogs already closed end their loop at once.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Up to 200 waits of 50 ms, about 10 s per dialog. After that it returns without
            // failing, and the caller's assertions report it.
            for (int i = 0; i < 200 && dialog instanceof ProgressDialog && dialog.isShowing(); i++) {
                Thread.sleep(50);
                // Runs queued main-thread messages, among them the reply that closes the dialog.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of a table row's cells, joined by " | ". */
    static String row(TableLayout table, int index) {
        ViewGroup row = (ViewGroup) table.getChildAt(index);
        String cells = "";
        for (int i = 0; i < row.getChildCount(); i++) {
            // Every cell must be a TextView, or the cast throws.
            cells += (i > 0 ? " | " : "") + ((TextView) row.getChildAt(i)).getText();
        }
        return cells;
    }

    @Test
    public void start() throws Exception {
        SrceiServer srcei = startSrcei();
        RevisaMultas activity = Robolectric.setupActivity(RevisaMultas.class);
        System.out.println(((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        String patente = System.getProperty("patente");
        if (patente != null) {
            // A limit of -1 keeps empty trailing parts, e.g. "AB-CD-" gives "AB", "CD" and "".
            search(activity, patente.split("-", -1));
            for (int id : new int[] {R.id.revisionTecnica, R.id.error, R.id.multasBaseSRCEI, R.id.multasAl30Nov}) {
                System.out.println(activity.getResources().getResourceEntryName(id) + ": " + text(activity, id));
            }
            TableLayout table = (TableLayout) activity.findViewById(R.id.tableDetalleMultas);
            for (int i = 0; i < table.getChildCount(); i++) {
                System.out.println(row(table, i));
            }
        }
        srcei.stop();
    }
}
