/*
 * Drives the RevisaMultas screen under Robolectric against the local SRCeI server, which
 * Start.startSrcei starts once for the class and reaches through the JVM's HTTP proxy settings.
 * Each test gets a freshly set-up activity. It searches through Start.search, which fills the
 * three plate fields, presses search and waits for the progress dialogs to close before the views
 * are read.
 */
package cl.weldelor.buscamultas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TableLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import srcei.SrceiServer;

@RunWith(RobolectricTestRunner.class)
public class RevisaMultasTest {

    private static SrceiServer srcei;
    private RevisaMultas activity;

    @BeforeClass
    public static void startSrcei() throws Exception {
        // The server is started once for the class, and the proxy properties it sets stay in force
        // for every test here.
        srcei = Start.startSrcei();
    }

    @AfterClass
    public static void stopSrcei() {
        srcei.stop();
    }

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(RevisaMultas.class);
        // Running the main looper's queued work lets whatever the activity posts during start-up
        // finish before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return Start.text(activity, id);
    }

    @Test
    public void opensOnItsLayout() {
        assertNotNull(activity.getSupportActionBar());
        CollapsingToolbarLayout collapsing = (CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar);
        assertEquals(activity.getString(R.string.main_title), collapsing.getTitle());
        for (int id : new int[] {R.id.patente1, R.id.patente2, R.id.patente3, R.id.buscarMultas}) {
            assertNotNull(activity.findViewById(id));
        }
        // The banner view shows this text only after the activity has called loadAd on it.
        assertEquals("Publicidad", text(R.id.adView));
    }

    @Test
    public void fabShowsWelcome() {
        activity.findViewById(R.id.fab).performClick();
        // The snackbar is put up through the main looper, so it exists only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.welcome), text(android.support.design.R.id.snackbar_text));
    }

    @Test
    public void searchListsFines() throws Exception {
        Start.search(activity, "AB", "CD", "12");
        // Start.search also returns after about ten seconds of waiting on a dialog (200 tries of
        // 50 ms), so this confirms the reply really arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Resultado de la consulta para la patente ABCD12", text(R.id.multasBaseSRCEI));
        assertEquals("Multas impagas: 2", text(R.id.multasAl30Nov));
        TableLayout table = (TableLayout) activity.findViewById(R.id.tableDetalleMultas);
        assertEquals(View.VISIBLE, table.getVisibility());
        // One header row plus one row per fine, which matches the count of 2 above.
        assertEquals(3, table.getChildCount());
        assertEquals("Juzgado | Rol", Start.row(table, 0));
        assertEquals("Juzgado de Policia Local de Providencia | 1234-2025", Start.row(table, 1));
        assertEquals("Juzgado de Policia Local de Santiago | 1234-2025", Start.row(table, 2));
    }

    @Test
    public void searchWithoutFines() throws Exception {
        // A search with fines runs first so that the table has rows. The second search must remove
        // them and hide the table, not merely find it empty.
        Start.search(activity, "AB", "CD", "12");
        Start.search(activity, "ZZ", "YY", "99");
        assertEquals("Resultado de la consulta para la patente ZZYY99", text(R.id.multasBaseSRCEI));
        assertEquals("La Patente no posee multas", text(R.id.multasAl30Nov));
        TableLayout table = (TableLayout) activity.findViewById(R.id.tableDetalleMultas);
        assertEquals(View.INVISIBLE, table.getVisibility());
        assertEquals(0, table.getChildCount());
    }

    @Test
    public void searchOutlivesRotationAndDestroy() throws Exception {
        ActivityController<RevisaMultas> controller = Robolectric.buildActivity(RevisaMultas.class).setup();
        Start.search(controller.get(), "AB", "CD", "12");
        // A second search is started and the screen rotated before its reply comes. The reply must
        // therefore reach the recreated activity, which still shows the header and two fines.
        controller.get().findViewById(R.id.buscarMultas).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Start.await();
        assertEquals(3, ((TableLayout) controller.get().findViewById(R.id.tableDetalleMultas)).getChildCount());

        controller.get().findViewById(R.id.buscarMultas).performClick();
        // Destroying the activity right after another click must not leave any progress dialog
        // showing.
        controller.pause().stop().destroy();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void namesInspectionMonth() throws Exception {
        Start.search(activity, "BB", "CL", "34");
        // The expected text keeps the two spaces before the month, so it must match the app's
        // wording exactly.
        assertEquals("El mes de la revision tecnica de este vehiculo es  Julio", text(R.id.revisionTecnica));
    }

    @Test
    public void reportsInputMistakes() throws Exception {
        Start.search(activity);
        assertEquals("Patente no debe estar vacia", text(R.id.error));
        Start.search(activity, "AB", "CD", "1");
        // With "1" in the third field, the error view shows the raw NumberFormatException message
        // for an empty string.
        assertEquals("For input string: \"\"", text(R.id.error));
    }

    @Test
    public void interstitialAfterEveryThirdSearch() throws Exception {
        // Searches with empty fields fail validation yet still count toward the interstitial.
        Start.search(activity);
        Start.search(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Start.search(activity);
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ad.isShowing());

        // Dismissing the dialog calls the listener's onAdClosed, and the idle runs whatever the
        // app posts from it before the next searches.
        ad.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        Start.search(activity);
        Start.search(activity);
        // Two searches after the ad put up nothing new, and the third puts up a fresh dialog, so
        // the count restarts after each ad.
        assertSame(ad, ShadowAlertDialog.getLatestAlertDialog());
        Start.search(activity);
        assertNotSame(ad, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void menuOpensAbout() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Acerca De", menu.findItem(0).getTitle());
        // Item id 1 is handled and returns true, but it starts no activity.
        assertTrue(menu.performIdentifierAction(1, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(menu.performIdentifierAction(0, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), started.getComponent().getClassName());
        // The About screen is built from the very Intent the menu started, and its layout holds a
        // view with the search button's id.
        About about = Robolectric.buildActivity(About.class, started).setup().get();
        assertNotNull(about.findViewById(R.id.buscarMultas));
    }
}
