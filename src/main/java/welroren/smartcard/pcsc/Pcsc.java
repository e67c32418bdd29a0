package welroren.smartcard.pcsc;

import java.io.IOException;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * PC/SC access: the system's readers and the cards in them, served by the Java runtime's
 * PC/SC binding (javax.smartcardio).
 */
public class Pcsc {
    private final TerminalFactory factory = TerminalFactory.getDefault();

    /**
     * @return the names of the attached readers.
     * @throws IOException if PC/SC is not available.
     */
    public String[] listReaders() throws IOException {
        try {
            List<CardTerminal> terminals = factory.terminals().list();
            String[] names = new String[terminals.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = terminals.get(i).getName();
            }
            return names;
        } catch (CardException e) {
            throw new IOException("PC/SC reader list not available: " + e.getMessage(), e);
        }
    }

    /**
     * @param reader name of the reader.
     * @return true if a card is in the reader.
     */
    public boolean isCardPresent(String reader) throws IOException {
        try {
            return terminal(reader).isCardPresent();
        } catch (CardException e) {
            throw new IOException("PC/SC status of " + reader + ": " + e.getMessage(), e);
        }
    }

    /**
     * Connects to the card in a reader with any protocol.
     * @param reader name of the reader.
     * @return the card.
     */
    public Card connect(String reader) throws IOException {
        try {
            return terminal(reader).connect("*");
        } catch (CardException e) {
            throw new IOException("PC/SC connect to " + reader + ": " + e.getMessage(), e);
        }
    }

    /**
     * Sends a command APDU to the card.
     * @return the response APDU, status word included.
     */
    public byte[] transmit(Card card, byte[] apdu) throws IOException {
        try {
            return card.getBasicChannel().transmit(new CommandAPDU(apdu)).getBytes();
        } catch (CardException e) {
            throw new IOException("PC/SC transmit: " + e.getMessage(), e);
        }
    }

    /** Disconnects from the card, resetting it. */
    public void disconnect(Card card) throws IOException {
        try {
            card.disconnect(true);
        } catch (CardException e) {
            throw new IOException("PC/SC disconnect: " + e.getMessage(), e);
        }
    }

    private CardTerminal terminal(String reader) throws IOException {
        CardTerminal t = factory.terminals().getTerminal(reader);
        if (null == t) {
            throw new IOException("PC/SC reader " + reader + " not found.");
        }
        return t;
    }
}
