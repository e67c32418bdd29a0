package seltato;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The information panel of the init dialog: a text, e.g. the licence or a certificate, and its details.
 */
public class CertificateDetailsPanel extends DialogPanel {

	private JLabel headline = new JLabel();
	private JTextArea textArea = new JTextArea();
	private JTextArea detailsArea = new JTextArea();
	private JScrollPane detailsPane = new JScrollPane(this.detailsArea);

	/** {@inheritDoc} */
	@Override
	public void initComponents() {
		super.initComponents();
		this.headline.setFont(this.headlineFont);
		this.headline.setForeground(this.titleColor);
		this.headline.setBounds(14, 40, 510, 24);
		add(this.headline);
		initTextArea(this.textArea);
		JScrollPane textPane = new JScrollPane(this.textArea);
		textPane.setBounds(14, 72, 510, 236);
		add(textPane);
		initTextArea(this.detailsArea);
		this.detailsPane.setBounds(14, 316, 510, 76);
		this.detailsPane.setVisible(false);
		add(this.detailsPane);
	}

	private final void initTextArea(JTextArea area) {
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setFont(this.defaultFont);
	}

	/** Shows the title as the headline. */
	@Override
	public void onActivate() {
		this.headline.setText(getTitle());
	}

	/**
	 * Sets the text.
	 */
	public void setOriginalText(String text) {
		this.textArea.setText(text);
		this.textArea.setCaretPosition(0);
	}

	/**
	 * Sets the details shown under the text; <code>null</code> shows none.
	 */
	public void setDetailsText(String details) {
		this.detailsArea.setText(details);
		this.detailsArea.setCaretPosition(0);
		this.detailsPane.setVisible(null != details);
	}
}
