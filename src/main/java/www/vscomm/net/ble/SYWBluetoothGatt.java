/*
 * An empty Serializable type with no fields.
 */
package www.vscomm.net.ble;

import java.io.Serializable;

/**
 * The GATT state BluetoothLeClass saves and restores by Java serialization.
 */
public class SYWBluetoothGatt implements Serializable {
    /**
     * Pinned at 1 so saved streams still deserialize after the class is recompiled.
     */
    private static final long serialVersionUID = 1L;
}
