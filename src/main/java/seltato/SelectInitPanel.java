package seltato;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The first panel of the init dialog: searches the card readers for a smart card, then logs in
 * with it (OK), or goes on to the SecSign ID panel.
 */
public class SelectInitPanel extends DialogPanel implements SignEventListener {

	private JLabel headline = new JLabel();
	private MultiLineLabel text = new MultiLineLabel();
	private JProgressBar progress = new JProgressBar();
	private ActionButton searchButton;
	private ActionButton secSignIdButton;
	private ActionButton okButton;
	private ActionButton cancelButton;
	/** The running search, or <code>null</code>. */
	private Thread search = null;

	/** {@inheritDoc} */
	@Override
	public void initComponents() {
		super.initComponents();
		ComponentFactory factory = getProcessManager().getSecMgr().getStore();
		this.headline.setFont(this.headlineFont);
		this.headline.setForeground(this.titleColor);
		this.headline.setBounds(14, 40, 510, 24);
		add(this.headline);
		this.text.setFont(this.defaultFont);
		this.text.setForeground(this.foregroundColor);
		this.text.setText(getMessage(93070044));
		this.text.setBounds(14, 76, 510, 48);
		add(this.text);
		this.searchButton = factory.createButton(null, null, getMessage(93070045), 120);
		this.searchButton.setLocation(14, 136);
		add(this.searchButton);
		this.secSignIdButton = factory.createButton(null, null, getMessage(93070043), 120);
		this.secSignIdButton.setLocation(146, 136);
		add(this.secSignIdButton);
		this.progress.setBounds(14, 176, 510, 14);
		this.progress.setIndeterminate(true);
		this.progress.setVisible(false);
		add(this.progress);
		this.okButton = factory.createDefaultButton(96);
		this.okButton.setLocation(345, 390);
		this.okButton.setEnabled(false);
		add(this.okButton);
		this.cancelButton = factory.createButton(90);
		this.cancelButton.setLocation(447, 390);
		add(this.cancelButton);
		ButtonListener listener = new ButtonListener();
		this.searchButton.addActionListener(listener);
		this.secSignIdButton.addActionListener(listener);
		this.okButton.addActionListener(listener);
		this.cancelButton.addActionListener(listener);
	}

	/** Shows the title; starts the search if the settings ask for it. */
	@Override
	public void onActivate() {
		this.headline.setText(getTitle());
		// The null check stops a second activation from starting another search while one still
		// runs.
		if (getProcessManager().getSecMgr().getSettings().isSmartcardAutoSearch() && null == this.search) {
			startSearch();
		}
	}

	private final InitSmartcardDialog getDialog() {
		return (InitSmartcardDialog) getProcessManager();
	}

	/**
	 * Searches the card readers on a worker thread, reporting its progress in the panel.
	 */
	final void startSearch() {
		final SeltaToSession session = getProcessManager().getSecMgr();
		// The panel registers before the thread starts, so no progress event of this search is
		// missed.
		getDialog().setListener(this);
		// Search, SecSign ID and OK stay disabled while the card state is unknown. onSearchDone
		// enables the first two again, and enables OK only if a card is ready.
		this.searchButton.setEnabled(false);
		this.secSignIdButton.setEnabled(false);
		this.okButton.setEnabled(false);
		this.progress.setVisible(true);
		setMessage(getMessage(12000000));
		this.search = new Thread("Smart card search") {
			@Override
			public void run() {
				String error = null;
				try {
					session.connect(false, null);
				} catch (Exception e) {
					Logger.logThrowable(e);
					// A null message falls back to toString, so error is never null after a
					// failure. onSearchDone relies on null meaning success.
					error = null == e.getMessage() ? e.toString() : e.getMessage();
				}
				final String message = error;
				// Swing components may only be touched on the event dispatch thread, so the
				// outcome is handed over with invokeLater.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						onSearchDone(message);
					}
				});
			}
		};
		this.search.start();
	}

	/**
	 * Shows the outcome of the search; an error is shown in a dialog and ends the init dialog.
	 * @param error Error message, or <code>null</code> if the search ended normally.
	 */
	final void onSearchDone(String error) {
		// This is cleared first so that a later onComplete knows the search is over and shows the
		// card state itself.
		this.search = null;
		this.progress.setVisible(false);
		if (null != error) {
			SeltaToSession session = getProcessManager().getSecMgr();
			session.getGuiFactory().createInfoDialog(getWindow(), getMessage(91000067), error).setVisible(true);
			// After an error the dialog ends here and the buttons stay disabled.
			getDialog().finish(error);
			return;
		}
		this.searchButton.setEnabled(true);
		this.secSignIdButton.setEnabled(true);
		showCardState();
	}

	/** Enables OK if a smart card is ready and says so. */
	private final void showCardState() {
		SeltaToSession session = getProcessManager().getSecMgr();
		boolean ready = session.isCardInserted();
		this.okButton.setEnabled(ready);
		setMessage(ready ? Messages.getMessage(93070046, session.getReaderName()) : getMessage(12000009));
	}

	/** Reports the progress of a sign unit. */
	@Override
	public void handleEvent(SignUnit token, CardApplication app, CardFilter slot) {
		// Events may arrive on the search thread, so the message is set on the event dispatch
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setMessage(getMessage(12000008));
			}
		});
	}

	/** Shows the new state of the smart card. */
	@Override
	public void onComplete() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// While a search runs, onSearchDone shows the state, so OK is not enabled halfway
				// through.
				if (null == search) {
					showCardState();
				}
			}
		});
	}

	class ButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == searchButton) {
				startSearch();
			} else if (source == secSignIdButton) {
				showPanel("DlgAssignSecSignID");
			} else if (source == okButton) {
				getDialog().closeDialog(null);
			} else if (source == cancelButton) {
				getDialog().layoutPanels();
			}
		}
	}
}
