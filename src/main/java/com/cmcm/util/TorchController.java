/*
 * Two-call contract for switching a torch on and off.
 */
package com.cmcm.util;

public interface TorchController {
    void turnOn();

    void turnOff();

}
