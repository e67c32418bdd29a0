/*
 * Builds the left-hand column of an authentication window using absolute pixel positions.
 * buildLayout reads colours, sizes and show flags from the session's client settings and loads
 * images from the resource loader. It places each piece at fixed coordinates and then calls
 * onActivate to repaint. addToGroup files components under a page number, and onPageChanged later
 * recolours every filed component so the group matching the current page looks selected. A mouse
 * listener on the license link opens a dialog with the license text unless an info panel is
 * already current.
 */
package seltato;

import java.awt.event.MouseAdapter;
import java.util.Vector;

/**
 * Webguipanel mit Logo, SecSign Logo, Titel, AGB-Link, Copyright, Anzeige des benutzten Linken Panels.
 */
public class AuthSidePanel extends BasePanel {
	/** Panel. */
	protected javax.swing.JPanel sidePanel = new javax.swing.JPanel();
	/** Panel. */
	private javax.swing.JPanel topPanel = new javax.swing.JPanel();
	/** Panel. */
	private javax.swing.JPanel bottomPanel = new javax.swing.JPanel();
	/** BUtton. */
	private ImageLabel logoButton = new ImageLabel();
	/** Panel. */
	private javax.swing.JPanel spacerPanel = new javax.swing.JPanel();
	/** BUtton. */
	private ImageLabel buttonOne = new ImageLabel();
	/** BUtton. */
	private ImageLabel buttonTwo = new ImageLabel();
	/** BUtton. */
	private ImageLabel buttonThree = new ImageLabel();
	/** BUtton. */
	private ImageLabel buttonFour = new ImageLabel();
	/** Panel. */
	private javax.swing.JPanel lowerPanel = new javax.swing.JPanel();
	/** BUtton. */
	private ImageLabel spacerButton = new ImageLabel();
	/** BUtton. */
	private ImageLabel signIdField = null;
	/** Label. */
	protected ImageLabel licenseLink;
	/** Label. */
	private javax.swing.JLabel titleLabel;
	/** Label. */
	private ImageLabel copyrightLabel = new ImageLabel();
	/** Label. */
	private ImageLabel authLogo = new ImageLabel();
	/** Liste der Buttongruppen. */
	private java.util.Vector buttonGroups = new java.util.Vector();
	/** Farbe der ausgewaehlten Verbinden. */
	protected java.awt.Color selectedColor = new java.awt.Color(156, 207, 255);
	/** Farbe der deselektierten Verbindungen. */
	protected java.awt.Color unselectedColor = java.awt.Color.lightGray;
	
	/**
	 * Erzeugt die Komponenten des Panels.
	 */
	public void buildLayout() {
		java.awt.Color color;
		
		// With null layouts nothing is sized automatically, so every child added here needs
		// explicit bounds or it stays zero-sized and invisible.
		this.setLayout(null);
		this.sidePanel.setLayout(null);
		// The inner panel starts at y 72, directly under buttonOne (47 + 25), and ends at 394. Its
		// 166 width is the column width used by most elements below.
		this.sidePanel.setBounds(new java.awt.Rectangle(0, 72, 166, 322));
		this.add(sidePanel);
		
		ClientSettings settings = super.getProcessManager().getSecMgr().getSettings();
		ResourceLoader resourceLoader = super.getProcessManager().getSecMgr().getConfig();
		// The cast requires the store to be a DefaultComponentFactory; any other store type throws
		// ClassCastException here.
		DefaultComponentFactory factory = (DefaultComponentFactory)(super.getProcessManager().getSecMgr().getStore());
		java.awt.Cursor hand = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR);

		this.setBackground(settings.getSelectBackgroundColor());
		color = settings.getSelectPanelBackground();
		this.sidePanel.setBackground(color);
		
		if (settings.isSelectDialogSpacerShow()) {
			color = settings.getSelectDialogSpacerColor();
			this.topPanel.setBackground(color);
			this.topPanel.setBounds(new java.awt.Rectangle(0, 0, 15, 327));
			this.topPanel.setLayout(null);
			this.sidePanel.add(this.topPanel);
		}
		
		// Each optional image is added only when the resource loader has an entry for its path;
		// otherwise its component is never added.
		if (resourceLoader.getEntry("gfx/dBogOb.gif") != null) {
			int bow = settings.getDialogBogenObenHeight();
			this.buttonThree.setResourceLoader(resourceLoader);
			this.buttonThree.setImagePath("gfx/dBogOb.gif");
			this.buttonThree.setForeground(java.awt.Color.white);
			// x 166 with width 40 places this image to the right of the 166-pixel column, ending
			// at 206.
			this.buttonThree.setBounds(new java.awt.Rectangle(166, 0, 40, bow));
			add(this.buttonThree);
		}
		
