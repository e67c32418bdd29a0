package seltato;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The modal message dialog: a header with the title, the message and an OK button.
 * Its look comes from the "welroren.okdialog.*" settings of the session.
 */
public class ErrorDialog extends BaseDialog {

	private static final int WIDTH = 444;
	private static final int HEIGHT = 208;

	/**
	 * Creates the dialog.
	 * @param owner Owner frame.
	 * @param title Title of the dialog and its header.
	 * @param message Message.
	 * @param messageId Id of the message, shown under it, or <code>null</code>.
	 * @param context Session context, or <code>null</code> for the default one.
	 */
	public ErrorDialog(Frame owner, String title, String message, String messageId, SessionContext context) {
		super(owner, title, context);
		initLayout(title, message, messageId);
	}

	/**
	 * Creates the dialog.
	 * @param owner Owner dialog.
	 * @param title Title of the dialog and its header.
	 * @param message Message.
	 * @param messageId Id of the message, shown under it, or <code>null</code>.
	 * @param context Session context, or <code>null</code> for the default one.
	 */
	public ErrorDialog(JDialog owner, String title, String message, String messageId, SessionContext context) {
		super(owner, title, context);
		initLayout(title, message, messageId);
	}

	/**
	 * Creates the dialog with the default session context.
	 * @param owner Owner frame.
	 * @param title Title of the dialog and its header.
	 * @param message Message.
	 */
	public ErrorDialog(JFrame owner, String title, String message) {
		this(owner, title, message, null, null);
	}

	private final void initLayout(String title, String message, String messageId) {
		SessionContext session = getSessionContext();
		ReaderSettings settings = (null == session) ? null : session.getContext();
		if (null == settings) {
			settings = new ReaderSettings(new ConfigSource(new Properties()));
		}
		ComponentFactory factory = (null == session) ? new DefaultComponentFactory(null, settings) : session.getStore();
		Color textColor = settings.getOkTextColor(Color.black);

		Container pane = getContentPane();
		pane.setLayout(null);
		pane.setBackground(settings.getOkTextBgColor(Color.white));
		pane.setPreferredSize(new Dimension(WIDTH, HEIGHT));

		ImageLabel header = new ImageLabel();
		if (null != session) {
			header.setResourceLoader(session.getConfig());
			header.setImagePath(settings.getOkDefaultHeader());
		}
		header.setText(title);
		header.setFont(new Font("Dialog", Font.BOLD, 12));
		header.setForeground(textColor);
		header.setBorder(new EmptyBorder(0, 12, 0, 12));
		header.setBounds(0, 0, WIDTH, 36);
		pane.add(header);

		JPanel line = new JPanel();
		line.setBackground(settings.getPinLineColor());
		line.setBounds(settings.getOkLineX(12), settings.getOkLineY(36), settings.getOkLineWidth(WIDTH - 24), 1);
		pane.add(line);

		MultiLineLabel text = new MultiLineLabel();
		text.setText(message);
		text.setFont(new Font("Dialog", Font.PLAIN, 12));
		text.setForeground(textColor);
		text.setBounds(12, 48, WIDTH - 24, HEIGHT - 96);
		pane.add(text);

		if (null != messageId) {
			JLabel id = new JLabel(messageId);
			id.setFont(new Font("Dialog", Font.PLAIN, 10));
			id.setForeground(textColor);
			id.setBounds(12, HEIGHT - 36, 200, 24);
			pane.add(id);
		}

		ActionButton okButton = factory.createDefaultButton(70);
		okButton.setLocation(WIDTH - 82, HEIGHT - 36);
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		pane.add(okButton);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		pack();
		setLocationRelativeTo(getOwner());
	}
}
