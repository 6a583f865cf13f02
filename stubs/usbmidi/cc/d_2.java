package cc;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import ca.b_2;
import ca.c_2;

/**
 * Stand-in for the USB MIDI driver's base class (a device driver, not rebuilt). open() and close()
 * only track whether the driver is listening; no device is ever attached here, so the event
 * callbacks below, which subclasses override, are called only by whoever feeds events in.
 */
public class d_2 {
    protected final Context context;
    protected boolean opened;

    public d_2(Context context) {
        this.context = context;
    }

    public void open() {
        opened = true;
    }

    public void close() {
        opened = false;
    }

    public void a(UsbDevice usbDevice) {
    }

    public void b(UsbDevice usbDevice) {
    }

    public void a(c_2 deviceInfo) {
    }

    public void b(c_2 deviceInfo) {
    }

    public void a(b_2 port) {
    }

    public void b(b_2 port) {
    }

    public void a(b_2 port, int cable) {
    }

    public void a(b_2 port, int cable, int b1) {
    }

    public void a(b_2 port, int cable, int b1, int b2) {
    }

    public void a(b_2 port, int cable, int b1, int b2, int b3) {
    }

    public void b(b_2 port, int cable) {
    }

    public void b(b_2 port, int cable, int b1) {
    }

    public void b(b_2 port, int cable, int b1, int b2) {
    }

    public void b(b_2 port, int cable, int b1, int b2, int b3) {
    }

    public void c(b_2 port, int cable, int channel, int note, int velocity) {
    }

    public void d(b_2 port, int cable, int channel, int note, int velocity) {
    }

    public void e(b_2 port, int cable, int channel, int b1, int b2) {
    }

    public void f(b_2 port, int cable, int channel, int b1, int b2) {
    }

    public void c(b_2 port, int cable, int channel, int control) {
    }

    public void c(b_2 port, int cable) {
    }

    public void d(b_2 port, int cable) {
    }

    public void e(b_2 port, int cable) {
    }

    public void f(b_2 port, int cable) {
    }

    public void g(b_2 port, int cable) {
    }

    public void c(b_2 port, int cable, int b1) {
    }

    public void d(b_2 port, int cable, int b1) {
    }

    public void a(b_2 port, int cable, byte[] data) {
    }

    public void b(b_2 port, int cable, byte[] data) {
    }
}
