package com.qualcomm.qti.cne.hwinterface;

/**
 * NativeConnector creator
 */
public class ConnectorFactory {
    /**
     * Creates a new NativeConnector ojbect. The object may not be ready to
     * use until a following call to {@link NativeConnector#start()}
     *
     * @return a new instance of the NativeConnector
     */
    public static NativeConnector create() {
        // Each call builds a separate connector; no instance is cached or shared between callers.
        return new NativeHalConnector();
    }
}
