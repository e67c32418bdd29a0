/*
 * Shows a fixed-layout dialog that asks for a proxy username and password, and displays the proxy
 * host and port and a scope text. OK, Enter or Alt+K sets the confirmed flag and hides the dialog.
 * Cancel or Alt+B clears the password and hides it without confirming. After the dialog closes,
 * callers read getUsername and getPassword. Each throws SecException code 9 unless the dialog was
 * confirmed, and each clears its field, so a second read returns empty text. addNotify widens the
 * window by its insets once, then re-centers it.
 */
package seltato;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ProxyAuthDialog extends BaseDialog
{
    /**
     * Guards addNotify so the inset growth and component shift run only on the first call, even if
     * the peer is recreated later.
     */
    protected boolean laidOut = false;
    /**
     * Set only by OK, Enter or Alt+K, and nothing in this class sets it back to false, so after
     * one confirmation both getters keep succeeding.
     */
    private boolean confirmed = false;
    JTextField          userField       = new JTextField();
    JPasswordField      passwordField   = new JPasswordField();
    private ActionButton       cancelButton;
    private ActionButton       okButton;
    JPanel              divider         = new JPanel();
    JLabel              proxyLabel      = new JLabel();
    JLabel              proxyValue      = new JLabel();
    JLabel              scopeLabel      = new JLabel();
    JLabel              scopeValue      = new JLabel();
    ImageLabel          titleLabel      = new ImageLabel();
    MultiLineLabel      passwordLabel   = new MultiLineLabel();
    MultiLineLabel      usernameLabel   = new MultiLineLabel();


    public ProxyAuthDialog(Frame frameParent, CallbackHandler config, String scope, SessionContext context)
    {
        super(frameParent, context);
        this.initLayout(config, scope);
    }

    public ProxyAuthDialog(JDialog parent, CallbackHandler config, String scope, SessionContext context)
    {
        super(parent, context);
        this.initLayout(config, scope);
    }

    /**
     * Uses absolute positioning (null layout), so every component needs explicit bounds or a
     * location inside the 444x216 design area. The session is fetched first because both the
     * button factory and the colour settings depend on it.
     */
    private final void initLayout(CallbackHandler config, String scope)
    {
        this.getContentPane().setLayout( null );
        this.getContentPane().setBackground( Color.white );
        this.getContentPane().setForeground( Color.black );
        this.getContentPane().setFont( new Font("Dialog", Font.PLAIN, 12) );
        this.setSize( 444, 216 );
        this.setVisible( false );
        SessionContext  session =   getSessionContext();
        ComponentFactory factory    =   (session != null)   ?   session.getStore() : new DefaultComponentFactory(null,null);
        cancelButton   =   factory.createButton(90);
        okButton       =   factory.createDefaultButton(70);
        this.getContentPane().add( userField );
        userField.setBounds( 250,102,182,24 );
        passwordField.setEchoChar( '*' );
        this.getContentPane().add( passwordField );
        passwordField.setBounds( 250,132,182,24 );
        this.getContentPane().add( okButton );
        // Only the location is set here, because the buttons' size comes from the factory.
        okButton.setLocation( 362,168 );
        this.getContentPane().add( cancelButton );
        cancelButton.setLocation( 250,168 );
        titleLabel.setText( "HTTP Proxy Autorisierung" );
        this.getContentPane().add( titleLabel );
        titleLabel.setFont( new Font("Dialog", Font.BOLD, 12) );
        titleLabel.setBounds( 12,12,420,24 );
        divider.setLayout( null );
        this.getContentPane().add( divider );
        divider.setBackground( Color.lightGray );
        divider.setBounds( 12,36,420,1 );
        proxyLabel.setText( "Proxy:" );
        this.getContentPane().add( proxyLabel );
        proxyLabel.setBounds( 12,48,84,24 );
        proxyValue.setText( "..." );
        this.getContentPane().add( proxyValue );
        proxyValue.setFont( new Font("Dialog", Font.BOLD, 12) );
        proxyValue.setBounds( 108,48,324,24 );
        scopeLabel.setText( "Bereich:" );
        this.getContentPane().add( scopeLabel );
        scopeLabel.setBounds( 12,72,96,24 );
        scopeValue.setText( "..." );
        this.getContentPane().add( scopeValue );
        scopeValue.setFont( new Font("Dialog", Font.BOLD, 12) );
        scopeValue.setBounds( 108,72,324,24 );
        this.getContentPane().add( passwordLabel );
        passwordLabel.setForeground( new java.awt.Color(0, 51, 153) );
        passwordLabel.setFont( new Font("Dialog", Font.BOLD, 12) );
        passwordLabel.setBounds( 12,132,264,24 );
        this.getContentPane().add( usernameLabel );
        usernameLabel.setForeground( new java.awt.Color(0, 51, 153) );
        usernameLabel.setFont( new Font("Dialog", Font.BOLD, 12) );
        usernameLabel.setBounds( 12,102,264,18 );
        this.setTitle( "ExampleCorp Proxy Interface" );
        ReaderSettings    reader  =   (null == session)  ? null : session.getContext();
        // With no session, a ReaderSettings over empty Properties is built so the colour lookups
        // below always have an object to call.
        if (null == reader)
            reader = new ReaderSettings( new ConfigSource(new Properties()));
        this.setBackground( reader.getPinDialogBgColor( ) );
        Color bg    =   reader.getPinTextBgColor();
        Color fg    =   reader.getPinTextColor();
        titleLabel.setBackground( bg );
        titleLabel.setForeground( fg );
        bg          =   reader.getPinButtonColor();
        fg          =   reader.getPinButtonTextColor();
        okButton.setBackground( bg );
        okButton.setForeground( fg );
        cancelButton.setBackground( bg );
        cancelButton.setForeground( fg );
        fg  =   reader.getPinInstructionColor();
        // This overrides the blue set earlier for the password label only, so the username label
        // keeps the fixed blue while the password label takes the configured instruction colour.
        passwordLabel.setForeground( fg );
        Color div   =   reader.getPinLineColor();
        divider.setBackground( div );
        // The title image needs the session's resource loader, so without a session the title
        // stays text only.
        if (null != session)
        {
            this.titleLabel.setResourceLoader(session.getConfig() );
            this.titleLabel.setImagePath("gfx/h_proxyauthentication.gif");
        }
        // Replaces the earlier 12,12,420,24 bounds so the title band spans the full width and
        // covers the divider row; the divider is then hidden.
        titleLabel.setBounds( 0,0,444,36 );
        divider.setVisible( false );
        ButtonHandler   handler =   new ButtonHandler();
        okButton.addActionListener( handler );
        cancelButton.addActionListener( handler );
         // Centers on screen. For example, a 1920x1080 screen with the 444x216 dialog gives
         // location (738, 432). addNotify centers again after the size grows.
         Dimension   size    =   this.getSize();
        Dimension   bounds  =   this.getToolkit().getScreenSize();
        this.setLocation( (int) Math.round( (bounds.width- size.width)/2d ),
                      (int) Math.round( (bounds.height-size.height)/ 2d ) );
        usernameLabel.setText( "Benutzername" );
        passwordLabel.setText( "Kennwort" );
        this.proxyValue.setText(config.getHost() + ":" + config.getPort() );
        this.scopeValue.setText(scope);
        // The key listener goes on the password field and both buttons but not on the username
        // field, so keys typed in the username field do not confirm or cancel.
        KeyHandler  keyHandler  =       new KeyHandler();
        passwordField.addKeyListener(keyHandler);
        okButton.addKeyListener(keyHandler);
        cancelButton.addKeyListener(keyHandler);
    }

    final void onOk(ActionEvent event)
    {
        confirmed = true;
        this.setVisible(false);
    }

    /**
     * Reading the text also clears the field. A first call after confirmation returns the typed
     * name; a second call returns an empty string.
     */
    public String getUsername() throws SecException 
    {
        if (!this.confirmed)
            throw new SecException(9, "Password dialog was canceled.");
        String  userName    =   this.userField.getText();
        this.userField.setText("");
        return userName;
    }

    public String getPassword() throws SecException 
    {
        if (!this.confirmed)
            throw new SecException(9, "Password dialog was canceled.");
        String  value    =   passwordField.getText();
        this.passwordField.setText("");
        return value;
    }


    /**
     * Leaves the confirmed flag and the username field as they are. The getters throw only if the
     * dialog was never confirmed.
     */
    final void onCancel(ActionEvent event)
    {
        passwordField.setText("");
        this.setVisible(false);
    }

    @Override
    public void addNotify()
    {
        // The design size is read before super.addNotify, because the insets are only known once
        // the native peer exists. Example: with insets 8 left, 8 right, 31 top and 8 bottom,
        // 444x216 becomes 460x255.
        Dimension   d   =   getSize();
        super.addNotify();
        if (this.laidOut)
            return;
        // Grow the dialog and shift all components by the window insets once, then re-center it.
        this.setSize(getInsets().left + getInsets().right + d.width,
                     getInsets().top + getInsets().bottom + d.height);
        // Each direct child of the dialog is moved by the left and top insets so that the design
        // coordinates sit inside the decorated border.
        Component  comps[] = this.getComponents();
        for (int index=0;index<comps.length;index++)
        {
            Point   loc =   comps[index].getLocation();
            loc.translate(getInsets().left,getInsets().top);
            comps[index].setLocation(loc);
        }
        this.laidOut = true;
        Dimension   size    =   this.getSize();
        Dimension   bounds  =   this.getToolkit().getScreenSize();
        this.setLocation( (int) Math.round( (bounds.width- size.width)/2d ),
                      (int) Math.round( (bounds.height-size.height)/ 2d ) );
    }



     /**
      * The listener is shared by the password field and both buttons, and it updates the outer
      * dialog's state directly.
      */
     class KeyHandler implements KeyListener
    {

        // Alt+K confirms, Alt+B cancels the dialog.
        @Override
        public void keyTyped(KeyEvent keyEvent)
        {
            // The modifier check requires exactly ALT_MASK, so Alt combined with Shift or Ctrl
            // does not match. The character comparison is lowercase only.
            if ((keyEvent.getModifiers() == InputEvent.ALT_MASK) && (keyEvent.getKeyChar() == 'k'))
            {
                confirmed = true;
                ProxyAuthDialog.this.setVisible(false);
            } else
            if ((keyEvent.getModifiers() == InputEvent.ALT_MASK)    &&
                (keyEvent.getKeyChar() == 'b'))
            {
                passwordField.setText("");
                ProxyAuthDialog.this.setVisible(false);
            }
        }

        // Enter confirms the dialog.
        @Override
        public void keyPressed(KeyEvent keyEvent)
        {
            // Enter confirms whatever was entered, including empty fields. It is handled in
            // keyPressed, while the Alt shortcuts use keyTyped.
            if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
            {
                confirmed   =   true;
                ProxyAuthDialog.this.setVisible(false);
            }
        }

        @Override
        public void keyReleased(KeyEvent keyevent)
        {
        }

    }



     /**
      * One shared ActionListener for both buttons. It dispatches by comparing the event source
      * with each button, and ignores any other source.
      */
     class ButtonHandler implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent event)
        {
            Object  source  =   event.getSource();

            if (source == ProxyAuthDialog.this.okButton)
                ProxyAuthDialog.this.onOk(event);
            else
            if (source == ProxyAuthDialog.this.cancelButton)
                ProxyAuthDialog.this.onCancel(event);
        }

    }



}
