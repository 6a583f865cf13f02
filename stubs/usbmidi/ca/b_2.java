package ca;

/**
 * Stand-in for the USB MIDI driver's input port type (the driver is a device and is not
 * rebuilt). The app passes it around only as the port that sent an event.
 */
public class b_2 {
}
