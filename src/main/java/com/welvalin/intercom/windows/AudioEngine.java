/*
 * Captures microphone audio and plays mixed speaker audio through Java Sound, converting between
 * whatever format each device accepts and fixed 20 ms blocks of 960 mono 16-bit samples. start
 * opens both lines, then runs two daemon threads. record reads the input, downmixes and resamples
 * it, applies micDB and hands each block to the capture callback. play pulls blocks from the
 * shared PcmMixer at volumeDB, resamples them to the output format and writes them. The active
 * flag links both threads to close(): a read or write failure is reported through the failure
 * callback only while active is still set.
 */
package com.welvalin.intercom.windows;

import com.welvalin.intercom.OpusCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

final class AudioEngine implements AutoCloseable {
    record Device(String id, String label) { @Override public String toString() { return label; } }

    /**
     * Builds the choices for a device picker: first an entry with an empty id meaning the system
     * default, then each mixer that offers capture lines (input) or playback lines (output).
     */
    static List<Device> devices(boolean input) {
        var result = new ArrayList<Device>(); result.add(new Device("", "Padrão do Windows"));
        for (var info : AudioSystem.getMixerInfo()) {
            var m = AudioSystem.getMixer(info);
            if ((input ? m.getTargetLineInfo() : m.getSourceLineInfo()).length > 0) result.add(new Device(id(info), info.getName()));
        }
        return result;
    }
    /**
     * Identifies a mixer by its name and vendor joined with "|"; find matches against this same
     * string, so the two must change together.
     */
    private static String id(Mixer.Info info) { return info.getName() + "|" + info.getVendor(); }
    /**
     * An empty id gives null, which Java Sound treats as the default mixer; an id that is no
     * longer present raises an error.
     */
    private static Mixer.Info find(String name) throws Exception {
        if (name.isEmpty()) return null;
        for (var info : AudioSystem.getMixerInfo()) if (id(info).equals(name)) return info;
        throw new Exception("Dispositivo de áudio indisponível. Escolha outro em Configurações.");
    }

    private TargetDataLine input; private SourceDataLine output; private Thread reader; private Thread player; private volatile boolean active;
    /**
     * Gains in decibels; record reads micDB and play reads volumeDB once per block, so a change
     * applies from the next 20 ms.
     */
    volatile double micDB; volatile double volumeDB;
    final PcmMixer mixer = new PcmMixer();
    private final Consumer<byte[]> capture; private final Consumer<String> failure;
    AudioEngine(Consumer<byte[]> capture, Consumer<String> failure) { this.capture = capture; this.failure = failure; }

    void start(String inputID, String outputID) throws Exception {
        // Any failure, including an unknown device, closes whatever was already opened and is
        // rethrown wrapped in a user-facing message.
        try {
            var inputInfo = find(inputID); var outputInfo = find(outputID); Exception last = null;
            // Tries 48, 44.1 and then 24 kHz, mono before stereo, and keeps the first format that
            // opens; the buffer holds 100 ms, e.g. 48 kHz mono gives 4800 × 1 × 2 = 9600 bytes.
            for (int rate : new int[]{48_000, 44_100, 24_000}) {
                for (int channels : new int[]{1, 2}) try {
                    var format = new AudioFormat(rate, 16, channels, true, false); input = AudioSystem.getTargetDataLine(format, inputInfo); input.open(format, rate / 10 * channels * 2); last = null; break;
                } catch (Exception e) { last = e; if (input != null) input.close(); input = null; }
                // The break above leaves only the channel loop, so this check is what ends the
                // rate loop.
                if (input != null) break;
            }
            if (input == null) throw last == null ? new Exception("No input format") : last;
            for (int rate : new int[]{48_000, 44_100, 24_000}) {
                // Output prefers stereo and a 50 ms buffer, e.g. 48 kHz stereo gives 2400 × 2 × 2
                // = 9600 bytes.
                for (int channels : new int[]{2, 1}) try {
                    var format = new AudioFormat(rate, 16, channels, true, false); output = AudioSystem.getSourceDataLine(format, outputInfo); output.open(format, rate / 20 * channels * 2); last = null; break;
                } catch (Exception e) { last = e; if (output != null) output.close(); output = null; }
                if (output != null) break;
            }
            if (output == null) throw last == null ? new Exception("No output format") : last;
            // active must be true before the threads start, or their loops would exit at once.
            active = true; input.start(); output.start();
            reader = new Thread(this::record, "fttv-microphone"); reader.setDaemon(true); reader.start();
            player = new Thread(this::play, "fttv-speakers"); player.setDaemon(true); player.start();
        } catch (Exception e) { close(); throw new Exception("Não foi possível abrir o áudio. Confira as permissões de microfone e os dispositivos selecionados.", e); }
    }

