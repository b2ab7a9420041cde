/*
 * Looks up traffic fines for a vehicle plate typed into three fields. A button click joins the
 * fields and posts them as form field ppu on a background thread. A main-thread Handler then gets
 * the HTML reply, dismisses the progress dialog and passes the reply to parseHTMLResult, which
 * uses XPath to fill the summary labels and the fines table. The click also shows an inspection
 * month taken from the third field. A shared counter, decremented on each click and reset when the
 * interstitial ad closes, decides when that ad is shown, while a banner ad loads once at startup.
 */
package cl.weldelor.buscamultas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cl.weldelor.buscamultas.network.HTTPRequestHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.http.client.ResponseHandler;
import org.htmlcleaner.BaseToken;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class RevisaMultas extends AppCompatActivity {

    private static final String tag = RevisaMultas.class.getSimpleName();
    /**
     * Clicks left before the interstitial may show. onClick decrements it and onAdClosed resets it
     * to 3, so with an ad loaded the third click (3, 2, 1, 0) shows it.
     */
    private int multas_counter = 3; 

    /**
     * Queries run against the cleaned reply. A match for this one marks the plate as having fines,
     * and its text goes to multasAl30Nov. The next one feeds multasBaseSRCEI, and each row matched
     * by the third becomes one table row.
     */
    private static final String NROMULTAS_XPATH = "//div[@class='textEncabezadoTablaVentas']";
    private static final String NAME_XPATH = "//div[@class='mensajes']";
    private static final String LISTA_MULTAS_XPATH = "//table[@class='grilla']/tbody/tr";
    /**
     * Form endpoint that every search posts to.
     */
    private String url = "http://consultamultas.srcei.cl/ConsultaMultas/buscarConsultaMultasExterna.do";

	/**
	 * Set by each performRequest, and dismissed by handleMessage or onDestroy. A newer request
	 * replaces the reference.
	 */
	private ProgressDialog progressDialog;

    private Button buscarMultas;
    private Button verDetalleMultas;
    private EditText patente1;
    private EditText patente2;
    private EditText patente3;
    private TextView errorfield;
    private TextView revisionTecnica;
    private TableLayout tableDetalleMultas;
	private TextView multasBaseSRCEI;
	private TextView multasAl30Nov;
    private TextView textoResultado;

    private AdView mAdView;
    /**
     * Reloaded in onAdClosed, so a new ad is requested after every show.
     */
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revisa_multas);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Title incorporation to ToolBar
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(getResources().getString(R.string.main_title));

        // Floating Button functionality incorporation.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, getResources().getString(R.string.welcome), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requesting the next ad and resetting the counter here restarts the three-click
                // cycle.
                requestNewInterstitial();
                multas_counter =3;
                Log.i(tag, "AdsClosed multasCounter =3");

            }
        });

        // First load. isLoaded stays false until it finishes, so early clicks skip the ad.
        requestNewInterstitial();


        patente1 = (EditText) findViewById(R.id.patente1);
        patente2 = (EditText) findViewById(R.id.patente2);
        patente3 = (EditText) findViewById(R.id.patente3);
        buscarMultas = (Button) findViewById(R.id.buscarMultas);
        tableDetalleMultas=(TableLayout)findViewById(R.id.tableDetalleMultas);
        errorfield = (TextView) findViewById(R.id.error);
        revisionTecnica = (TextView) findViewById(R.id.revisionTecnica);
		multasBaseSRCEI = (TextView) findViewById(R.id.multasBaseSRCEI);
		multasAl30Nov = (TextView) findViewById(R.id.multasAl30Nov);
        textoResultado = (TextView) findViewById(R.id.tituloResultado);


        buscarMultas.setOnClickListener(new View.OnClickListener() {

            // Lives on the listener and is reassigned on every click that reaches the empty-plate
            // check.
            private String resultadoRevision = "";

            public void onClick(View v) {

                try {

                    // Counted before any validation, so even an empty-plate click moves the ad
                    // counter.
                    multas_counter--;

                    /** Clear the previous error and results **/
                    errorfield.setText("");

					// Old rows are cleared now because the new reply arrives later through
					// handler, which rebuilds the table starting from its header row.
					tableDetalleMultas.setVisibility(View.INVISIBLE);
					tableDetalleMultas.removeAllViews();

                    /** Closing Android Keyboard **/
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Any view in this window supplies the token needed to hide the keyboard.
                    imm.hideSoftInputFromWindow(patente3.getWindowToken(), 0);

                    Log.i(tag, "onClick invoked.");

                    // Get data from each editText
                    String pat1str = patente1.getText().toString().trim();
                    String pat2str = patente2.getText().toString().trim();
                    String pat3str = patente3.getText().toString().trim();

                    // Example: "AB", "CD" and "12" give "ABCD12". The fields are only trimmed,
                    // with no case change or format check.
                    String patente = pat1str + pat2str + pat3str;

                    Log.i(tag, "PATENTE es " + pat1str + "-" + pat2str + "-" + pat3str);
                    Log.i(tag, "PATENTE unida es : " + patente);

                    // Only the empty case is rejected. Any non-empty text, whatever its length or
                    // characters, is sent.
                    if (patente.length() != 0 && patente != null) {
                        // Returns at once. The reply comes back later through handler, so nothing
                        // in this click waits for it.
                        performRequest(url, "POST", "ppu", patente, null, null);
                        // Runs after the request has started, so if the month lookup throws, the
                        // request still goes ahead while the catch below shows the error.
                        resultadoRevision = "El mes de la revision tecnica de este vehiculo es  "+ revisarFechaRevision(pat3str);
                    } else {
                        resultadoRevision = "";
                        errorfield.setText("Patente no debe estar vacia");
                    }

                    // Mesage incorporated about check last patent digit to identify
                    // what month should be checked.
                    revisionTecnica.setText(resultadoRevision);

                    Log.i(tag, "onClick complete.");

                    Log.i(tag, "onClick counter :" + multas_counter);

                    // The ad is shown once the counter reaches 0 and an ad has finished loading.
                    if (multas_counter <= 0 && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }

                } catch (Exception e) {
                    // Anything thrown above, including the month lookup, ends here, and its
                    // message goes to the error field.
                    Log.e(tag,
                            "Failed to Calculate Tip:" + e.getMessage());
                    e.printStackTrace();
                    errorfield.setText(e.getMessage());
                }
            }
        });

        // Obtain AdView and load Banner's addvertissement.
        mAdView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner is requested once per activity creation and never reloaded here.
        mAdView.loadAd(adRequest);

    }

    @Override
    protected void onDestroy() {
        // A progress dialog still up for a running request goes with this screen.
        if (progressDialog != null) {
            // Without this, the dialog would outlive its window when the activity is destroyed
            // mid-request.
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void requestNewInterstitial(){

        AdRequest adRequest = new AdRequest.Builder().build();
        // Each call builds a fresh default request. The interstitial must load again after every
        // show before isLoaded is true again.
        mInterstitialAd.loadAd(adRequest);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_revisa_multas, menu);
        
        // Added after the XML items. Ids 0 and 1 are what onOptionsItemSelected matches.
        menu.add(0, MENU_ACERCA_DE, 0, "Acerca De");
        menu.add(0, MENU_CANCEL, 1, "Cancelar");
        return true;
    }

    /* Menu item ids */
	static final private int MENU_ACERCA_DE = 0;
	static final private int MENU_CANCEL = 1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch (item.getItemId()) {
		   case (MENU_ACERCA_DE): {
			   Intent i = new Intent(this, About.class);
			   startActivity(i);
			   return true;
		    }
			case (MENU_CANCEL): {
			   // Cancelar just consumes the selection and does nothing else.
			   return true;
			}
			default:
		       // Items from the XML menu fall through here unless their ids equal 0 or 1.
		       return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Parses the HTML response of the query and shows the fines found.
     * 
     * @param bundleResult
     *            The HTML returned by the server.
     * @throws org.htmlcleaner.XPatherException 
     */

	protected void parseHTMLResult(String bundleResult) throws XPatherException {

        Log.i(tag,bundleResult);

		HtmlCleaner cleaner = new HtmlCleaner();
		CleanerProperties props = cleaner.getProperties();

		/* Customize the cleaner's parsing properties using CleanerProperties class */
		props.setAllowHtmlInsideAttributes(true);
		props.setAllowMultiWordAttributes(true);
		props.setRecognizeUnicodeChars(true);
		props.setOmitComments(true);

		/* Parse the HTML document returned by our web server. */
		TagNode node = cleaner.clean(bundleResult);

		Object [] info_nodes;
		Object [] nromultas_nodes;
		Object [] listamultas_nodes;

		String info_result;
		String info_actualizada;

		String multas30NovStr = "";


		/* Use XPath to pull the portion of the web page we're interested in. */
		info_nodes = node.evaluateXPath(NAME_XPATH);
		nromultas_nodes = node.evaluateXPath(NROMULTAS_XPATH);
		listamultas_nodes = node.evaluateXPath(LISTA_MULTAS_XPATH);

		multasBaseSRCEI.setText("");
		multasAl30Nov.setText("");


		info_actualizada = "";

		if ( info_nodes.length > 0 ) {

			// When several mensajes divs match, each overwrites info_actualizada, so only the last
			// one's text is shown. With none, the label is set to empty.
			for ( Object n : info_nodes ) {
				TagNode info_node = (TagNode) n;
				info_result = info_node.getText().toString().trim();
				info_actualizada = info_result;

				Log.i(tag,"info:" +info_result);
				Log.i(tag,"info_actualizada:" +info_actualizada);
			}
		}

		multasBaseSRCEI.setText(info_actualizada);

        boolean hasMultas;

		if ( nromultas_nodes.length > 0 ) {

			// As above, the text of the last matching header div wins.
			for ( Object n : nromultas_nodes ) {

				TagNode textoNROMULTAS_node = (TagNode) n;

				multas30NovStr = textoNROMULTAS_node.getText().toString().trim();
			}

			multasAl30Nov.setText(multas30NovStr);
            // Fines are inferred from the header alone, so the table is made visible even if no
            // grilla rows follow.
            hasMultas = true;

            /** Habilita la lista de Multas en el layout **/
            tableDetalleMultas.setVisibility(View.VISIBLE);


		} else {
            hasMultas = false;
            tableDetalleMultas.setVisibility(View.INVISIBLE);
            // An error reply such as the unknown-method text also lands here, since it matches
            // none of the queries.
            multasAl30Nov.setText("La Patente no posee multas");
        }

        Log.i(tag,"multas30NovStr:"+multas30NovStr);

        if(hasMultas){

            List<Map.Entry<String, String>> multas = new ArrayList<Map.Entry<String, String>>();

            // If the header matched but no rows did, the table stays visible with no header row in
            // it.
            if ( listamultas_nodes.length > 0 ) {

                for ( Object n : listamultas_nodes ) {

                    TagNode multa_node = (TagNode) n;

                    // Only direct children of each tr are scanned, and only td tags count. A row
                    // made of th cells therefore collects nothing.
                    List<? extends BaseToken> childs =  multa_node.getAllChildren();
                    ListIterator<? extends BaseToken> litr = childs.listIterator();
                    List<String> detalle = new ArrayList<String>();

                    while (litr.hasNext()) {

                        Object item = litr.next();

                        if (item instanceof TagNode) {

                            // Within this block, tag is the cell node and hides the log tag field.
                            TagNode tag = (TagNode) item;
                            String tagName = tag.getName();

                            if ("td".equals(tagName)) {

                                String src = tag.getText().toString().trim();
                                detalle.add(src);
                            }
                        }
                    }

                    // Only rows with exactly two cells are kept, keyed by the second cell. Rows that
                    // share the same second cell are all kept.
                    if( detalle.size()==2 ) { multas.add(new AbstractMap.SimpleEntry<String, String>(detalle.get(1),detalle.get(0))); }
                }

                // Written new integration Table.

                /**ADD HEADER ROW**/
                TableRow headerRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.attrib_row_header, null);
                tableDetalleMultas.addView(headerRow);

                // Rows appear in the page's order. Each row shows the first cell as the name and
                // the second as the value.
                for (Map.Entry<String, String> entry : multas) {

                    String key = entry.getKey();
                    String value = entry.getValue();

                    TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.attrib_row, null);

                    ((TextView) row.findViewById(R.id.attrib_name)).setText(value);
                    ((TextView) row.findViewById(R.id.attrib_value)).setText(key);

                    tableDetalleMultas.addView(row);
                    tableDetalleMultas.requestLayout();
                }
            }


        } // if (hasMultas)




	}


    /**
     * Must run on the main thread, since it shows a dialog. Each call starts its own network
     * thread, and the reply is read back in handleMessage.
     */
    private void performRequest(String url, String method,
            String paramName, String patenteValue, String user, String pass) {

        Log.d(tag, " request url - " + url);
        Log.d(tag, " request method - " + method);
        Log.d(tag, " param1Name - " + paramName);
        Log.d(tag, " param1Value - " + patenteValue);
        Log.d(tag, " user - " + user);
        // Only the password is masked. The plate and user are logged as given.
        Log.d(tag, " pass - " + (pass != null ? "****" : null));
        final HashMap<String, String> params = new HashMap<String, String>();

        // With a null name or value, the form goes out with no fields.
        if (paramName != null && patenteValue != null) {
            params.put(paramName, patenteValue);
        }

        final ResponseHandler<String> responseHandler = HTTPRequestHelper
                .getResponseHandlerInstance(handler);
        progressDialog = ProgressDialog.show(this, "Consultando . . .", "realizando consulta a SRCeI");

        new Thread() {
            @Override
            public void run() {

                HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler);

                // method, url, user and pass are captured by the anonymous thread, so they must
                // stay unassigned parameters.
                if (method.equals("GET")) {
                    // GET passes no form fields, so params is used only by the POST branch.
                    helper.performGet(url, user, pass, null);

                } else if (method.equals("POST")) {

                    helper.performPost("application/x-www-form-urlencoded",
                            url, user, pass, null, params);


                } else {
                    // Unknown methods still answer through handler under the same RESPONSE key, so
                    // the dialog is dismissed and the page shows the no-fines text.
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("RESPONSE",
                            "ERROR - see logcat");
                    msg.setData(bundle);
                    handler.sendMessage(msg);

                    Log.w(Constants.LOGTAG,   " RevisaMultas unknown method, nothing to do");

                }
            }
        }.start();
    }

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and handleMessage may update views.
     */
    private final Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {

        // Dismissed first, so the dialog goes away even when parsing throws.
        progressDialog.dismiss();

        String bundleResult = msg.getData().getString("RESPONSE");
        try {
            parseHTMLResult(bundleResult);
        } catch (XPatherException e) {
            Log.e(tag, "Failed to parser:" + e.getMessage());
            e.printStackTrace();
        }
    }

    };

    // Month of the technical inspection, chosen by the plate's last digit.
    private String revisarFechaRevision(String pat3str) {
        String resultado = "";

        if(pat3str!=null ) {

            // Parses every character after the first. For example, "47" gives 7 and Octubre, while
            // "123" gives 23 and no month via default. An empty field makes substring throw, and
            // non-digits make parseInt throw, and both reach the click's catch.
            switch (Integer.parseInt(pat3str.substring(1))) {

                // 0 maps to Enero and 1 through 9 to Abril through Diciembre. No digit yields
                // Febrero or Marzo.
                case 0: {
                    resultado = "Enero";
                    break;
                }

                case 1: {
                    resultado = "Abril";
                    break;
                }

                case 2: {
                    resultado = "Mayo";
                    break;
                }

                case 3: {
                    resultado = "Junio";
                    break;
                }

                case 4: {
                    resultado = "Julio";
                    break;
                }

                case 5: {
                    resultado = "Agosto";
                    break;
                }

                case 6: {
                    resultado = "Septiembre";
                    break;
                }

                case 7: {
                    resultado = "Octubre";
                    break;
                }

                case 8: {
                    resultado = "Noviembre";
                    break;
                }

                case 9: {
                    resultado = "Diciembre";
                    break;
                }

                default: {
                    break;
                }

            }

        } else {
            resultado = "";
        }

        // An empty result still produces the onClick sentence, ending with no month.
        return resultado;
    }
}
