package seltato;

import java.awt.Window;

/**
 * Callback for GUI related data that would otherwise be platform specific.
 */
public interface DialogFactory {

	/**
	 * Creates an information dialog with its own title. createDialog, by contrast, receives only
	 * the message.
	 */
	public ErrorDialog createInfoDialog(Window wnd, String title, String message);

	/**
	 * Erzeugt den Signaturdialog.
	 * @param window Elternfenster.
	 * @param labels Beschreibung des Dialoginhalts.
	 * @param minPinLength Minimale Laenge der PIN.
	 * @param maxPinLength Maximale Laenge der PIN.
	 * @param prompt Text ueber dem PIN-Feld.
	 * @return Der Dialog.
	 */
	public PinDialog createSignDialog(Window window, Described labels, Integer minPinLength, Integer maxPinLength, 
			String prompt, boolean showSubject, boolean showImage, boolean numericOnly);

	/**
	 * Erzeugt den Auswahldialog.
	 * @param wnd Elternfenster.
	 * @param actionString Text der Schaltflaeche, die die Auswahl uebernimmt.
	 * @param fileExists 0, wenn auch eine neue Datei gewaehlt werden darf.
	 * @param message Titel des Dialogs.
	 * @return Der Dialog.
	 */
	public PromptDialog createSelectDialog(Window wnd, String actionString,	int fileExists, String message);

	/**
	 * Erzeugt einen neuen Dialog.
	 * @param wnd Elternfenster.
	 * @param message Meldung.
	 * @return Der Dialog.
	 */
	public ErrorDialog createDialog(Window wnd, String message);
	
	/**
	 * Erzeugt den Dialog zur Proxy-Authentisierung.
	 * @param wnd Elternfenster.
	 * @param callbacks Empfaenger der Eingaben.
	 * @param scope Bereich, fuer den die Anmeldung gilt.
	 * @return Der Dialog.
	 */
	public ProxyAuthDialog createPrompt(Window wnd, CallbackHandler callbacks, String scope);

	/**
	 * Hands the factory the session context that implementations may use when building later
	 * dialogs.
	 */
	public void setSessionContext(SessionContext context);
	
}
