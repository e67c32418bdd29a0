package seltato;

public interface Signer {
    boolean isReady();
    byte[] process(byte[] clearData,
                   int connectorFlags,
                   byte cardIndex,
                   int secondsSinceStartup,
                   int slotFlags,
                   InputDialog pinEntry) throws ConnectorException;
}
