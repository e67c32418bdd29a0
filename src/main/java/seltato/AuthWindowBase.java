package seltato;

import java.awt.Dimension;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Basisimplementierung eines Fensters der Authentisierungs-Komponente.
 */
public abstract class AuthWindowBase {
	private java.awt.Window window;
	private int width = 750;
	private int height = 490;
	/** Linker Teil des Fensters. */
	private BasePanel sidePanel;
	private int sidePanelWidth = 206;
	private int sidePanelHeight = height;
	/** Rechter Teil des Fensters. */
	private BasePanel centerPanel;
	private int centerPanelWidth = width - sidePanelWidth;
	private int centerPanelHeight = sidePanelHeight;
	/** Session das Sicherheitsmanagers. */
	private SeltaToSession secMgr;
	/** Name des aktuellen Panels oder <code>null</code>. */
	private String currentPanelName;
	
	// eines der folgenden ist gesetzt
	private JFrame frame;
	private JDialog dialog;
	private JPanel panel;
	
	public AuthWindowBase(JFrame frame) {
		this.frame = frame;
		this.window = frame;
	}
	
	public AuthWindowBase(JDialog dialog) {
		this.dialog = dialog;
		this.window = dialog;
	}
	
	/**
	 * Setzt den Sicherheitsmanager und bereitet Groesse und Inhalt des Fensters vor.
	 * @param secMgr Session des Securitymanagers.
	 * @throws SecException Wenn der Parameter <code>null</code> ist.
	 */
	public void setSecMgr(SeltaToSession secMgr) throws SecException {
		if (null == secMgr) {
			throw new SecException("SecMgr not defined");
		}
		this.secMgr = secMgr;
		
		if (null != this.panel) { // Embedded
			panel.setLayout(new java.awt.BorderLayout());
			panel.removeAll();
			java.awt.Dimension dim = new java.awt.Dimension(this.width, this.height);
			panel.setMinimumSize(dim);
			panel.setPreferredSize(dim);
		} else if (null != frame) {
			frame.getContentPane().setLayout(new java.awt.BorderLayout());
			frame.getContentPane().removeAll();
			frame.getContentPane().setBackground(java.awt.Color.white);
			frame.setSize(this.width, this.height);
			frame.setResizable(false);
			applyMinimumSize(frame, new Dimension(this.width, this.height));
		} else if (null != dialog) {
			dialog.getContentPane().setLayout(new java.awt.BorderLayout());
			dialog.getContentPane().removeAll();
			dialog.getContentPane().setBackground(java.awt.Color.white);
			dialog.setSize(this.width, this.height);
			dialog.setResizable(false);
			applyMinimumSize(dialog, new Dimension(this.width, this.height));
		}		
	}
	
	/**
	 * Setzt die Mindestgroesse des Fensters.
	 * Entspricht im JDK 1.4 nichts, JDK 1.5 defnitiert das aber in JFrame und JDialog.
	 * @param client Dialog- oder Frameobjekt mit Minimalgroesse.
	 * @param dim Minimalgroesse
	 */
	private final void applyMinimumSize(java.awt.Component client, java.awt.Dimension dim) {
		Class[] paramTypes = new Class[]{Dimension.class};			
		try {
			Method method = client.getClass().getMethod("setMinimumSize", paramTypes);
			if (null != method) {
				Object[] args = new Object[1];
				args[0] = dim;
				method.invoke(client, args);
			}
		} catch (Exception ex) {
			Logger.logInfo("Cannot set minimum size of dialog. Only available in JDK 1.5 or newer." + ex);
		}
	}
	
	/**
	 * Liefert das Fenster des Controllers.
	 * @return Dialog, Frame oder <code>null</code>, wenn dieser <code>null</code> ist.
	 */
	public java.awt.Window getWindow () {
		if (null != this.dialog) {
			return this.dialog;
		} else if (null != this.frame) {
			return this.frame;
		} else {
			if (null != this.secMgr) {
				this.secMgr.disconnect();
			}
			return null;
		}
	}
	
	/**
	 * Zentriert das Fenster und zeigt es am Bildschirm an.
	 */
	public void showCentered() {		
		if (this.frame != null || this.dialog != null) {
			// center the frame
			java.awt.Dimension size = this.window.getSize();
			java.awt.Dimension screenSize = this.window.getToolkit().getScreenSize();
			int x = (int) Math.round((screenSize.width - size.width) / 2.0);
			int y = (int) Math.round((screenSize.height - size.height) / 2.0);
			this.window.setLocation(x, y);
			this.window.show();
		}		
	}
	
	/**
	 * Versteckt und disposet des Fenster.
	 */
	public void close() {
		if (null != this.frame) {
			this.frame.dispose();
			this.frame = null;
			this.window = null;
		} else if (null != this.dialog) {
			this.dialog.dispose();
			this.dialog = null;
			this.window = null;	
		}
	}
	
	/**
	 * Zeigt das Panel mit dem angegebenen Namen an.
	 * @param panelName Name des anzuzeigenden Panels.
	 */
	public void showPanel(String panelName) {
		BasePanel pnl = createPanel(panelName);
		this.currentPanelName = panelName;
		activatePanel(pnl);
	}

