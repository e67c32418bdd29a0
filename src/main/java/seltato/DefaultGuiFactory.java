/*
 * Builds the application's dialogs (error, info, PIN, proxy-auth and file-select) for a given
 * parent window, picking the Frame or JDialog constructor by the parent's runtime type. Every
 * dialog except the select dialog gets the session context stored by setSessionContext, so dialogs
 * made before that call receive null. The one-message createDialog and createInfoDialog both end
 * up in the four-argument createDialog.
 */
package seltato;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Default implementation of the GUI factory. 
 */
public class DefaultGuiFactory implements DialogFactory {

    public ErrorDialog createDialog(Window parent, 
                                    String title,
                                    String message, 
                                    String messageId) {

        // A parent that is neither a Frame nor a JDialog, including null, is replaced by a new
        // JFrame as owner.
        if (parent instanceof Frame) 
            return new ErrorDialog((Frame) parent, title, message, messageId, config);
        else 
            if (parent instanceof JDialog)
                return new ErrorDialog((JDialog) parent, title, message, messageId, config);        
            else 
                return new ErrorDialog(new JFrame(), title, message, messageId, config);
    }


    /**
     * Assigned only by setSessionContext and null until that call.
     */
    private SessionContext config = null; 

    /* (non-Javadoc)
	 * @see seltato.DialogFactory#createInfoDialog(java.awt.Window, java.lang.String, java.lang.String)
	 */
	@Override
	public ErrorDialog createInfoDialog(Window parent, String messageTitle,
			String message) {
		return createDialog(parent, messageTitle, message, null);
	}


	/* (non-Javadoc)
     * @see seltato.DialogFactory#createDialog(java.awt.Window, java.lang.String)
     */
    @Override
    public ErrorDialog createDialog(Window parent, 
                                    String message) {

        // The dialog title is the message with id 91000067.
        return createInfoDialog(parent,
                        Messages.getMessage(91000067), 
                        message);
    }

    @Override
    public PinDialog createSignDialog(Window parent,
                                      Described subject, 
                                      Integer minPinLength, 
                                      Integer maxPinLength, 
                                      String prompt,
                                      boolean showSubject,
                                      boolean showImage,
                                      boolean numericOnly) { 
        boolean closeParent = false;
        // A parent that exists but is not displayable is swapped for a new JFrame, and closeParent
        // tells PinDialog it owns that frame. A null parent is kept and goes to the JDialog
        // branch, where casting null succeeds.
        if (null != parent
            &&  !parent.isDisplayable()) {
            parent = new JFrame("PIN dlg parent frame");
            closeParent = true;
        }
        if (parent instanceof Frame) 
            return new PinDialog((Frame) parent, closeParent, subject, minPinLength, maxPinLength, prompt, showSubject, showImage, numericOnly, config);
        else 
            return new PinDialog((JDialog) parent, closeParent, subject, minPinLength, maxPinLength, prompt, showSubject, showImage, numericOnly, config);
    }


    @Override
    public ProxyAuthDialog createPrompt(Window parent, 
                                        CallbackHandler callbackDlg,
                                        String scope) { 
        // The parent must be a Frame, a JDialog or null, because any other Window type fails the
        // JDialog cast.
        if (parent instanceof Frame) 
            return new ProxyAuthDialog((Frame) parent, callbackDlg, scope, config);
        else 
            return new ProxyAuthDialog((JDialog) parent, callbackDlg, scope, config);
    }


    @Override
    public void setSessionContext(SessionContext config) {
        this.config = config;
        // Also stored statically in BaseDialog2, so the context reaches that class as a whole and
        // not only the dialogs built here.
        BaseDialog2.setConfig(this.config);

    }


    /* (non-Javadoc)
     * @see seltato.DialogFactory#createSelectDialog(java.awt.Window, java.lang.String, int, java.lang.String)
     */
    @Override
    public PromptDialog createSelectDialog(Window parent,
                                           String actionString, 
                                           int fileExists,
                                           String message) {

        // Unlike the other dialogs, this one is given no session context.
        return new PromptDialog(parent, actionString, fileExists, message);
    }
}
