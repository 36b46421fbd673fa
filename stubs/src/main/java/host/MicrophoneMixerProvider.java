// Stand-in for the player's microphone: a Java Sound mixer whose one TargetDataLine plays back the WAV file named by -Dhost.microphone.
package host;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registered in META-INF/services, so {@link AudioSystem} finds it as it finds a sound card's capture device.
 * Without the property there is no microphone. The line offers 16-bit signed little-endian mono at the file's
 * own sample rate and hands out its samples in real time from {@code start()}; after the file's end it gives silence.
 */
public class MicrophoneMixerProvider extends MixerProvider {
    public static final String PROPERTY = "host.microphone";
    static final Mixer.Info INFO = new Mixer.Info("Stand-in microphone", "nexuspowers host", "The WAV file named by -D" + PROPERTY, "1") { };

    @Override public Mixer.Info[] getMixerInfo() {
        return System.getProperty(PROPERTY) == null ? new Mixer.Info[0] : new Mixer.Info[] { INFO };
    }

    @Override public Mixer getMixer(Mixer.Info info) {
        String path = System.getProperty(PROPERTY);
        if (path == null || !INFO.equals(info)) throw new IllegalArgumentException("No such mixer: " + info);
        return new Microphone(new File(path));
    }

    /** The line's format: 16-bit signed little-endian mono at the WAV file's rate. */
    static AudioFormat formatOf(File wav) {
        try {
            float rate = AudioSystem.getAudioFileFormat(wav).getFormat().getSampleRate();
            return new AudioFormat(rate, 16, 1, true, false);
        } catch (UnsupportedAudioFileException | IOException e) {
            throw new IllegalStateException("The microphone file cannot be read: " + wav, e);
        }
    }

    static class Microphone implements Mixer {
        private final File wav;
        private final DataLine.Info lineInfo;
        private boolean open;

        Microphone(File wav) {
            this.wav = wav;
            this.lineInfo = new DataLine.Info(TargetDataLine.class, formatOf(wav));
        }

        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[] { lineInfo }; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info info) { return info.matches(lineInfo); }
        @Override public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Not supported: " + info);
            return new CaptureLine(wav, lineInfo);
        }
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        /**
         * Open capture lines are not tracked, so this stays empty even while one is in use, unlike
         * a Java Sound mixer.
         */
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
        @Override public void unsynchronize(Line[] lines) { }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { open = true; }
        @Override public void close() { open = false; }
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE line events are ever sent,
         * unlike Java Sound mixers and lines.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    /** The capture line. read() blocks until the bytes asked for have been "recorded" since start(). */
    static class CaptureLine implements TargetDataLine {
        private final File wav;
        private final DataLine.Info info;
        private AudioFormat format;
        private int bufferSize;
        private InputStream samples;
        private volatile boolean running;
        private long startNanos;
        private long delivered;

        CaptureLine(File wav, DataLine.Info info) { this.wav = wav; this.info = info; this.format = info.getFormats()[0]; }

        @Override public synchronized void open(AudioFormat fmt, int size) throws LineUnavailableException {
            if (!fmt.matches(format)) throw new IllegalArgumentException("Unsupported format " + fmt);
            try {
                AudioInputStream in = AudioSystem.getAudioInputStream(wav);
                samples = new BufferedInputStream(in.getFormat().matches(format) ? in : AudioSystem.getAudioInputStream(format, in));
            } catch (UnsupportedAudioFileException | IOException e) {
                throw (LineUnavailableException) new LineUnavailableException("Cannot read " + wav).initCause(e);
            }
            bufferSize = size > 0 ? size : (int) format.getSampleRate() * 2;
        }
        @Override public void open(AudioFormat fmt) throws LineUnavailableException { open(fmt, AudioSystem.NOT_SPECIFIED); }
        @Override public void open() throws LineUnavailableException { open(format); }
        @Override public synchronized void close() {
            running = false;
            try { if (samples != null) samples.close(); } catch (IOException ignored) { }
            samples = null;
        }
        @Override public boolean isOpen() { return samples != null; }

        @Override public void start() { if (!running) { startNanos = System.nanoTime() - delivered * 1_000_000_000L / bytesPerSecond(); running = true; } }
        @Override public void stop() { running = false; }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }

        private long bytesPerSecond() { return (long) format.getSampleRate() * 2; }
        private long recorded() { return (System.nanoTime() - startNanos) * bytesPerSecond() / 1_000_000_000L; }

        @Override public int read(byte[] b, int off, int len) {
            // An odd length is rounded down to whole frames, where a Java Sound TargetDataLine
            // throws IllegalArgumentException.
            len -= len % 2;
            while (running && recorded() - delivered < len) {
                try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return 0; }
            }
            synchronized (this) {
                if (!running || samples == null) return 0;
                int n = 0;
                try {
                    for (int r; n < len && (r = samples.read(b, off + n, len - n)) > 0; ) n += r;
                } catch (IOException ignored) { }
                java.util.Arrays.fill(b, off + n, off + len, (byte) 0);
                delivered += len;
                return len;
            }
        }

        @Override public int available() { return running ? (int) Math.min(bufferSize, recorded() - delivered) : 0; }
        @Override public void drain() { }
        /**
         * Unlike Java Sound, flush discards nothing: bytes recorded since start but not yet read
         * are still owed to the next read.
         */
        @Override public void flush() { }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return bufferSize; }
        @Override public int getFramePosition() { return (int) (delivered / 2); }
        @Override public long getLongFramePosition() { return delivered / 2; }
        @Override public long getMicrosecondPosition() { return delivered * 1_000_000L / bytesPerSecond(); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return info; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}
