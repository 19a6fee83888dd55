package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.utils.Constants;

public interface LivePatchInteractor {

    /**
     * Extends CallBack, so every implementer must also handle onError. Besides events, the
     * receiver supplies the last disconnected packet time and the restart mode, SSID and password on request.
     */
    interface ResponseCallback extends CallBack {

        String getLastDisconnectedPacketTime();

        String getRestartSSID();

        String getRestartPassword();

        boolean isRestartModeEnabled();

        boolean isLongSleepEnabled();

        void onPatchStateChanged(Constants.PatchState state, long timeStamp);

        void onSessionStart(PacketData packetData);

        void onLastPacketWithoutLoss(Constants.PacketType packetType, long timeStamp);

        /**
         * isResentPacket separates a resent packet from its first delivery. The boolean result
         * reports back whether the packet was handled.
         */
        boolean handlePacket(Constants.PacketType packetType, PacketData packetData, boolean isResentPacket);

        void updateCheckTime();

        long getSleepDuration();

        void setLastDisconnectedPacketTime(String packetTime);

        void updateRemainingTime();
    }

    interface CallBack {

        void onError(String errorMessage);
    }
}
