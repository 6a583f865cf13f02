package ca;

/**
 * Stand-in for the USB MIDI driver's output device type (the driver is a device and is not
 * rebuilt).
 */
public class c_2 {
}
