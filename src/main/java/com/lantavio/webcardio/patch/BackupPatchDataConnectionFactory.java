package com.lantavio.webcardio.patch;

import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.PatchConfig;

/**
 * Chooses the backup connection type from PatchConfig.isCompressionEnabled.
 */
public class BackupPatchDataConnectionFactory {

    /**
     * This method helps to return an instance of the backup connection based on the compression logic
     *
     * @param broadcastData is used to establish the socket connection
     * @return an instance of BaseBackupPatchDataConnection
     */
    public static BaseBackupPatchDataConnection createConnection(BroadcastData broadcastData) {
        // The compressed getInstance returns any existing shared instance, whatever its type.
        if (PatchConfig.isCompressionEnabled) {
            return BackupPatchDataConnectionCompressed.getInstance(broadcastData);
        }
        return BackupPatchDataConnection.getInstance(broadcastData);
    }
}
