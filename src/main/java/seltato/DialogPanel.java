/*
 * Dialog page that builds a fixed-size layout inside initComponents. The layout has optional
 * header and bottom-line images, colored top and bottom bars, a status message label and a back
 * button, each enabled or styled from the client settings of the process manager. Fonts are
 * fetched from the component factory, with Dialog fonts passed as defaults. The back button is
 * visible only while a back target is set; clicking it calls onBackClicked, then onClose, which
 * shows the panel named by the target.
 */
package seltato;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Ein JPanel mit Bild im oberen und unteren Bereich.
 */
public class DialogPanel extends BasePanel implements CloseListener {

	protected Color titleColor = null;
	protected Color backgroundColor = null;
	protected Color foregroundColor = null;
	private JPanel bottomLinePanel = new JPanel();
	private JPanel topBarPanel = new JPanel();
	private ImageLabel headerImagePanel = new ImageLabel();
	private ImageLabel bottomLineImagePanel = new ImageLabel();
	private JLabel messageLabel = new JLabel();
	/**
	 * Zurueck-Button.
	 */
	protected ActionButton backButton = new ActionButton();
	protected Font defaultFont;
	protected Font italicFont;
	protected Font boldFont;
	protected Font smallBoldFont;
	protected Font titleFont;
	protected Font headlineFont;
	/**
	 * Name of the panel that onClose shows; null hides the back button.
	 */
	private String backTarget = null;

	/**
	 * Needs the process manager to be set first, because settings, resources and factory all come
	 * from its security manager.
	 */
	public void initComponents() {

		setLayout(null);
		setSize(20, 40);
		this.messageLabel.setBounds(14, 424, 492, 24);
		this.add(this.messageLabel);
		ClientSettings cs = getProcessManager().getSecMgr()
				.getSettings();
		ResourceLoader rl = getProcessManager().getSecMgr().getConfig();
		ComponentFactory factory = getProcessManager().getSecMgr().getStore();
		this.defaultFont = factory.getPlainFont(new Font("Dialog", Font.PLAIN, 12));
		this.italicFont = factory.getItalicFont(new Font("Dialog", Font.ITALIC, 12));
		this.boldFont = factory.getBoldFont(new Font("Dialog", Font.BOLD,12));
		this.smallBoldFont = factory.getSmallBoldFont(new Font("Dialog", Font.BOLD, 11));
		this.titleFont = new Font("Dialog", Font.PLAIN, 14);
		this.headlineFont = new Font("Dialog", Font.BOLD, 14);

		this.backgroundColor = cs.getDialogBackgroundColor();
		this.setBackground(backgroundColor);
		this.foregroundColor = cs.getDialogForegroundColor();
		this.setForeground(foregroundColor);

		this.titleColor = cs.getDialogHighlightColor();
		
		// The header image is added only if the resource loader has the entry; its height comes
		// from the settings and its width is fixed at 539 pixels.
		if (rl.getEntry("gfx/dialogheader.gif") != null) {
			int height = this.getProcessManager().getSecMgr()
					.getSettings().getDialogHeaderHeight();
			this.headerImagePanel.setResourceLoader(rl);
			this.headerImagePanel.setImagePath("gfx/dialogheader.gif");
			this.headerImagePanel.setBounds(0, 0, 539, height);
			this.add(headerImagePanel);
		}
		if (rl.getEntry("gfx/dialogbottomline.gif") != null) {
			this.bottomLineImagePanel.setResourceLoader(rl);
			this.bottomLineImagePanel.setImagePath("gfx/dialogbottomline.gif");
			this.bottomLineImagePanel.setBounds(0, 420, 539, 2);
			this.add(bottomLineImagePanel);
		}

		if( cs.isDialogFirstTopPanelShow() ){
			Color color = cs.getDialogFirstTopPanelColor();
			this.topBarPanel.setBackground(color);
			this.topBarPanel.setBounds(0, 0, 539, 24);
			this.topBarPanel.setLayout(null);
			this.add(topBarPanel);
		}
		
		if( cs.isDialogFirstBottomPanelShow() ){
			Color color = cs.getDialogFirstBottomPanelColor();
			this.bottomLinePanel.setBackground(color);
			this.bottomLinePanel.setBounds(0, 425, 539, 2);
			this.bottomLinePanel.setLayout(null);
			this.add(bottomLinePanel);
		}
		
		if( cs.isDialogStatusPanelShow()){
			Color backColor = cs.getStatusPanelBackground();
			Color foreColor = cs.getStatusPanelForeground();
			int height = cs.getDialogStatusPanelHeight();
			
			this.messageLabel.setBackground(backColor);
			this.messageLabel.setForeground(foreColor);
			this.messageLabel.setText("...");
			// When the status panel is enabled, these bounds replace the earlier ones: the width
			// becomes 502 and the height comes from the settings.
			this.messageLabel.setBounds(14, 424, 502, height);
			this.add(this.messageLabel);
		}		
		this.setMessage("");

		// This replaces the button created by the field initializer, so listeners or state set on
		// the old button before this call are lost.
		this.backButton = factory.createButton("gfx/b_zurueck_off.gif",
				"gfx/b_zurueck_on.gif", this.getMessage(91000037),
				71);
		
		this.backButton.setToolTipText(this.getProcessManager().getSecMgr().getString(91000037));
		this.backButton.setBounds(345, 402, 96, 24);
		this.add(this.backButton);
		this.backButton.setButtonType(2);
		// Reads backTarget here so that a target set before initComponents still decides whether
		// the new button is visible.
		this.backButton.setVisible(null != backTarget);
		this.backButton.setMnemonic('Z');
		BackButtonListener btnlsn = new BackButtonListener();
		this.backButton.addActionListener(btnlsn);
	}

	public void setTitle2(String paramTitle) {
		// Joins the string for the fixed id, a space, the given text and a fixed product suffix,
		// and stores the result through BasePanel.setTitle.
		super.setTitle(this.getProcessManager().getSecMgr()
				.getString(93090000)
				+ " " + paramTitle + " - Examplesoft SecAuthenticator");	
	}

	public void setMessage(String paramMessage) {
		this.messageLabel.setText(paramMessage);
		this.messageLabel.repaint();
	}


	public String getMessage(int paramMsgid) {
		return Messages.getMessage(paramMsgid);
	}

	/**
	 * Subclasses can override this to change the back-button action; by default it does the same
	 * as closing.
	 */
	protected void onBackClicked() {
		onClose();
	}

	@Override
	public void onClose() {
		if (null != this.backTarget) {
			this.showPanel(backTarget);
		}
	}

	public void setBackTarget(String target) {
		this.backTarget = target;
		// Keeps the button visible in step with whether a target exists.
		this.backButton.setVisible(null != target);
	}

	class BackButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			// Only reacts to events from the current back button, the one created in
			// initComponents.
			if (source == backButton) {
				DialogPanel.this.onBackClicked();
			}
		}
	}
}
