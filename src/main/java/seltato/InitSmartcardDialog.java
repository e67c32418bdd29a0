/*
 * Builds and runs a smartcard-initialisation dialog on top of AuthWindowBase. setSecMgr attaches
 * the session, subscribes this dialog to its sign events and shows the "DlgInitSmartcard" panel
 * centred. Panels are made on demand by name in createPanel, each with this dialog as process
 * manager. Sign events are passed on to an optional listener. layoutPanels, closeDialog and finish
 * first drop that listener so no later event reaches it.
 */
package seltato;

import java.beans.PropertyVetoException;

import javax.swing.JDialog;
import javax.swing.JFrame;

public final class InitSmartcardDialog
    extends AuthWindowBase
    implements SignEventListener
{
  /**
   * Downstream receiver of forwarded sign events; null means events are dropped.
   */
  private SignEventListener listener;
  private String connectorName;

  public InitSmartcardDialog(JFrame jframe)
  {
    super(jframe);
  }

  public InitSmartcardDialog(JDialog jdialog)
  {
    super(jdialog);
  }

  @Override
public void setSecMgr(SeltaToSession seltato)
      throws SecException
  {
    super.setSecMgr(seltato);
    // Registering before the first panel is shown means events from the session reach this dialog
    // while that panel is up.
    seltato.registerListener(this);
    showPanel("DlgInitSmartcard");
    showCentered();
  }

  public void setListener(SignEventListener signeventlistener)
  {
    listener = signeventlistener;
  }

  @Override
public BasePanel createPanel(String name)
  {
    // Maps a panel name to a freshly built panel; a null or unknown name returns null.
    BasePanel basepanel = null;
    if (null != name && null == basepanel) {
    if (name.equals("DlgInitSmartcard"))
      basepanel = createInitPanel();
    else
    if (name.equals("DlgAssignSecSignID"))
      basepanel = createAssignPanel();
    else
    if (name.equals("SelectInitSmartcard"))
      basepanel = createSelectPanel();
    else
    if (name.equals("Info"))
      basepanel = createInfoPanel();
    if (name.equals("DlgConnectorConfig"))
      basepanel = createConnectorConfigPanel();
    }
    return basepanel;
  }

  public BasePanel createSelectPanel()
  {
    SelectSmartcardPanel selectsmartcardpanel = new SelectSmartcardPanel();
    selectsmartcardpanel.setProcessManager(this);
    selectsmartcardpanel.buildLayout();
    return selectsmartcardpanel;
  }

  public BasePanel createInitPanel()
  {
    SelectInitPanel selectinitpanel = new SelectInitPanel();
    selectinitpanel.setProcessManager(this);
    selectinitpanel.initComponents();
	selectinitpanel.setTitle(getSecMgr().getString(91000042));
    // The init, assign, info and connector panels all name "SelectInitSmartcard" as parent; the
    // select panel itself sets none.
    selectinitpanel.setParentByName("SelectInitSmartcard");
    selectinitpanel.setPageId(1);
    return selectinitpanel;
  }

  public BasePanel createAssignPanel()
  {
    AssignSecSignIdPanel assignsecsignidpanel = new AssignSecSignIdPanel();
    assignsecsignidpanel.setProcessManager(this);
    assignsecsignidpanel.setTitle(getSecMgr().getString(93070041));
    assignsecsignidpanel.setBackTarget("DlgInitSmartcard");
    assignsecsignidpanel.setParentByName("SelectInitSmartcard");
    assignsecsignidpanel.setPageId(1);
    assignsecsignidpanel.initComponents();
    return assignsecsignidpanel;
  }

  public BasePanel createInfoPanel()
  {
    CertificateDetailsPanel certificatedetailspanel = new CertificateDetailsPanel();
    certificatedetailspanel.setProcessManager(this);
    certificatedetailspanel.setParentByName("SelectInitSmartcard");
    // Read when the panel is built, so going back returns to whichever panel was current when Info
    // was opened.
    certificatedetailspanel.setBackTarget(getCurrentPanelName());
    // Page id -1 here, against 1 for the init and assign panels and 0 for the connector panel.
    certificatedetailspanel.setPageId(-1);
    certificatedetailspanel.initComponents();
    return certificatedetailspanel;
  }

  public BasePanel createConnectorConfigPanel()
  {
    ConnectorDialogPanel connectorconfigpanel = new ConnectorDialogPanel();
    connectorconfigpanel.setProcessManager(this);
    connectorconfigpanel.initComponents();
    connectorconfigpanel.setTitle("Konnektor-Konfiguration");
    connectorconfigpanel.setBackTarget("DlgInitSmartcard");
    connectorconfigpanel.setParentByName("SelectInitSmartcard");
    connectorconfigpanel.setPageId(0);
    return connectorconfigpanel;
  }

  @Override
  public void handleEvent(SignUnit signunit, CardApplication cardapplication, CardFilter cardfilter)
      throws PropertyVetoException
  {
    // Forwarding only; with no listener the event is ignored without error.
    if (null != listener)
      listener.handleEvent(signunit, cardapplication, cardfilter);
  }

  @Override
  public void onComplete()
  {
    if (null != listener)
      listener.onComplete();
  }

  @Override
  public void layoutPanels()
  {
    SeltaToSession secmgr = getSecMgr();
    // Login is cancelled before the session disconnects, then the listener is cleared before the
    // window closes.
    secmgr.cancelLogin();
    secmgr.disconnect();
    listener = null;
    close();
  }

  public boolean closeDialog(String message) {
	  boolean result = false;
	  // With no card inserted, the session is left alone and the result stays false.
	  if (getSecMgr().isCardInserted()) {
		  listener = null;
		  SeltaToSession session = getSecMgr();
		  // The listener is cleared before connecting, so events raised here are not forwarded;
		  // the session is disconnected whatever the result.
		  result = session.connectOrShowError(message);
		  session.disconnect();
	  }
	  // The window closes only for a null message; otherwise it stays open and only the connect
	  // result is returned.
	  if (null == message) {
          Logger.logNotice("Removing window listener.");
          close();
      }

	  return result;
  }
  
  public void finish(String message) {
	  // The error is reported through the session before the window closes.
	  getSecMgr().reportError(message);
	  listener = null;
	  close();
  }

  public void setConnectorName(String connectorName) {
	this.connectorName = connectorName;
  }

  public String getConnectorName() {
	return connectorName;
  }
}