	/**
	 * Zeigt das angeforderte Panel an.
	 * @param panel Zu aktivierendes Panel.
	 */
	public void activatePanel(BasePanel panel) {
		setCenterPanel(panel);
		panel.requestFocus();
		linkSidePanel(panel);
	}
	
	/**
	 * zeigt das Infopanel und setzt den Titel, den Text und die Details des Panels.
	 * @param titleText Panel Titel
	 * @param infoText Text zur Anzeige.
	 * @param details Details zum Text oder <code>null</code>.
	 */
	public void showInfo(String titleText, String infoText, String details) {
		CertificateDetailsPanel infoPnl = (CertificateDetailsPanel) createPanel("Info");
		infoPnl.setTitle(titleText);
		this.currentPanelName = "Info";
		activatePanel(infoPnl);
		infoPnl.setOriginalText(infoText);
		infoPnl.setDetailsText(details);
	}
	
	/**
	 * Create a {@link BasePanel} by name for this Controller.
	 * @param panelName Name of the panel.
	 * @return {@link BasePanel} or <code>null</code>.
	 */
	public abstract BasePanel createPanel(String panelName);

	/**
	 * Setzt das Seitenpanel des aktuellen Panels und meldet diesem die Seitennummer
	 * ueber {@link BasePanel#onPageChanged(int)}.
	 * @param panel Panel zum Verknuepfen.
	 */
	public void linkSidePanel(BasePanel panel) {
		BasePanel p = panel.getParentPanel();
		setSidePanel(p);
		if (null != panel && null != p) {
			p.onPageChanged(panel.getPageId());
		}
	}

	/**
	 * Setzt ein neues Centerpanel.
	 * Das alte Panel wird entfernt und das neue Panel hinzugefuegt.
	 * @param centerPanel Neues Panel.
	 * @see java.awt.Container#remove(java.awt.Component)
	 * @see java.awt.Container#add(java.awt.Component, Object)
	 */
	public void setCenterPanel(BasePanel centerPanel) {
		if (null != this.centerPanel) {
			this.centerPanel.onDeactivate();
			this.centerPanel.setVisible(false);
			if (null != frame) {
				this.frame.getContentPane().remove(this.centerPanel);
			} else if (null != this.dialog) {
				this.dialog.getContentPane().remove(this.centerPanel);
			} else if (null != this.panel) {
				this.panel.remove(this.centerPanel);
			}
		}
		
		this.centerPanel = centerPanel;
		
		if (null != this.centerPanel) {
			this.centerPanel.setMinimumSize(new java.awt.Dimension(this.centerPanelWidth, this.centerPanelHeight));
			if (null != frame) {
				this.frame.getContentPane().add(this.centerPanel, java.awt.BorderLayout.CENTER);
			} else if (null != this.dialog) {
				this.dialog.getContentPane().add(this.centerPanel, java.awt.BorderLayout.CENTER);
			} else if (null != this.panel) {
				this.panel.add(this.centerPanel, java.awt.BorderLayout.CENTER);
			}
			this.centerPanel.onActivate();
			this.centerPanel.setVisible(true);
			this.centerPanel.repaint();
			if (null != frame) {
				this.frame.setTitle(this.centerPanel.getTitle());
			} else if (null != this.dialog) {
				this.dialog.setTitle(this.centerPanel.getTitle());
			} else if (null != this.panel) {
			}
		}
	}
	
	/**
	 * Setzt ein neues Seitenpanel ein.
	 * @param sidePanel Neues Panel.
	 */
	public void setSidePanel(BasePanel sidePanel) {
		if (null != this.sidePanel) {
			this.sidePanel.setVisible(false);
			if (null != frame) {
				this.frame.getContentPane().remove(this.sidePanel);
			} else if (null != this.dialog) {
				this.dialog.getContentPane().remove(this.sidePanel);
			} else if (null != this.panel) {
				this.panel.remove(this.sidePanel);
			}
		}
		
		this.sidePanel = sidePanel;
		
		if (null != this.sidePanel) {
			this.sidePanel.setPreferredSize(new java.awt.Dimension(this.sidePanelWidth, this.sidePanelHeight));
			if (null != frame) {
				this.frame.getContentPane().add(this.sidePanel, java.awt.BorderLayout.WEST);
			} else if (null != this.dialog) {
				this.dialog.getContentPane().add(this.sidePanel, java.awt.BorderLayout.WEST);
			} else if (null != this.panel) {
				this.panel.add(this.sidePanel, java.awt.BorderLayout.WEST);
			}
			this.sidePanel.onActivate();
			this.sidePanel.setVisible(false);
			this.sidePanel.setVisible(true);
		}
	}

	/**
	 * Erzeugt und zeigt die Gui an.
	 */
	public abstract void layoutPanels ();

	/**
	 * Liefert den Namen des aktuellen Panels.
	 * @return Name des aktuellen Panels.
	 */
	protected String getCurrentPanelName() {
		return this.currentPanelName;
	}

	/**
	 * Liefert das Sicherheitsmanager Objekt
	 * @return Dieses Objekt
	 */
	public SeltaToSession getSecMgr () {
		return this.secMgr;
	}
}
