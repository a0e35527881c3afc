/*
 * Sets up MicroEmulator's J2SE device inside the test JVM, once, so that lcdui Image and Graphics
 * calls in the tests work. The instance is the EmulatorContext handed both to the device and to
 * MicroEmulator's Common, and it supplies a display component without UI, an input method, a
 * device display and a font manager.
 */
package unnamed;

import java.io.InputStream;

import com.ama.dotama.bootstrap.AEEMidlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's device, set up in the tests' own JVM so that lcdui Images and Graphics work.
 */
final class Host implements EmulatorContext {

    private static boolean started;
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    /**
     * Synchronized and guarded by started, so repeated or concurrent calls set the device up only
     * once. The device is initialised before it is registered with DeviceFactory.
     */
    static synchronized void start() {
        if (!started) {
            Host context = new Host();
            J2SEDevice device = new J2SEDevice();
            device.init(context);
            DeviceFactory.setDevice(device);
            MIDletBridge.setMicroEmulator(new Common(context));
            // the current MIDlet, whose class loader the host loads images with; not started
            new AEEMidlet();
            started = true;
        }
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    /**
     * Resolved relative to this class's package unless the name starts with a slash.
     */
    public InputStream getResourceAsStream(String name) {
        return Host.class.getResourceAsStream(name);
    }

    /**
     * Refuses every platform request.
     */
    public boolean platformRequest(String url) {
        return false;
    }
}
