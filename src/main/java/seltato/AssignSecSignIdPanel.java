package seltato;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The SecSign ID panel of the init dialog. Where SecSign ID logins are allowed
 * ("seltato.allowsecsignid"), OK starts a login with the SecSign ID, shows the access symbol
 * and waits until the login is confirmed in the SecSign ID app; otherwise OK logs in with the
 * smart card and assigns the SecSign ID to it.
 */
public class AssignSecSignIdPanel extends DialogPanel {

	/** State of a SecSign ID login session that waits for the user. */
	private static final int PENDING = GetSecSignIdAuthSessionStateResponse.PENDING;
	/** State of a confirmed SecSign ID login session. */
	private static final int AUTHENTICATED = GetSecSignIdAuthSessionStateResponse.ACCEPTED;
	/** Milliseconds between two queries of the login state. */
	private static final long POLL_INTERVAL = 1000;

	private JLabel headline = new JLabel();
	private MultiLineLabel text = new MultiLineLabel();
	private JLabel idLabel = new JLabel();
	private JTextField idField = new JTextField();
	private JLabel accessSymbol = new JLabel();
	private ActionButton okButton;
	private ActionButton cancelButton;
	/** The thread that waits for the login, or <code>null</code>. */
	private volatile Thread poller = null;

	/** {@inheritDoc} */
	@Override
	public void initComponents() {
		super.initComponents();
		SeltaToSession session = getProcessManager().getSecMgr();
		ComponentFactory factory = session.getStore();
		this.headline.setFont(this.headlineFont);
		this.headline.setForeground(this.titleColor);
		this.headline.setBounds(14, 40, 510, 24);
		add(this.headline);
		this.text.setFont(this.defaultFont);
		this.text.setForeground(this.foregroundColor);
		this.text.setText(getMessage(93070048));
		this.text.setBounds(14, 76, 510, 48);
		add(this.text);
		this.idLabel.setText(getMessage(93070047));
		this.idLabel.setFont(this.boldFont);
		this.idLabel.setForeground(this.foregroundColor);
		this.idLabel.setBounds(14, 136, 120, 24);
		add(this.idLabel);
		String previous = session.loadPrevSecSignId();
		this.idField.setText(null == previous ? "" : previous.trim());
		this.idField.setBounds(134, 136, 240, 24);
		add(this.idField);
		this.accessSymbol.setBounds(14, 176, 510, 200);
		this.accessSymbol.setVisible(false);
		add(this.accessSymbol);
		this.backButton.setLocation(243, 390);
		this.okButton = factory.createDefaultButton(96);
		this.okButton.setLocation(345, 390);
		add(this.okButton);
		this.cancelButton = factory.createButton(90);
		this.cancelButton.setLocation(447, 390);
		add(this.cancelButton);
		ButtonListener listener = new ButtonListener();
		this.okButton.addActionListener(listener);
		this.cancelButton.addActionListener(listener);
	}

	/** Shows the title. */
	@Override
	public void onActivate() {
		this.headline.setText(getTitle());
	}

	private final InitSmartcardDialog getDialog() {
		return (InitSmartcardDialog) getProcessManager();
	}

	/**
	 * Logs in with the SecSign ID entered.
	 */
	final void onOk() {
		String secSignId = this.idField.getText().trim();
		SeltaToSession session = getProcessManager().getSecMgr();
		ClientSettings settings = session.getSettings();
		if (!settings.isIdLoginAllowed()) {
			if (!getDialog().closeDialog(secSignId)) {
				getDialog().close();
			}
			return;
		}
		CreateSecSignIdAuthSessionResponse response = session.loginWithSecSignId(secSignId,
				settings.getIdServerHost(), Integer.valueOf(settings.getIdServerPort()));
		if (null == response) {
			return;
		}
		Logger.logNotice("SecSign ID login started, terminal status " + response.getTerminalStatus());
		this.text.setText(getMessage(93070049));
		if (null != response.getPassIconData()) {
			this.accessSymbol.setIcon(new ImageIcon(response.getPassIconData()));
			this.accessSymbol.setVisible(true);
		}
		this.okButton.setEnabled(false);
		this.idField.setEditable(false);
		startPolling(session);
	}

	/**
	 * Queries the login state on a worker thread until the login is no longer pending.
	 */
	private final void startPolling(final SeltaToSession session) {
		this.poller = new Thread("SecSign ID login") {
			@Override
			public void run() {
				int state = PENDING;
				while (this == poller && PENDING == state) {
					try {
						sleep(POLL_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
					GetSecSignIdAuthSessionStateResponse response = session.queryLoginSession(false);
					state = (null == response) ? 0 : response.getState();
				}
				final int result = state;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						onLoginDone(result);
					}
				});
			}
		};
		this.poller.start();
	}

	/**
	 * Closes the dialog after a confirmed login; else reports the failure and asks again.
	 */
	final void onLoginDone(int state) {
		if (null == this.poller) {
			return;
		}
		this.poller = null;
		Logger.logNotice("SecSign ID login ended with state " + state);
		if (AUTHENTICATED == state) {
			getDialog().close();
			return;
		}
		SeltaToSession session = getProcessManager().getSecMgr();
		session.getGuiFactory().createInfoDialog(getWindow(), getMessage(93070043), getMessage(93070050)).setVisible(true);
		this.text.setText(getMessage(93070048));
		this.accessSymbol.setVisible(false);
		this.okButton.setEnabled(true);
		this.idField.setEditable(true);
	}

	/**
	 * Cancels a SecSign ID login that waits for its confirmation.
	 */
	private final void stopPolling() {
		if (null != this.poller) {
			this.poller = null;
			getProcessManager().getSecMgr().cancelLoginSession();
		}
	}

	/** Cancels a waiting SecSign ID login, then goes back. */
	@Override
	public void onClose() {
		stopPolling();
		super.onClose();
	}

	class ButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == okButton) {
				onOk();
			} else if (source == cancelButton) {
				stopPolling();
				getDialog().layoutPanels();
			}
		}
	}
}
