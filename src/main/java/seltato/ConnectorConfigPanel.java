package seltato;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The settings screen of the gematik Konnektor: shows the Konnektor settings of a session, takes
 * edits, imports the settings from an encrypted 7z file and saves them through the session.
 */
public class ConnectorConfigPanel extends JPanel
{
    private final Container parent;
    private final Session session;
    private final JCheckBox activeBox = new JCheckBox("Konnektor verwenden");
    private final JTextField urlField = new JTextField();
    private final JTextField mandantField = new JTextField();
    private final JTextField clientSystemField = new JTextField();
    private final JTextField workplaceField = new JTextField();
    private final JTextField userField = new JTextField();
    private final JTextField httpUserField = new JTextField();
    private final JPasswordField httpPasswordField = new JPasswordField();

    /**
     * Lays out the screen and shows the session's Konnektor settings.
     * @param parent the container that shows the screen, parent of its dialogs.
     * @param session the session whose Konnektor settings are shown and saved.
     * @param engine the engine that runs the dialog.
     * @param font the font of the labels and fields.
     * @param boldFont the font of the title.
     * @param importAllowed whether the import of the settings from an encrypted 7z file is offered.
     */
    public ConnectorConfigPanel(Container parent, Session session, Session engine, Font font, Font boldFont,
        boolean importAllowed)
    {
        this.parent = parent;
        this.session = session;
        // With no layout manager every child must get its bounds set, or it is not shown.
        setLayout( null );
        JLabel title = new JLabel( "Konnektor-Konfiguration" );
        title.setFont( boldFont );
        title.setBounds( 20,60,500,24 );
        add( title );
        activeBox.setFont( font );
        activeBox.setOpaque( false );
        activeBox.setBounds( 16,92,500,24 );
        add( activeBox );
        String[] labels = { "Adresse (URL)", "Mandant-ID", "Clientsystem-ID", "Arbeitsplatz-ID", "Benutzer-ID",
            "HTTP-Benutzer", "HTTP-Passwort" };
        JTextField[] fields = { urlField, mandantField, clientSystemField, workplaceField, userField,
            httpUserField, httpPasswordField };
        // Labels and fields are paired by index, so both arrays must keep the same order and
        // length. Row i lies at y = 124 + 30 * i; the seventh row (i = 6) is at 304, above the
        // buttons at 350.
        for (int i = 0; i < fields.length; i++)
        {
            JLabel label = new JLabel( labels[i] );
            label.setFont( font );
            label.setBounds( 20,124 + 30*i,160,24 );
            add( label );
            fields[i].setFont( font );
            // Each field is named by its label text.
            fields[i].setName( labels[i] );
            fields[i].setBounds( 180,124 + 30*i,340,24 );
            add( fields[i] );
        }
        if (importAllowed)
        {
            JButton importButton = new JButton( "Importieren..." );
            importButton.setBounds( 180,350,160,26 );
            importButton.addActionListener( e -> importSettings() );
            add( importButton );
        }
        JButton saveButton = new JButton( "Speichern" );
        saveButton.setBounds( 360,350,160,26 );
        saveButton.addActionListener( e -> saveSettings() );
        add( saveButton );
        showSettings( session.getConnectorConfig() );
    }

    /** Shows the settings in the fields. */
    private final void showSettings(ConnectorConfig config)
    {
        activeBox.setSelected( config.isConnectorActive() );
        urlField.setText( config.getConnectorUrl() );
        mandantField.setText( config.getMandantId() );
        clientSystemField.setText( config.getClientSystemId() );
        workplaceField.setText( config.getWorkplaceId() );
        userField.setText( config.getUserId() );
        httpUserField.setText( config.getHttpUserName() );
        httpPasswordField.setText( config.getHttpUserPassword() );
    }

    /** Takes the fields into the session's settings and saves them. */
    private final void saveSettings()
    {
        ConnectorConfig config = session.getConnectorConfig();
        config.setConnectorActive( activeBox.isSelected() );
        config.setConnectorUrl( urlField.getText().trim() );
        config.setMandantId( mandantField.getText().trim() );
        config.setClientSystemId( clientSystemField.getText().trim() );
        config.setWorkplaceId( workplaceField.getText().trim() );
        config.setUserId( userField.getText().trim() );
        // the HTTP credentials are optional: empty fields remove them
        config.remove( "httpUserName" );
        config.remove( "httpUserPassword" );
        if (httpUserField.getText().trim().length() > 0)
            config.setHttpUserName( httpUserField.getText().trim() );
        // Unlike the user name, the password is not trimmed, so leading or trailing spaces are
        // kept.
        if (httpPasswordField.getPassword().length > 0)
            config.setHttpUserPassword( new String( httpPasswordField.getPassword() ) );
        session.saveConnectorConfig();
        // Only the URL goes to the log, not the HTTP credentials.
        Logger.logNotice( "Konnektor settings saved: " + config.getConnectorUrl() );
    }

    /** Asks for an encrypted 7z file and its password and takes the settings it holds. */
    private final void importSettings()
    {
        // Dialogs hang on the parent container when one was given, else on this panel.
        Component owner = (null == parent) ? this : parent;
        JFileChooser chooser = new JFileChooser();
        if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog( owner ))
            return;
        File file = chooser.getSelectedFile();
        JPasswordField passwordField = new JPasswordField();
        if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog( owner, passwordField,
            "Passwort von " + file.getName(), JOptionPane.OK_CANCEL_OPTION ))
            return;
        // The file is read into a separate config, so a failed import leaves the session's
        // settings unchanged.
        ConnectorConfig imported = new ConnectorConfig();
        try
        {
            imported.importFrom7z( file, new String( passwordField.getPassword() ) );
        }
        catch (Exception e)
        {
            Logger.logThrowable( e );
            JOptionPane.showMessageDialog( owner, e.getMessage(), "Import fehlgeschlagen", JOptionPane.ERROR_MESSAGE );
            return;
        }
        ConnectorConfig config = session.getConnectorConfig();
        // The whole set is replaced: keys not in the file are dropped. The change is only in
        // memory until Speichern is pressed, because showSettings just fills the fields.
        config.clear();
        config.putAll( imported );
        showSettings( config );
    }
}
