package seltato;

/**
 * TLS alert messages: one byte level (1 warning, 2 fatal) and one byte description.
 */
class Alert {

    /**
     * Builds an alert message.
     * @param description the alert description, e.g. 0 close_notify or 20 bad_record_mac
     * @param level 1 for a warning, 2 for a fatal alert
     * @return the two bytes of the alert message
     */
    public static byte[] create(int description, int level) {
        return new byte[] { (byte)level, (byte)description };
    }

    /**
     * Reads a received alert message. A fatal alert ends the connection.
     * @param alert the two bytes of the alert message
     * @return the alert description of a warning alert (0 for close_notify)
     * @throws TlsException if the alert is fatal or malformed
     */
    public static int parseDescription(byte[] alert) throws TlsException {
        if (alert.length != 2) {
            throw new TlsException(50, "Received a TLS alert of " + alert.length + " bytes.");
        }
        int description = alert[1] & 0xFF;
        if (2 == alert[0]) {
            throw new TlsException(description, "Received the fatal TLS alert " + description + ".");
        }
        if (0 != description) {
            Logger.logWarning("Received the TLS warning alert " + description + ".");
        }
        return description;
    }
}
