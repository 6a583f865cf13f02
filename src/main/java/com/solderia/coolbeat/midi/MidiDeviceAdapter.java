/*
 * Receives callbacks from the d_2 base class and turns a few of them into MidiEventListener calls.
 * The single-argument b_2 overrides a and b forward a port opening and closing, the five-argument
 * c and d forward note off and note on, and the four-argument c forwards a control index. Every
 * other override ignores its input. The listener starts null and the forwarding overrides call it
 * without a check, so setListener has to run before those callbacks arrive.
 */
package com.solderia.coolbeat.midi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.support.annotation.NonNull;

import ca.b_2;
import ca.c_2;
import cc.d_2;

public class MidiDeviceAdapter extends d_2 {
    /**
     * Receives only the fields each forwarding override passes on: onNoteOn drops cable and
     * channel, onNoteOff also drops velocity, and onControlChange gets the control index but no
     * value.
     */
    public interface MidiEventListener {
        void onPortOpen(b_2 port);
        void onPortClose(b_2 port);
        void onNoteOn(b_2 port, int key, int velocity);
        void onNoteOff(b_2 port, int key);
        void onControlChange(b_2 port, int index);
    }

    private MidiEventListener listener;

    /**
     * The context goes straight to the d_2 constructor; the listener is set separately.
     */
    public MidiDeviceAdapter(@NonNull Context context) {
        super(context);
    }

    public void setListener(MidiEventListener l) {
        listener = l;
    }

    // override SDK functions

    @Override
    @Deprecated
    public void a(@NonNull UsbDevice usbDevice) {
        // do nothing
    }

    @Override
    public void a(@NonNull c_2 outputDevice) {
        // do nothing
    }

    @Override
    public void a(@NonNull b_2 midiPort) {
        // Forwards only the port; the a and b overloads that also take a cable do nothing.
        listener.onPortOpen(midiPort);
    }

    @Override
    public void a(@NonNull b_2 midiPort, int cable) {

    }

    @Override
    public void a(@NonNull b_2 midiPort, int cable, int b1) {

    }

    @Override
    public void a(@NonNull b_2 midiPort, int cable, int b1, int b2) {

    }

    @Override
    public void a(@NonNull b_2 midiPort, int cable, int b1, int b2, int b3) {

    }


    @Override
    public void b(@NonNull b_2 midiPort) {
        listener.onPortClose(midiPort);
    }

    @Override
    public void b(@NonNull b_2 midiPort, int cable) {

    }

    @Override
    public void b(@NonNull b_2 midiPort, int cable, int b1) {

    }

    @Override
    public void b(@NonNull b_2 midiPort, int cable, int b1, int b2) {

    }

    @Override
    public void b(@NonNull b_2 midiPort, int cable, int b1, int b2, int b3) {

    }

    @Override
    public void c(@NonNull b_2 midiPort, int cable, int channel, int note, int velocity) {
        // Velocity and channel are discarded; only the port and note number reach onNoteOff.
        listener.onNoteOff(midiPort, note);
    }

    @Override
    public void d(@NonNull b_2 midiPort, int cable, int channel, int note, int velocity) {
        listener.onNoteOn(midiPort, note, velocity);
    }

    @Override
    public void e(@NonNull b_2 midiPort, int cable, int channel, int b1, int b2) {

    }

    @Override
    public void f(@NonNull b_2 midiPort, int cable, int channel, int b1, int b2) {

    }

    @Override
    public void g(@NonNull b_2 midiPort, int cable) {

    }

    @Override
    public void c(@NonNull b_2 midiPort, int cable) {

    }

    @Override
    public void d(@NonNull b_2 midiPort, int cable) {

    }

    @Override
    public void e(@NonNull b_2 midiPort, int cable) {

    }

    @Override
    public void f(@NonNull b_2 midiPort, int cable) {

    }

    @Override
    public void c(@NonNull b_2 midiPort, int cable, int b1) {

    }

    @Override
    public void d(@NonNull b_2 midiPort, int cable, int b1) {

    }

    @Override
    public void c(@NonNull b_2 midiPort, int cable, int channel, int control) {
        // Passes the control index only; this override receives no value argument.
        listener.onControlChange(midiPort, control);
    }

    @Override
    public void a(@NonNull b_2 midiPort, int cable, byte[] bytes) {

    }

    @Override
    public void b(@NonNull b_2 midiPort, int cable, byte[] bytes) {

    }

    /**
     * Deprecated function. Do not use it at yours.
     *
     * @param usbDevice usb midi device object.
     * @see d_2#b(UsbDevice)
     */
    @Override
    @Deprecated
    public void b(@NonNull UsbDevice usbDevice) {
        // do nothing
    }

    @Override
    public void b(@NonNull c_2 outputDevice) {
        // do nothing
    }

}
