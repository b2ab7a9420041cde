package cl.weldelor.buscamultas;

/**
 * Publicly accessible constants for this application.
 */
public class Constants {

	/**
	 * This is the log tag for shared code. RevisaMultas logs under its own class name and also
	 * uses this tag in one warning.
	 */
	public static final String LOGTAG = "RevisaMultas";

}