		if (resourceLoader.getEntry("gfx/selecttopline.gif") != null) {
			this.logoButton.setResourceLoader(resourceLoader);
			this.logoButton.setImagePath("gfx/selecttopline.gif");
			this.logoButton.setBounds(new java.awt.Rectangle(0, 0, 166, 5));
			add(this.logoButton);
		}
		
		if (resourceLoader.getEntry("gfx/authLogo.gif") != null) {
			int left = settings.getSelectLogoLeft();
			int width = settings.getSelectLogoWidth();
			int height = settings.getSelectLogoHeight();
			this.authLogo.setCursor(hand);
			this.authLogo.setResourceLoader(resourceLoader);
			this.authLogo.setImagePath("gfx/authLogo.gif");
			this.authLogo.setForeground(java.awt.Color.white);
			this.authLogo.setBounds(new java.awt.Rectangle(left, 0, width, height));
			this.add(this.authLogo);
		}
			
		if (resourceLoader.getEntry("gfx/selectspacerleft.gif") != null) {
			this.spacerButton.setResourceLoader(resourceLoader);
			this.spacerButton.setImagePath("gfx/selectspacerleft.gif");
			this.spacerButton.setBounds(new java.awt.Rectangle(0, 0, 15, 47));
			add(this.spacerButton);
		}
		
		if (settings.isSelectLeftPanelShow()) {
			color = settings.getSelectLeftPanelColor();
			int height = settings.getSelectLeftPanelHeight();
			this.lowerPanel.setBackground(color);
			this.lowerPanel.setBounds(new java.awt.Rectangle(0, 0, 15, height));
			this.lowerPanel.setLayout(null);
			add(this.lowerPanel);
		}

		// buttonOne is added without checking its resource entry, unlike the optional images
		// around it.
		this.buttonOne.setResourceLoader(resourceLoader);
		this.buttonOne.setImagePath("gfx/nOb.gif");
		this.buttonOne.setForeground(java.awt.Color.white);
		this.buttonOne.setBounds(new java.awt.Rectangle(0, 47, 166, 25));
		add(this.buttonOne);
		
		// top is relative to sidePanel, so 240 here lands at window y 312.
		int top = 240;
		// Without the info image, two factory buttons are stacked: the message button at 240 to
		// 268 and a preselected SecSign ID button at 268 to 296. With the image, one 36-pixel
		// image sits at 240.
		if (null == resourceLoader.getEntry("gfx/selectSecSignInfo.gif")) {
			int height = 28;
			ImageLabel image = factory.createButton(0, Messages.getMessage(93070043), 166, height);
			image.setBounds(0, top, 166, height);
			this.sidePanel.add(image);
			
			int idHeight = 28;
			this.signIdField = factory.createButton(2, "SecSign ID", 166, idHeight);
			this.signIdField.setBounds(0, top + height, 166, idHeight);
			this.signIdField.setSelected(true);
		} else {
			this.signIdField = new ImageLabel();
			this.signIdField.setBounds(0, top, 166, 36);
			this.signIdField.setResourceLoader(resourceLoader);
			this.signIdField.setImagePath("gfx/selectSecSignInfo.gif");
		}
		// Both branches end here, so signIdField is always non-null and added to sidePanel.
		this.signIdField.setCursor(hand);
		this.sidePanel.add(this.signIdField);
		
		this.titleLabel = new javax.swing.JLabel();
		factory.setLabelText(this.titleLabel, ProductInfo.getProductName());
		this.titleLabel.setForeground(java.awt.Color.WHITE);
		// Index 0 puts the title first in the child order, which Swing paints last and therefore
		// above overlapping children. It sits at y 300 (240 + 60).
		this.sidePanel.add(this.titleLabel, 0);
		this.titleLabel.setBounds(new java.awt.Rectangle(25, top + 60, 139, 16 ));
		
		if (settings.isSelectBottomPanelShow()) {
			color = settings.getSelectBottomPanelColor();
			int y = settings.getSelectBottomPanelTop();
			int height = settings.getSelectBottomPanelHeight();
			this.spacerPanel.setBackground(color);
			this.spacerPanel.setBounds(new java.awt.Rectangle(0, y, 166, height));
			this.spacerPanel.setLayout(null);
			add(this.spacerPanel);
		}
		
		if (resourceLoader.getEntry("gfx/nUnt.gif") != null) {
			this.buttonTwo.setResourceLoader(resourceLoader);
			this.buttonTwo.setImagePath("gfx/nUnt.gif");
			this.buttonTwo.setForeground(java.awt.Color.white);
			this.buttonTwo.setBounds(new java.awt.Rectangle(0, 416, 166, 17));
			add(this.buttonTwo);
		}

