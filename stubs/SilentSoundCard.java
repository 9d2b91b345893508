// Stand-in for a sound card: a Java Sound device that plays silently in real time. Its one mixer gives out a Clip
// (WAV) and a SourceDataLine (MIDI, which the JDK's synthesizer writes to); the rest answers with nothing to say.
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentSoundCard extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent sound card", "stand-in", "plays silently", "1") {
    };
    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not this sound card's mixer");
        }
        return MIXER;
    }

    static class SilentDevice implements Line {
        public Line.Info getLineInfo() {
            return new Line.Info(getClass());
        }

        public void open() {
        }

        public void close() {
        }

        /**
         * Always reports open, even before open() or after close(); a Java Sound line reports
         * false until it is opened.
         */
        public boolean isOpen() {
            return true;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            return null;
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static final class SilentMixer extends SilentDevice implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == Clip.class || info.getLineClass() == SourceDataLine.class;
        }

        public Line getLine(Line.Info info) {
            // Ignores info and returns a new SilentLine for any request; a Java Sound mixer throws
            // IllegalArgumentException for a line it does not support.
            return new SilentLine();
        }

        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    // A Clip plays its stream's length, times its loop count plus one; a write takes as long as its bytes play.
    static final class SilentLine extends SilentDevice implements Clip, SourceDataLine {
        private final Vector listeners = new Vector();
        private AudioFormat format;
        private long frames;
        private int loops;
        private int bufferSize;
        private boolean open;
        private boolean running;
        private int runs;

        public void open(AudioInputStream stream) {
            format = stream.getFormat();
            frames = stream.getFrameLength();
            open = true;
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, 0);
        }

        public void open(AudioFormat format, byte[] data, int offset, int length) {
            // Ignores the data, so frames keeps its old value (zero on a new line) and start
            // schedules no end; a Java Sound Clip loads the bytes and stops after playing them.
            open(format, 0);
        }

        public int write(byte[] b, int off, int len) {
            // Sleeps for the whole playing time of len bytes: for example, 4410 bytes at 44100
            // frames/s with 4-byte frames take 25 ms. A Java Sound line blocks only until the
            // bytes fit in its buffer.
            long nanos = (long) (len * 1e9 / (format.getFrameSize() * format.getFrameRate()));
            try {
                Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
            } catch (InterruptedException ex) {
            }
            return len;
        }

        public void loop(int count) {
            loops = count;
            start();
        }

        public synchronized void start() {
            if (running) {
                return;
            }
            running = true;
            final int run = ++runs;
            if (frames > 0 && loops != LOOP_CONTINUOUSLY) {
                final long millis = (long) (frames * 1000L * (loops + 1) / format.getFrameRate());
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(millis);
                        } catch (InterruptedException ex) {
                        }
                        synchronized (SilentLine.this) {
                            if (runs == run) {
                                SilentLine.this.stop();
                            }
                        }
                    }
                }.start();
            }
        }

        public synchronized void stop() {
            if (!running) {
                return;
            }
            running = false;
            LineEvent event = new LineEvent(this, LineEvent.Type.STOP, 0);
            for (int i = 0; i < listeners.size(); i++) {
                ((LineListener) listeners.elementAt(i)).update(event);
            }
        }

        public void close() {
            stop();
            open = false;
        }

        public void addLineListener(LineListener listener) {
            listeners.addElement(listener);
        }

        public void removeLineListener(LineListener listener) {
            listeners.removeElement(listener);
        }

        public boolean isOpen() {
            return open;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int getFrameLength() {
            return (int) frames;
        }

        public void drain() {
        }

        public void flush() {
        }

        public int available() {
            return 0;
        }

        /**
         * Always 0, whereas a playing Clip's position advances.
         */
        public int getFramePosition() {
            return 0;
        }

        public long getLongFramePosition() {
            return 0;
        }

        public long getMicrosecondPosition() {
            return 0;
        }

        public long getMicrosecondLength() {
            return 0;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public void setFramePosition(int frames) {
        }

        public void setMicrosecondPosition(long microseconds) {
        }

        public void setLoopPoints(int start, int end) {
        }
    }
}
