/*
 * TimerView calls these on the main thread, on every tick and at expiry.
 */
package com.aldevia.qdq.utils;

public interface TimerViewDelegate {
    void timerUpdated(TimerView timerView);
    void timerFinished(TimerView timerView);
}
