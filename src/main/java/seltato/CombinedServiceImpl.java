package seltato;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The progress dialog of a card reader search. It shows itself when created, one line per slot that
 * the search names, and is closed by the search with {@link #dispose()}.
 */
public class CombinedServiceImpl extends BaseDialog2 implements CombinedService {

	private static final int WIDTH = 420;
	private static final int LINE_HEIGHT = 20;
	private static final int TOP = 56;

	private Map<Integer, JLabel> lines = new HashMap<Integer, JLabel>();

	/**
	 * Creates and shows the dialog.
	 * @param owner Owner frame, may be <code>null</code>.
	 * @param session Session whose settings and texts the dialog uses.
	 */
	public CombinedServiceImpl(Frame owner, BaseWelroRen session) {
		super(owner, false, session);
		initLayout(session);
	}

	/**
	 * Creates and shows the dialog.
	 * @param owner Owner dialog, may be <code>null</code>.
	 * @param session Session whose settings and texts the dialog uses.
	 */
	public CombinedServiceImpl(JDialog owner, BaseWelroRen session) {
		super(owner, false, session);
		initLayout(session);
	}

	private final void initLayout(BaseWelroRen session) {
		String title = session.getString(12000000);
		setTitle(title);
		Container pane = getContentPane();
		pane.setLayout(null);
		pane.setBackground(Color.white);
		JLabel headline = new JLabel(title);
		headline.setFont(new Font("Dialog", Font.BOLD, 12));
		headline.setBounds(12, 8, WIDTH - 24, LINE_HEIGHT);
		pane.add(headline);
		JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		progress.setBounds(12, 32, WIDTH - 24, 14);
		pane.add(progress);
		pane.setPreferredSize(new Dimension(WIDTH, TOP + 3 * LINE_HEIGHT));
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(false);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/**
	 * Returns the line of the slot, adding it below the others.
	 */
	private final JLabel getLine(int slotNumber) {
		JLabel line = this.lines.get(Integer.valueOf(slotNumber));
		if (null == line) {
			line = new JLabel();
			line.setFont(new Font("Dialog", Font.PLAIN, 12));
			line.setBounds(12, TOP + this.lines.size() * LINE_HEIGHT, WIDTH - 24, LINE_HEIGHT);
			this.lines.put(Integer.valueOf(slotNumber), line);
			getContentPane().add(line);
			Dimension size = getContentPane().getPreferredSize();
			if (size.height < TOP + (this.lines.size() + 1) * LINE_HEIGHT) {
				getContentPane().setPreferredSize(new Dimension(WIDTH, TOP + (this.lines.size() + 1) * LINE_HEIGHT));
				pack();
			}
		}
		return line;
	}

	/**
	 * Returns the receiver of the reader search at the slot: it shows the progress in the slot's
	 * line and asks whether to search again where the search wants a reader chosen.
	 */
	@Override
	public CardFilter getSlotInfo(final int slotNumber) {
		return new CardFilter() {
			@Override
			public void selectReader(final String readerName) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ChoiceDialog choice = new ChoiceDialog(CombinedServiceImpl.this, getTitle(),
								Messages.getMessage(12000016, String.valueOf(readerName)));
						choice.getSelectedIndex();
						CardReader.setState(choice.isYes() ? 1 : 2);
					}
				});
			}

			@Override
			public void reportProgress(int state, String text) {
				setSlotLabel(slotNumber, 2 == state ? Messages.getMessage(12000017, text) : text);
			}

			@Override
			public void reportMissingReader(String readerName) {
				setSlotLabel(slotNumber, Messages.getMessage(12000017, readerName));
			}
		};
	}

	/** @return <code>null</code>: the default listener alone. */
	@Override
	public SignEventListener getListener(int slotNumber) {
		return null;
	}

	@Override
	public void setSlotLabel(final int slotNumber, final String name) {
		Logger.logFine("Slot " + slotNumber + ": " + name);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (isDisplayable()) {
					getLine(slotNumber).setText(name);
				}
			}
		});
	}

	@Override
	public void onCardInserted(int slotNumber) {
		showPresence(slotNumber, Color.black);
	}

	@Override
	public void onCardRemoved(int slotNumber) {
		showPresence(slotNumber, Color.gray);
	}

	/** Shows that the card's random generator was created. */
	@Override
	public void recordOperation(int operation) {
		Logger.logFine("Card operation " + operation);
	}

	/** Colours the line of a slot that has one. */

	private final void showPresence(final int slotNumber, final Color color) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JLabel line = lines.get(Integer.valueOf(slotNumber));
				if (null != line) {
					line.setForeground(color);
				}
			}
		});
	}
}
