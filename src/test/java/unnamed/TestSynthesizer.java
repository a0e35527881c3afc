package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * A stand-in sound device for the tests: a MIDI synthesizer that takes every message and plays
 * nothing, since this machine has no sound device. The tests make it the default synthesizer and
 * receiver, so the host's MIDI players run.
 */
public class TestSynthesizer extends MidiDeviceProvider implements InvocationHandler {

    /**
     * Its constructor is protected, hence the empty subclass.
     */
    static final MidiDevice.Info INFO = new MidiDevice.Info("Test synthesizer", "tests", "plays nothing", "1") {
    };
    private static final Synthesizer DEVICE = (Synthesizer) Proxy.newProxyInstance(
            TestSynthesizer.class.getClassLoader(), new Class[] {Synthesizer.class}, new TestSynthesizer());
    private boolean open;

    static void install() {
        // MidiSystem splits the value at "#" into provider class and device name.
        String name = TestSynthesizer.class.getName() + "#" + INFO.getName();
        System.setProperty("javax.sound.midi.Synthesizer", name);
        System.setProperty("javax.sound.midi.Receiver", name);
    }

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        // Any info gives the same device.
        return DEVICE;
    }

    /**
     * The device's methods: open and close set its state, and the rest answer empty values.
     */
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        Class<?> type = method.getReturnType();
        if (name.equals("equals")) {
            // Identity equality; the branches below would give false and 0.
            return proxy == args[0];
        } else if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
        } else if (name.equals("open") || name.equals("close")) {
            open = name.equals("open");
        } else if (type == boolean.class) {
            // Only isOpen reflects state; other boolean methods answer false.
            return name.equals("isOpen") && open;
        } else if (type == int.class || type == long.class) {
            // Primitive returns need the exact box: null throws, and Integer for long fails the
            // cast.
            return type == int.class ? (Object) 0 : (Object) 0L;
        } else if (type == MidiDevice.Info.class) {
            return INFO;
        } else if (type == String.class) {
            return INFO.getName();
        } else if (type == Receiver.class) {
            // Each receiver has its own handler and open state; send, being void, does nothing.
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Receiver.class},
                    new TestSynthesizer());
        } else if (type == List.class) {
            return Collections.emptyList();
        } else if (type.isArray()) {
            return Array.newInstance(type.getComponentType(), 0);
        }
        return null;
    }
}
