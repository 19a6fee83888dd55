package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.utils.Constants;

public interface LivePatchInteractor {

    /**
     * Extends CallBack, so every implementer must also handle onError. Besides events, the
     * receiver supplies the patch serial number, address, name and connection state on request.
     */
    interface ResponseCallback extends CallBack {

        String getSerialNumber();

        String getPatchAddress();

        String getPatchName();

        boolean isConnected();

        boolean isLiveModeActive();

        void onPatchStateChanged(Constants.PatchState state, long timeStamp);

        void onPacketReceived(PacketData packetData);

        void onPacketTimeout(Constants.PacketType packetType, long timeStamp);

        /**
         * isResentPacket separates a resent packet from its first delivery. The boolean result
         * reports back whether the packet was handled.
         */
        boolean handlePacket(Constants.PacketType packetType, PacketData packetData, boolean isResentPacket);

        void updateCheckTime();

        long getSleepDuration();

        void setPatchAddress(String address);

        void updateRemainingTime();
    }

    interface CallBack {

        void onError(String errorMessage);
    }
}
