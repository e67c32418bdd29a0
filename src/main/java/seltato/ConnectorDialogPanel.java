/*
 * A dialog panel that switches to absolute positioning and fills its entire 550 by 457 area with
 * one connector configuration panel built from the process manager's security manager.
 */
package seltato;

/**
 * Connector Panel im Dialog.
 */
public class ConnectorDialogPanel extends DialogPanel {	
	public ConnectorDialogPanel () {
		super();
	}

	/** {@inheritDoc} */
	@Override
	public void initComponents() {
		super.initComponents();
		
		this.setLayout(null);
		this.setSize(550, 457);
		ConnectorConfigPanel pnlCfg = new ConnectorConfigPanel(this, super.getProcessManager().getSecMgr(), super.getProcessManager().getSecMgr(), super.defaultFont, super.boldFont, true);
		pnlCfg.setBounds(0, 0, 550, 457);
		pnlCfg.setBackground(super.backgroundColor);
		add(pnlCfg);
	}
}
