/*
 * Offers one mixer, built with java.lang.reflect.Proxy, whose only line is a SourceDataLine that
 * accepts audio and discards it. The line's write sleeps for as long as the bytes would take to
 * play at the open format and then reports all of them written, so whatever feeds it is paced at
 * real-time speed. Most other calls return fixed answers: open, running and active are true,
 * controls are absent, and unlisted methods get zero for long, int and float results and null
 * otherwise.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

// Stand-in for a sound device, for the tests only (this machine has none): a mixer whose output line takes the audio in real time and drops it,
// so that Java's MIDI synthesizer opens and MicroEmulator's players run.
public class NullMixerProvider extends MixerProvider {
	/**
	 * Empty anonymous subclass, since Mixer.Info's constructor is protected.
	 */
	static final Mixer.Info INFO = new Mixer.Info("Null", "tests", "drops the audio", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		// Held in a one-element array so the proxy's lambda can replace it when the line is
		// opened; the default is 44.1 kHz, 16-bit, stereo, signed, little-endian.
		AudioFormat[] format = { new AudioFormat(44100, 16, 2, true, false) };
		Line.Info lineInfo = new DataLine.Info(SourceDataLine.class, format[0]);
		Object line = Proxy.newProxyInstance(SourceDataLine.class.getClassLoader(), new Class[] { SourceDataLine.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "open":
				// open(format) and open(format, size) pass the format first; open() with no
				// arguments keeps the default.
				format[0] = args != null && args[0] instanceof AudioFormat ? (AudioFormat)args[0] : format[0];
				return null;
			case "write":
				// Sleep in ms is bytes × 1000 / (frame size × frame rate): at the default 4-byte
				// frames, 17640 bytes give 17640000 / 176400 = 100 ms.
				Thread.sleep((long)((Integer)args[2] * 1000 / (format[0].getFrameSize() * format[0].getFrameRate())));
				return args[2];
			case "getFormat":
				return format[0];
			case "getBufferSize":
			case "available":
				// 17640 bytes, 0.1 s of audio at the default format.
				return 4410 * 4;
			case "getLineInfo":
				return lineInfo;
			case "getControls":
				return new Control[0];
			case "getControl":
				throw new IllegalArgumentException("no controls");
			case "isOpen":
			case "isRunning":
			case "isActive":
				return true;
			case "isControlSupported":
				return false;
			default:
				return method.getReturnType() == long.class ? 0L : method.getReturnType() == int.class ? 0 : method.getReturnType() == float.class ? 0f : null;
			}
		});
		return (Mixer)Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] { Mixer.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getMixerInfo":
				return INFO;
			case "isLineSupported":
				// Only SourceDataLine is reported as supported; getLine hands back the one line
				// whatever is asked.
				return ((Line.Info)args[0]).getLineClass() == SourceDataLine.class;
			case "getLine":
				return line;
			case "getSourceLineInfo":
				// args is null for the no-argument getSourceLineInfo(), which lists the line too.
				return args == null || ((Line.Info)args[0]).getLineClass() == SourceDataLine.class ? new Line.Info[] { lineInfo } : new Line.Info[0];
			case "getTargetLineInfo":
			case "getSourceLines":
			case "getTargetLines":
				// getSourceLines and getTargetLines return Line[], getTargetLineInfo returns
				// Line.Info[], each empty.
				return method.getReturnType() == Line[].class ? new Line[0] : new Line.Info[0];
			case "getMaxLines":
				// -1 is AudioSystem.NOT_SPECIFIED, meaning no limit on lines.
				return -1;
			case "isOpen":
				return true;
			case "isControlSupported":
			case "isSynchronizationSupported":
				return false;
			case "getLineInfo":
				return new Line.Info(Mixer.class);
			case "getControls":
				return new Control[0];
			default:
				return null;
			}
		});
	}
}
