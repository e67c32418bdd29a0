/*
 * Builds a signing unit for a card that is reached through a connector. The superclass is set up
 * first with all the shared options. A ConnectorCardReader is then created from the connector's
 * CardInfo and passed to onCardInserted with the card filter, as though a card had just been
 * inserted. A failure in either step is logged and rethrown as an OcspException whose first
 * argument is false.
 */
package seltato;

import java.beans.PropertyVetoException;
import java.sql.Connection;

public class ConnectorCardUnit extends SoftCertSignUnit {
  protected ConnectorCardUnit(TerminalCapabilities ability, 
                              CardInfo connector,
                              String userName, int mode, 
                              String deviceName, 
                              KeyStoreProvider dispenser, 
                              boolean always, int retries, 
                              int pinRetries, boolean secure, 
                              boolean idFile, 
                              AttributeCertParser cfgReader, 
                              boolean unitTest,
                              boolean mutex, boolean strict, 
                              boolean noPin,
                              String pindex, CardOptions options, 
                              AbstractSignUnitFactory factory, 
                              CardFilter filter,
                              CardSlotHandler slotHandler, 
                              SignEventListener[] sel, 
                              SignatureSink stamper, 
                              CertSource certSource) 
                                throws OcspException {
    super(ability, userName, mode, deviceName, dispenser, always, retries, 
        pinRetries, secure, idFile, cfgReader, unitTest, mutex, strict, 
        noPin, pindex, options, factory, filter, slotHandler, sel, stamper, certSource);
    ConnectorCardReader cardReader;
    try {
      // A reader that cannot be set up ends construction, and the SecException's localized message
      // is carried into the OcspException.
      cardReader = new ConnectorCardReader(connector);
    } catch(SecException se) {
      Logger.logThrowable(se);
      throw new OcspException(false, "Could not initialize a card reader connected to the connector: " + se.getLocalizedMessage());
    }
    try {
      // No database Connection is supplied here; the cast gives null the Connection type for
      // overload resolution.
      onCardInserted(cardReader, filter, (Connection) null);
    } catch(PropertyVetoException pve) {
      Logger.logError("Listener vetoed at smartcard at connector: " + pve.getMessage());
      Logger.logThrowable(pve);
      throw new OcspException(false, pve.getMessage());
    }
  }
}
