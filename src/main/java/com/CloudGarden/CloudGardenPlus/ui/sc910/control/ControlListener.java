package com.CloudGarden.CloudGardenPlus.ui.sc910.control;

/** What DeviceController reports of an SC910 grower: the link, its status and the replies to each command. */
public interface ControlListener {
    void onConnected();

    void onDisconnected();

    /** The device runs its boot (update) firmware and takes no commands. */
    void onDeviceBoot();

    /** A status reply (1C) has refreshed the controller's status fields. */
    void onStatusUpdated();

    /** The device is locked, or refused a water command. */
    void onControlFailed();

    void onWaterOn();

    void onWaterOff();

    void onLightOn();

    void onLightOff();

    void onLightControlFailed();

    void onHeatOn();

    void onHeatOnFailed();

    void onHeatOff();

    void onHeatOffFailed();

    void onHeatRangeSet();

    void onHeatRangeSetFailed();

    void onHeatRangeRead();

    void onHeatRangeReadFailed();

    void onTimeSynced();

    void onTimeSyncFailed();

    /** A history record, as the 40 hex digits of the decrypted reply. */
    void onRecordReceived(String record);

    void onRecordReadFailed();

    void onLightTimerSet();

    void onLightTimerSetFailed();

    /** The light timer, as 32 hex digits (16 bytes). */
    void onLightTimerRead(String timer);

    void onLightTimerReadFailed();

    void onLightTimerCleared();

    void onLightTimerClearFailed();

    void onWaterTimerSet();

    void onWaterTimerSetFailed();

    /** The water timer, as 32 hex digits (16 bytes). */
    void onWaterTimerRead(String timer);

    void onWaterTimerReadFailed();

    void onWaterTimerCleared();

    void onWaterTimerClearFailed();
}
