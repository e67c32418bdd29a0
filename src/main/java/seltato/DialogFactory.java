package seltato;

import java.awt.Window;

/**
 * Callback for GUI related data that would otherwise be platform specific.
 */
public interface DialogFactory {

	public ErrorDialog createInfoDialog(Window wnd, String title, String headline);

	/**
	 * Erzeugt den Signaturdialog.
	 * @param window Elternfenster.
	 * @param labels Beschreibung des Dialoginhalts.
	 * @param fontSize Schriftgroesse.
	 * @param fontWeight Schriftstaerke.
	 * @param imagePath Pfad des Bildes.
	 * @return Der Dialog.
	 */
	public PinDialog createSignDialog(Window window, Described labels, Integer fontSize, Integer fontWeight, 
			String imagePath, boolean png, boolean striped, boolean grey);

	/**
	 * Erzeugt den Auswahldialog.
	 * @param wnd Elternfenster.
	 * @param user Benutzername zur Anzeige in der Überschrift.
	 * @param bgColor Hintergrundfarbe.
	 * @param detailsTxt Text zur Anzeige.
	 * @return Der Dialog.
	 */
	public PromptDialog createSelectDialog(Window wnd, String user,	int bgColor, String detailsTxt);

	/**
	 * Erzeugt einen neuen Dialog.
	 * @param wnd Elternfenster.
	 * @param headline Dialogtitel.
	 * @return Der Dialog.
	 */
	public ErrorDialog createDialog(Window wnd, String headline);
	
	/**
	 * Erzeugt den Dialog zur Proxy-Authentisierung.
	 * @param wnd Elternfenster.
	 * @param callbacks Empfaenger der Eingaben.
	 * @param headline Dialogtitel.
	 * @return Der Dialog.
	 */
	public ProxyAuthDialog createPrompt(Window wnd, CallbackHandler callbacks, String headline);

	public void showMessage(SessionContext context);
	
}
