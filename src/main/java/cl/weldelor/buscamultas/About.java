/*
 * Opens a screen showing the same layout as the main search screen and nothing else.
 */
package cl.weldelor.buscamultas;

import android.app.Activity;
import android.os.Bundle;

public class About extends Activity{

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_revisa_multas);
	}

	@Override
	public void onPause() {
		super.onPause();

	}
}