    private void record() {
        try {
            // frames is 20 ms of input, e.g. 882 at 44.1 kHz; reads build up in raw through offset
            // until a whole block is filled.
            int channels = input.getFormat().getChannels(); int frames = (int) input.getFormat().getSampleRate() / 50;
            byte[] raw = new byte[frames * channels * 2]; int offset = 0;
            while (active) {
                // A non-positive read while active counts as device loss; after close() it simply
                // ends the thread.
                int n = input.read(raw, offset, raw.length - offset); if (n <= 0) { if (active) throw new Exception(); return; }
                if ((offset += n) < raw.length) continue; offset = 0; var packet = new byte[OpusCodec.PCM_BYTES];
                // Converts decibels to a factor, e.g. micDB 6 gives about 2.0.
                double gain = Math.pow(10, micDB / 20);
                // Downmix and resample each 20 ms block to 960 mono samples.
                for (int i = 0; i < 960; i++) {
                    // Output sample i averages input frames a to b−1 across all channels. At 48
                    // kHz that is exactly frame i. At 44.1 kHz (882 frames), i=0 and i=1 both give
                    // a=0, b=1, so slower rates repeat frames rather than average them.
                    int a = i * frames / 960, b = Math.max(a + 1, (i + 1) * frames / 960); double value = 0; int count = 0;
                    for (int frame = a; frame < Math.min(b, frames); frame++) for (int c = 0; c < channels; c++) { int x = (frame * channels + c) * 2; value += (short) ((raw[x] & 255) | (raw[x + 1] << 8)); count++; }
                    int clipped = PcmMixer.clip(value / Math.max(1, count) * gain); packet[i * 2] = (byte) clipped; packet[i * 2 + 1] = (byte) (clipped >> 8);
                }
                capture.accept(packet);
            }
        } catch (Exception e) { if (active) failure.accept("Microfone interrompido. Reconecte o áudio nas configurações."); }
    }
    private void play() {
        try {
            int channels = output.getFormat().getChannels(); int frames = (int) output.getFormat().getSampleRate() / 50;
            while (active) {
                // next returns a 960-sample block that is silent when nothing is ready, and write
                // blocks while the line's buffer is full, which paces this loop.
                byte[] mono = mixer.next(volumeDB); byte[] stereo = new byte[frames * channels * 2];
                for (int i = 0; i < frames; i++) {
                    // Linear interpolation from 960 samples to frames, e.g. at 44.1 kHz, i=1 reads
                    // source 1.088 and blends samples 1 and 2 with weight 0.088; b stops at 959
                    // for the last sample.
                    double source = i * 960.0 / frames; int a = (int) source, b = Math.min(959, a + 1);
                    int sa = (short) ((mono[a * 2] & 255) | (mono[a * 2 + 1] << 8)), sb = (short) ((mono[b * 2] & 255) | (mono[b * 2 + 1] << 8));
                    int value = PcmMixer.clip(sa + (sb - sa) * (source - a));
                    for (int c = 0; c < channels; c++) { int x = (i * channels + c) * 2; stereo[x] = (byte) value; stereo[x + 1] = (byte) (value >> 8); }
                }
                // Partial writes continue from offset; checking active lets close() end the loop
                // mid-block.
                for (int offset = 0; active && offset < stereo.length;) { int n = output.write(stereo, offset, stereo.length - offset); if (n <= 0) throw new Exception(); offset += n; }
            }
        } catch (Exception e) { if (active) failure.accept("Saída de áudio interrompida. Reconecte o áudio nas configurações."); }
    }
    @Override public void close() {
        // active is cleared first so exceptions the threads hit on the closing lines are not
        // reported as failures; the threads are not joined.
        active = false;
        if (input != null) { input.stop(); input.flush(); input.close(); }
        if (output != null) { output.stop(); output.flush(); output.close(); }
        // Drops every source's queued audio, so a later start begins empty.
        mixer.clear();
    }
}
