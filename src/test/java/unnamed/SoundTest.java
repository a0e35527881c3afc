/*
 * Exercises the tune natives against the host's sound system: making tunes from byte arrays,
 * prefetching, starting, pausing, resuming, stopping and looping them, handling data the host
 * cannot play, and slicing, joining, tones and volume. The MIDI and WAV data are built in memory
 * with javax.sound, and the host and test synthesizer are set up once before every test. Results
 * come back as numbers in registers, and sleeps give playback time to run out between exec calls.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Code.exec;
import static unnamed.Code.imm;
import static unnamed.Code.machine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {

    @BeforeClass
    public static void soundDevice() {
        Host.start();
        TestSynthesizer.install();
    }

    /**
     * A MIDI file of one note lasting ticks 96ths of a second.
     */
    static byte[] midi(int ticks) throws Exception {
        // At 48 ticks per quarter note and the default 120 beats per minute, a quarter lasts half
        // a second, so a tick is 1/96 s: midi(960) lasts ten seconds and midi(4) about 42 ms.
        Sequence sequence = new Sequence(Sequence.PPQ, 48);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), ticks));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Type 0 means a single-track file, matching the one track created above.
        MidiSystem.write(sequence, 0, file);
        return file.toByteArray();
    }

    /**
     * A machine with natives in r1..r3, ints in r4..r11, arrays in r12..r14 (the tunes' bytes in
     * r13 and r14), a native in r15 and an array in r16.
     */
    static VirtualMachine machineWith(byte[]... tunes) {
        VirtualMachine vm = machine(48, 48, 48, 1, 1, 1, 1, 1, 1, 1, 1, 64, 64, 64, 48, 64);
        byte type = NativeBridge.arrayType((byte) 4, (byte) 0, (byte) 1);
        for (int i = 0; i < tunes.length; i++) {
            // Tunes fill r13 and r14 in the order given, as raw byte arrays of the same type
            // PlatformTest uses for bytes.
            vm.registers[13 + i] = vm.heap.newArray(type, tunes[i]);
        }
        return vm;
    }

    @Test
    public void aTuneStartsPausesResumesAndStops() throws Exception {
        VirtualMachine vm = machineWith(midi(960), midi(4));
        exec(vm, imm(4, 0), imm(11, 1), 80, 1, 7, 2, 13, 4, 80, 2, 7, 2, 14, 4,
                86, 23, 11, 1, 11, 5, 86, 23, 9, 1, 6, // prefetch, state
                86, 23, 2, 1, 7, 86, 23, 5, 86, 23, 9, 1, 8, 86, 23, 8, 86, 23, 9, 1, 9, // start, pause, resume
                86, 23, 1, 86, 23, 9, 1, 10, // stop
                imm(4, -1), 86, 23, 4, 2, 4, 86, 23, 2, 2, 11); // the short tune for ever
        int[] r = vm.registers;
        // Traced in order: prefetch and the state after it give 300, start gives 400, pause brings
        // the state back to 300, resume to 400, stop leaves 0, and the short tune started with
        // count -1 gives 400.
        assertArrayEquals(new int[] {300, 300, 400, 300, 400, 0, 400}, java.util.Arrays.copyOfRange(r, 5, 12));
        // Half a second is far longer than the short tune's 42 ms, so a state of 400 afterwards
        // shows the loop keeps it going.
        Thread.sleep(500);
        exec(vm, 86, 23, 9, 2, 5, imm(6, 0), imm(7, 1), imm(8, 100),
                86, 23, 1, 86, 23, 3, 2, 7, 8, 6, 86, 23, 9, 2, 6); // stopped, then played once
        assertEquals(400, r[5]);
        assertEquals(400, r[6]);
        // After another half second the single play from the second exec has ended, so its state
        // reads 0.
        Thread.sleep(500);
        exec(vm, 86, 23, 9, 2, 7);
        assertEquals(0, r[7]);
    }

    /**
     * A WAV file of 200 silent 16-bit samples at 8 kHz, mono.
     */
    static byte[] wav() throws Exception {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioInputStream samples = new AudioInputStream(new ByteArrayInputStream(new byte[400]), format, 200);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        AudioSystem.write(samples, AudioFileFormat.Type.WAVE, file);
        return file.toByteArray();
    }

    @Test
    public void aTuneTheHostCannotPlaySaysSo() throws Exception {
        VirtualMachine vm = machineWith(new byte[] {1, 2, 3}, wav());
        exec(vm, imm(4, 2), imm(11, 1), 80, 1, 7, 2, 13, 4, 80, 2, 7, 2, 14, 11,
                86, 23, 2, 1, 5, 86, 23, 9, 1, 6, 86, 23, 8, 86, 23, 5, // an MP3 it cannot read
                86, 23, 11, 2, 11, 7, 86, 23, 2, 2, 8); // a WAV with no line to play it on
        // The start result, the state, the prefetch and the start of the WAV all come back 0, and
        // the pause and resume calls in between return without throwing.
        assertArrayEquals(new int[] {0, 0, 0, 0}, java.util.Arrays.copyOfRange(vm.registers, 5, 9));
    }

    @Test
    public void slicesJoinsTonesAndTheVolume() {
        VirtualMachine vm = machineWith(new byte[] {1, 2, 3}, new byte[] {4, 5});
        int[] r = vm.registers;
        // Each entry in r16 picks a tune from the two-element tune array built in r12 (0 is r1, 1
        // is r2), so {1, 0, 1} joins {4, 5}, {1, 2, 3} and {4, 5}.
        r[16] = vm.heap.newArray(NativeBridge.arrayType((byte) 1, (byte) 0, (byte) 1), new int[] {1, 0, 1});
        int tunes = NativeBridge.arrayType((byte) 48, (byte) 7, (byte) 1);
        exec(vm, imm(4, 0), imm(5, 2), imm(6, 40), imm(7, 0), imm(8, 1), imm(9, 60), imm(11, 70),
                80, 1, 7, 2, 13, 4, 80, 2, 7, 2, 14, 4, 86, 23, 6, 1, 5, 3, // r3 = the first 2 bytes of r1
                51, 12, tunes, 5, 54, 12, 7, 1, 54, 12, 8, 2, 86, 23, 10, 12, 16, 15, // r15 = r2 r1 r2
                86, 23, 7, 9, 6, 6, 86, 23, 12, 6, 83, 10, 23, 1, 84, 23, 1, 11);
        assertArrayEquals(new byte[] {1, 2}, ((Tune) vm.references[r[3]]).data);
        assertArrayEquals(new byte[] {4, 5, 1, 2, 3, 4, 5}, ((Tune) vm.references[r[15]]).data);
        // The 40 passed to the volume call in r6 is read back through the static, and the static
        // write of r11 = 70 reaches Player.volume.
        assertEquals(40, r[10]);
        assertEquals(70, Player.volume);
    }
}
