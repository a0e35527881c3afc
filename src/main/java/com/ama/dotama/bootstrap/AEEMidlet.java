/*
 * Sets up the display, then boots the machine: the canvas passes painting to Stage.paint, and the
 * loaded segments become vm.codes, indexed by segment number, before execute starts.
 */
package com.ama.dotama.bootstrap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.Stage;
import unnamed.VirtualMachine;

/**
 * Starts the game: shows the canvas, loads the code segments /code0, /code1, ... from the jar and
 * runs segment 0 from its first byte.
 */
public class AEEMidlet extends MIDlet {

    public static AEEMidlet instance;

    protected void startApp() {
        instance = this;
        Stage.canvas = new Canvas() {
            protected void paint(Graphics g) {
                Stage.paint(g);
            }
        };
        Display.getDisplay(this).setCurrent(Stage.canvas);
        VirtualMachine vm = new VirtualMachine();
        Vector segments = new Vector();
        InputStream in;
        // Loading stops at the first missing number, so segments must be numbered without gaps:
        // with /code0, /code1 and /code3, only two load.
        while ((in = getClass().getResourceAsStream("/code" + segments.size())) != null) {
            segments.addElement(read(in));
        }
        vm.codes = new byte[segments.size()][];
        segments.copyInto(vm.codes);
        vm.taskCodeId = 0;
        vm.execute(0, -1);
    }

    private static byte[] read(InputStream in) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The loop ends at end of stream, where read returns -1.
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            // A failed read stops startup rather than loading a shortened segment.
            throw new IllegalStateException("cannot read a code segment: " + e);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
