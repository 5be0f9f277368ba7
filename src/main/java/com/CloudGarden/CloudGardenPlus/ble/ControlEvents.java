/*
 * Turns the timer replies into single result strings. An implementer supplies only onResult. Each
 * timer set or clear callback, for success and for failure, forwards its fixed word to onResult,
 * and so does a light-timer read. The other events listed here have empty defaults and are dropped
 * unless the implementer overrides them.
 */
package com.CloudGarden.CloudGardenPlus.ble;

import com.CloudGarden.CloudGardenPlus.ui.sc910.control.ControlListener;

/** DeviceController's timer replies told as one result word each ("SET_LIGHT_TIMER_OK", ...). */
public class ControlEvents {

    /** A ControlListener that reports the timer replies through onResult and lets the other events pass. */
    public interface Listener extends ControlListener {
        /**
         * Receives the fixed text from whichever of the eight set/clear callbacks or the
         * light-timer read fired. An implementer that overrides one of those callbacks bypasses
         * this method.
         */
        void onResult(String result);

        default void onLightTimerCleared() { onResult("CLEAR_LIGHT_TIMER_OK"); }

        default void onLightTimerClearFailed() { onResult("CLEAR_LIGHT_TIMER_ERROR"); }

        default void onWaterTimerCleared() { onResult("CLEAR_WATER_TIMER_OK"); }

        default void onWaterTimerClearFailed() { onResult("CLEAR_WATER_TIMER_ERROR"); }

        default void onLightTimerSet() { onResult("SET_LIGHT_TIMER_OK"); }

        default void onLightTimerSetFailed() { onResult("SET_LIGHT_TIMER_ERROR"); }

        default void onWaterTimerSet() { onResult("SET_WATER_TIMER_OK"); }

        default void onWaterTimerSetFailed() { onResult("SET_WATER_TIMER_ERROR"); }

        /**
         * The timer text that was read is not passed on, and onResult only gets a fixed string. A
         * caller that needs the value must override this method.
         */
        default void onLightTimerRead(String timer) { onResult("get  lighttimer OK"); }

        default void onConnected() { }

        default void onDisconnected() { }

        default void onDeviceBoot() { }

        default void onStatusUpdated() { }

        default void onControlFailed() { }

        default void onWaterOn() { }

        default void onWaterOff() { }

        default void onLightOn() { }

        default void onLightOff() { }

        default void onLightControlFailed() { }

        default void onHeatOn() { }

        default void onHeatOnFailed() { }

        default void onHeatOff() { }

        default void onHeatOffFailed() { }

        default void onHeatRangeSet() { }

        default void onHeatRangeSetFailed() { }

        default void onHeatRangeRead() { }

        default void onHeatRangeReadFailed() { }

        default void onTimeSynced() { }

        default void onTimeSyncFailed() { }

        default void onRecordReceived(String record) { }

        default void onRecordReadFailed() { }

        default void onLightTimerReadFailed() { }

        /**
         * Unlike the light-timer read, a water-timer read makes no onResult call by default.
         */
        default void onWaterTimerRead(String timer) { }

        default void onWaterTimerReadFailed() { }
    }
}
