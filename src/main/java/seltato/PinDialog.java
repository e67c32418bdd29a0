package seltato;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The modal PIN dialog: shows whose key the PIN opens and takes the PIN.
 * Its look comes from the "welroren.pindialog.*" settings of the session.
 */
public class PinDialog extends BaseDialog implements InputDialog {

	private static final int WIDTH = 444;
	private static final int HEIGHT = 216;

	private JPasswordField pinField = new JPasswordField();
	private ActionButton okButton;
	private ActionButton cancelButton;
	private boolean closeParent;
	private int minLength;
	private int maxLength;
	private boolean numericOnly;
	private String result = null;

	/**
	 * Creates the dialog.
	 * @param owner Owner frame.
	 * @param closeParent <code>true</code> if the owner is to be disposed with the dialog.
	 * @param subject The certificate whose key the PIN opens, or <code>null</code>.
	 * @param minLength Minimum PIN length, or <code>null</code>.
	 * @param maxLength Maximum PIN length, or <code>null</code>.
	 * @param prompt Text above the PIN field.
	 * @param showSubject <code>true</code> to show the title and subtitle of the certificate.
	 * @param showImage <code>true</code> to show the header image of the settings.
	 * @param numericOnly <code>true</code> if the PIN holds digits only.
	 * @param context Session context, or <code>null</code> for the default one.
	 */
	public PinDialog(Frame owner, boolean closeParent, Described subject, Integer minLength, Integer maxLength,
			String prompt, boolean showSubject, boolean showImage, boolean numericOnly, SessionContext context) {
		super(owner, context);
		initLayout(closeParent, subject, minLength, maxLength, prompt, showSubject, showImage, numericOnly);
	}

	/**
	 * Creates the dialog.
	 * @param owner Owner dialog.
	 * @see #PinDialog(Frame, boolean, Described, Integer, Integer, String, boolean, boolean, boolean, SessionContext)
	 */
	public PinDialog(JDialog owner, boolean closeParent, Described subject, Integer minLength, Integer maxLength,
			String prompt, boolean showSubject, boolean showImage, boolean numericOnly, SessionContext context) {
		super(owner, context);
		initLayout(closeParent, subject, minLength, maxLength, prompt, showSubject, showImage, numericOnly);
	}

	private final void initLayout(boolean closeParent, Described subject, Integer minLength, Integer maxLength,
			String prompt, boolean showSubject, boolean showImage, boolean numericOnly) {
		this.closeParent = closeParent;
		this.minLength = null == minLength ? 0 : minLength.intValue();
		this.maxLength = null == maxLength || 0 >= maxLength.intValue() ? Integer.MAX_VALUE : maxLength.intValue();
		this.numericOnly = numericOnly;
		SessionContext session = getSessionContext();
		ReaderSettings settings = (null == session) ? null : session.getContext();
		if (null == settings) {
			settings = new ReaderSettings(new ConfigSource(new Properties()));
		}
		ComponentFactory factory = (null == session) ? new DefaultComponentFactory(null, settings) : session.getStore();
		setTitle("PIN");

		Container pane = getContentPane();
		pane.setLayout(null);
		pane.setBackground(settings.getPinDialogBgColor());
		pane.setPreferredSize(new Dimension(WIDTH, HEIGHT));

		ImageLabel header = new ImageLabel();
		if (showImage && null != session) {
			header.setResourceLoader(session.getConfig());
			header.setImagePath(settings.getPinDefaultHeader());
		}
		header.setText("PIN");
		header.setFont(new Font("Dialog", Font.BOLD, 12));
		header.setOpaque(!showImage);
		header.setBackground(settings.getPinTextBgColor());
		header.setForeground(settings.getPinTextColor());
		header.setBorder(new EmptyBorder(0, 12, 0, 12));
		header.setBounds(0, 0, WIDTH, 36);
		pane.add(header);

		JPanel line = new JPanel();
		line.setBackground(settings.getPinLineColor());
		line.setBounds(12, 36, WIDTH - 24, 1);
		pane.add(line);

		if (showSubject && null != subject) {
			JLabel title = new JLabel(subject.getTitle());
			title.setFont(new Font("Dialog", Font.BOLD, 12));
			title.setBounds(12, 44, WIDTH - 24, 20);
			pane.add(title);
			JLabel subtitle = new JLabel(subject.getSubtitle());
			subtitle.setFont(new Font("Dialog", Font.PLAIN, 12));
			subtitle.setBounds(12, 64, WIDTH - 24, 20);
			pane.add(subtitle);
		}

		MultiLineLabel text = new MultiLineLabel();
		text.setText(prompt);
		text.setFont(new Font("Dialog", Font.BOLD, 12));
		text.setForeground(settings.getPinInstructionColor());
		text.setBounds(12, 92, WIDTH - 24, 36);
		pane.add(text);

		this.pinField.setEchoChar('*');
		this.pinField.setBounds(12, 132, 238, 24);
		pane.add(this.pinField);

		this.cancelButton = factory.createButton(90);
		this.cancelButton.setLocation(WIDTH - 194, HEIGHT - 40);
		pane.add(this.cancelButton);
		this.okButton = factory.createDefaultButton(70);
		this.okButton.setLocation(WIDTH - 82, HEIGHT - 40);
		this.okButton.setEnabled(false);
		pane.add(this.okButton);
		Color bg = settings.getPinButtonColor();
		Color fg = settings.getPinButtonTextColor();
		this.okButton.setBackground(bg);
		this.okButton.setForeground(fg);
		this.cancelButton.setBackground(bg);
		this.cancelButton.setForeground(fg);

		ButtonHandler handler = new ButtonHandler();
		this.okButton.addActionListener(handler);
		this.cancelButton.addActionListener(handler);
		this.pinField.getDocument().addDocumentListener(handler);

		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setResizable(false);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * @return <code>true</code> if the PIN has an allowed length and, where asked, only digits.
	 */
	private final boolean isPinAcceptable() {
		char[] pin = this.pinField.getPassword();
		boolean ok = pin.length >= this.minLength && pin.length <= this.maxLength;
		for (int i = 0; ok && this.numericOnly && i < pin.length; i++) {
			ok = Character.isDigit(pin[i]);
		}
		return ok;
	}

	/**
	 * @return the entered PIN.
	 * @throws SecException with status 9 if the user cancelled the entry.
	 */
	@Override
	public String getResult() throws SecException {
		if (null == this.result) {
			throw new SecException(9, "PIN dialog was canceled.");
		}
		return this.result;
	}

	/** Closes the dialog, and its owner if it was made for it. */
	@Override
	public void dispose() {
		Window owner = getOwner();
		super.dispose();
		if (this.closeParent && null != owner) {
			this.closeParent = false;
			owner.dispose();
		}
	}

	class ButtonHandler implements ActionListener, DocumentListener {

		@Override
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == okButton) {
				result = new String(pinField.getPassword());
			} else {
				result = null;
			}
			pinField.setText("");
			setVisible(false);
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			okButton.setEnabled(isPinAcceptable());
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			okButton.setEnabled(isPinAcceptable());
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			okButton.setEnabled(isPinAcceptable());
		}
	}
}