		if (resourceLoader.getEntry("gfx/dBogUnt.gif") != null) {
			this.buttonFour.setResourceLoader(resourceLoader);
			this.buttonFour.setImagePath("gfx/dBogUnt.gif");
			this.buttonFour.setForeground(java.awt.Color.white);
			this.buttonFour.setBounds(new java.awt.Rectangle(166, 425, 40, 38));
			add(this.buttonFour);
		}
		
		this.licenseLink = factory.createImageLink("gfx/nLiz.gif", null, null, 3, Messages.getMessage(91000044), 166, 22);
		this.licenseLink.setLocation(0, 433 - 17 - 22);
		this.add(this.licenseLink);

		this.copyrightLabel.setResourceLoader(resourceLoader);
		this.copyrightLabel.setImagePath("gfx/copyright.gif");
		this.copyrightLabel.setCursor(hand);
		this.copyrightLabel.setBounds(new java.awt.Rectangle(0, 433, 166, 12));
		add(this.copyrightLabel);

		LicenseClickListener mouseListener = new LicenseClickListener();
		this.licenseLink.addMouseListener(mouseListener);

		// Repaints once the components are in place.
		onActivate();
	}
	
	/**
	 * Zeichnet das Panel neu.
	 */
	@Override
	public void onActivate() {
		repaint();
		// sync flushes buffered graphics so the repaint appears without waiting for the window
		// system.
		this.getToolkit().sync();
	}

	/**
	 * Als Gruppe wird hier die Seitennummer verstanden.
	 * Beim Anzeigen einer mit {@link #onPageChanged(int)} geschalteten Seite werden
	 * alle Objekte mit derselben Gruppen-ID hervorgehoben.
	 * @see #onPageChanged(int)
	 * @param group Seitennummer.
	 * @param component Komponente der Seite
	 */
	public void addToGroup(int group, java.awt.Component component) {
		// Grows the list with empty vectors until the index exists; for example, group 3 on an
		// empty list creates vectors 0 to 3. A negative group skips the loop and elementAt throws.
		while (this.buttonGroups.size() < group + 1) {
			this.buttonGroups.addElement(new Vector());				
		}
		((java.util.Vector)this.buttonGroups.elementAt(group)).addElement(component);
	}
	
	/**
	 * Aendert die Farbe der aktuellen Seite zur ausgewaehlten Farbe und die 
	 * der anderen zur nicht ausgewaehlten Farbe.
	 * @param pageId ID der aktuellen Seite.
	 */
	@Override
	public void onPageChanged(int pageId) {
		// Every registered component is restyled on each call, so a pageId matching no index, such
		// as -1, deselects them all.
		for (int i = 0; i < this.buttonGroups.size(); i++) {
			Vector buttons = (Vector) this.buttonGroups.elementAt(i);
			for (int j = 0; j < buttons.size(); j++) {
				java.awt.Component component = (java.awt.Component) buttons.elementAt(j);
				if (i == pageId) {
					component.setForeground(this.selectedColor);
					// Only ImageLabel components also switch their selected state; other
					// components change only their foreground colour.
					if (component instanceof ImageLabel) {
						((ImageLabel)component).setSelected(true);
					}
				} else {
					component.setForeground(this.unselectedColor);
					if (component instanceof ImageLabel) {
						((ImageLabel)component).setSelected(false);
					}
				}
				component.repaint();
			}
		}
	}
	
	/**
	 * Shows the contents of the respective AGB form.
	 */
	final void onLicenseClicked (java.awt.event.MouseEvent evt) {
		// The license text is read from the configuration resources on every click, not cached.
		ResourceLoader rl = super.getProcessManager().getSecMgr().getConfig();
		super.getProcessManager().getSecMgr();
		String name = "signature/lizenz.txt";
		byte[] data = rl.getEntry(name);
		String docu;
		try {
			// Every Java platform must support UTF-8, so this catch only turns the checked
			// exception into an unchecked one.
			docu = new String(data, "UTF-8");
		} catch (java.io.UnsupportedEncodingException ex) {
			throw new IllegalStateException("JVM does not know UTF-8: " + ex.getMessage());	
		}
		
		String currPanel = super.getProcessManager().getCurrentPanelName();
		// This is a substring test, so any current panel name containing Info suppresses the
		// dialog.
		if (currPanel.indexOf("Info") < 0) { // nur anzeigen, wenn nicht bereits ein Infopanel aktiv ist
			super.showDialog(super.getProcessManager().getSecMgr().getString(10140001), docu, null);
		}
	}
	
	/**
	 * The listener reads licenseLink at event time and reacts only to releases on that component,
	 * so it is inert until buildLayout has assigned the link.
	 */
	class LicenseClickListener extends MouseAdapter {
		@Override
		public void mouseReleased(java.awt.event.MouseEvent evt) {
			if (evt.getSource() == licenseLink) {
				onLicenseClicked(evt);
			}
		}
	}
}
