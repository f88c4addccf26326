import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, for machines that have none: a Java Sound mixer whose output line
 * takes the samples at the pace a real device would play them and discards them. Registered as a
 * service in stubs/resources; it is on the class path only for the tests and the README's start
 * without sound.
 */
public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Discards what it is given", "1") {};
    static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException();
    }

    static class SilentMixer implements Mixer {
        static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
        /**
         * The requested info is ignored and a new line is returned on each call, whereas the Mixer
         * contract throws IllegalArgumentException for lines the mixer does not support.
         */
        public Line getLine(Line.Info info) { return new SilentLine(); }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) {}
        public void unsynchronize(Line[] lines) {}
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() {}
        public void close() {}
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }

    /** Counts the frames written and sleeps for as long as they would take to play. */
    static class SilentLine implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        private int bufferSize = 4096;
        private long frames;
        private boolean open, running;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : 4096;
            open = true;
        }

        public void open(AudioFormat format) { open(format, 0); }
        public void open() { open(format, 0); }

        /**
         * The data is dropped and the call sleeps for the whole play time, so unlike a real line
         * nothing is queued ahead. For example, 4096 bytes of the default 16-bit stereo format are
         * 1024 frames, or about 23 ms at 44100 Hz.
         */
        public int write(byte[] b, int off, int len) {
            int count = len / format.getFrameSize();
            frames += count;
            try {
                Thread.sleep((long) (count * 1000L / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return len;
        }

        public void drain() {}
        public void flush() {}
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        /**
         * Always reports the whole buffer as free, where a real line reports only the space that
         * is left.
         */
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return (long) (frames * 1000000L / format.getFrameRate()); }
        public float getLevel() { return 0f; }
        public Line.Info getLineInfo() { return SilentMixer.LINE; }
        public void close() { open = false; running = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }
}
