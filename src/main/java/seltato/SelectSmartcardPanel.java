/*
 * Builds a fixed-size side panel with absolutely positioned buttons, choosing a stacked
 * text-button layout or an image-based layout depending on whether the init image can be loaded.
 * In both layouts, clicking the connector button opens the connector configuration panel, and the
 * connector and init buttons go into groups 0 and 1.
 */
package seltato;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class SelectSmartcardPanel extends AuthSidePanel {

	private ImageLabel cardButton;
	private ImageLabel connectorButton;
	private ImageLabel initButton;

	@Override
	public void buildLayout() {
		super.buildLayout();
		setLayout(null);
		setSize(206, 450);
		ResourceLoader loader = getProcessManager().getSecMgr().getConfig();
		ComponentFactory factory = getProcessManager().getSecMgr().getStore();
		int y = 0;
		int h = 90;
		// A missing image selects the text layout, where three buttons share the 90-pixel band and
		// the init button takes the rest, e.g. 90 - 28 - 20 = 42.
		if (null == loader.getImage("gfx/nInit1On.gif")) {
			int h2 = 28;
			cardButton = factory.createButton(0, Messages.getMessage(93070027), 166, h2);
			cardButton.setBounds(0, y, 166, h2);
			sidePanel.add(cardButton);
			y += h2;
			h2 = 20;
			connectorButton = factory.createButton(1, "Konnektor Konfig.", 166, h2);
			connectorButton.setBounds(0, y, 166, h2);
			sidePanel.add(connectorButton);
			y += h2;
			h -= y;
			initButton = factory.createButton(2, Messages.getMessage(91000042), 166, h);
			initButton.setBounds(0, y, 166, h);
			initButton.setSelected(true);
		}
		else {
			initButton = new ImageLabel();
			initButton.setFont(new Font("Dialog", Font.BOLD, 14));
			initButton.setBounds(0, y, 166, h);
			initButton.setResourceLoader(loader);
			initButton.setImagePath("gfx/nInit1On.gif");
			// The image label fills the whole 90-pixel band, so the connector button starts
			// directly below it at y = 90.
			connectorButton = factory.createButton(1, "Konnektor Konfig.", 166, 20);
			connectorButton.setBounds(0, y + h, 166, 20);
			sidePanel.add(connectorButton);
		}
		sidePanel.add(initButton);
		ConnectorClickListener clickListener = new ConnectorClickListener();
		connectorButton.addMouseListener(clickListener);
		addToGroup(0, connectorButton);
		addToGroup(1, initButton);
	}

	class ConnectorClickListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent mouseevent) {
			// The dialog is opened by name only for clicks coming from the connector button.
			if (mouseevent.getSource() == connectorButton)
				showPanel("DlgConnectorConfig");
		}
	}

}
