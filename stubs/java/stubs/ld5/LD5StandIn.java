/*
 * Stand-in for the LD5 light driver, which cannot be attached on the machines this runs on. It makes a
 * pseudo-terminal pair with socat (the program's end is the link, by default /tmp/ttyLD5, setting
 * "ld5.link"; the stand-in reads and writes the other end, link + ".dev") and answers the LD5 protocol
 * from its own state: what is set is read back, STORE_ALL_SETTINGS copies the live state to the flash
 * state, RESET enters a bootloader that takes a firmware image of the flash size (setting "ld5.flashSize")
 * and then reports the version read from that image. By default it reports the firmware version of this
 * build of LightCockpit (git.properties), setting "ld5.firmware" as major.minor. Every frame is logged.
 */
package stubs.ld5;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

public class LD5StandIn implements Runnable {

    private static final int HOST_START = 0xAA;
    private static final int DEVICE_START = 0xAD;
    private static final int CHUNK_SIZE = 127;
    private static final byte[] BOOTLOADER_START = {'M', 'C', 'H', 'P', 'b'};

    /** Everything the device keeps: in RAM (live) and in flash. */
    public static class State {
        public final byte[] name = new byte[20];
        // [slc][light condition - 1]: d[20] aMean state phase
        public final byte[][][] patterns = new byte[5][5][23];
        // [slc]: dimm pnp mlt aMean
        public final byte[][] slcSettings = new byte[5][4];
        // ctrl uvaEn uvaLvl uvaCh dimmPreview stbEn stbDelay
        public final byte[] generalSettings = {1, 0, 50, 1, 0, 0, 0};

        State() {
            Arrays.fill(name, (byte) 0xFF);
            System.arraycopy("LD5".getBytes(), 0, name, 0, 3);
            for (int slc = 0; slc < 5; slc++) {
                slcSettings[slc] = new byte[] {32, 1, 1, 4};
                for (int condition = 0; condition < 5; condition++) {
                    Arrays.fill(patterns[slc][condition], 0, 21, (byte) 32);
                    patterns[slc][condition][21] = (byte) (condition + 1);
                }
            }
        }

        State copy() {
            State copy = new State();
            copy.copyFrom(this);
            return copy;
        }

        void copyFrom(State other) {
            System.arraycopy(other.name, 0, name, 0, name.length);
            System.arraycopy(other.generalSettings, 0, generalSettings, 0, generalSettings.length);
            for (int slc = 0; slc < 5; slc++) {
                slcSettings[slc] = other.slcSettings[slc].clone();
                for (int condition = 0; condition < 5; condition++) {
                    patterns[slc][condition] = other.patterns[slc][condition].clone();
                }
            }
        }

        public String nameText() {
            int length = 0;
            while (length < name.length && name[length] != (byte) 0xFF) {
                length++;
            }
            return new String(name, 0, length);
        }
    }

    private final Path link;
    private final int flashSize;
    private final State live = new State();
    private final State flash = live.copy();
    private volatile int majorVersion;
    private volatile int minorVersion;
    private Process socat = null;
    private RandomAccessFile port = null;

    public LD5StandIn(Path link, int flashSize, int majorVersion, int minorVersion) {
        this.link = link;
        this.flashSize = flashSize;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public State getLiveState() {
        return live;
    }

    public State getFlashState() {
        return flash;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Makes the pseudo-terminal pair and serves the protocol on a thread of its own.
     */
    public void start() throws IOException, InterruptedException {
        Path deviceEnd = Paths.get(link + ".dev");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + deviceEnd)
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        for (int i = 0; i < 100 && !(Files.exists(link) && Files.exists(deviceEnd)); i++) {
            Thread.sleep(50);
        }
        port = new RandomAccessFile(deviceEnd.toFile(), "rw");
        Thread thread = new Thread(this, "LD5StandIn");
        thread.setDaemon(true);
        thread.start();
        log("LD5 stand-in ready on " + link + ", firmware v" + majorVersion + "." + minorVersion);
    }

    /**
     * Unplugs the device: the pseudo-terminal and its link go away.
     */
    public void stop() throws InterruptedException {
        if (socat != null) {
            socat.destroy();
            socat.waitFor();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                int start = read();
                if (start != HOST_START) {
                    continue;
                }
                int length = read();
                byte[] frame = new byte[length];
                frame[0] = (byte) start;
                frame[1] = (byte) length;
                port.readFully(frame, 2, length - 2);
                log("<- " + hex(frame));
                answer(frame);
            }
        } catch (IOException ex) {
            log("LD5 stand-in port closed: " + ex.getMessage());
        }
    }

    private void answer(byte[] frame) throws IOException {
        int command = frame[2] & 0xFF;
        synchronized (this) {
            if (command == 0x10) {
                reply(command, live.name);
            } else if (command == 0x11) {
                System.arraycopy(frame, 3, live.name, 0, 20);
                acknowledge(command);
            } else if (command == 0x12) {
                acknowledge(command);
            } else if (command >= 0x13 && command <= 0x17) {
                reply(command, live.patterns[command - 0x13][frame[3] - 1]);
            } else if (command >= 0x40 && command <= 0x44) {
                live.patterns[command - 0x40][frame[24] - 1] = Arrays.copyOfRange(frame, 3, 26);
                acknowledge(command);
            } else if (command >= 0x45 && command <= 0x49) {
                live.slcSettings[command - 0x45] = Arrays.copyOfRange(frame, 3, 7);
                acknowledge(command);
            } else if (command == 0x50) {
                flash.copyFrom(live);
                acknowledge(command);
            } else if (command == 0x51) {
                System.arraycopy(frame, 3, live.generalSettings, 0, 7);
                acknowledge(command);
            } else if (command == 0x52) {
                byte[] general = live.generalSettings;
                reply(command, new byte[] {general[0], general[1], general[2], general[3], general[5], general[6]});
            } else if (command >= 0x53 && command <= 0x57) {
                reply(command, live.slcSettings[command - 0x53]);
            } else if (command == 0x90) {
                reply(command, new byte[] {(byte) majorVersion, (byte) minorVersion});
            } else if (command == 0x91) {
                acknowledge(command);
                runBootloader();
            } else if (command == 0x92) {
                testDevice(command);
            } else {
                log("unknown command, no answer");
            }
        }
    }

    private void reply(int command, byte[] payload) throws IOException {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) DEVICE_START;
        frame[1] = (byte) frame.length;
        frame[2] = (byte) command;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        write(frame);
    }

    private void acknowledge(int command) throws IOException {
        reply(command, new byte[] {0});
    }

    // supply voltages and board temperature as measured by a healthy device, inputs idle
    private void testDevice(int command) throws IOException {
        java.nio.ByteBuffer payload = java.nio.ByteBuffer.allocate(19).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        payload.putFloat(24.0f).putFloat(24.0f).putFloat(25.0f);
        payload.put(new byte[] {0, 0, 0, 0, 0, 0, 1});
        reply(command, payload.array());
    }

    /**
     * The bootloader: echoes 0x55, answers "MCHPb" with "+" "+", asks for the image in chunks until the
     * flash is full, reports success and starts the new firmware from the flash state.
     */
    private void runBootloader() throws IOException {
        log("bootloader active, flash size " + flashSize);
        int matched = 0;
        while (matched < BOOTLOADER_START.length) {
            int data = read();
            if (data == 0x55) {
                write(new byte[] {0x55});
                matched = 0;
            } else {
                matched = data == BOOTLOADER_START[matched] ? matched + 1 : (data == 'M' ? 1 : 0);
            }
        }
        write(new byte[] {'+', '+'});
        byte[] image = new byte[flashSize];
        int received = 0;
        while (received < flashSize) {
            int chunk = Math.min(CHUNK_SIZE, flashSize - received);
            write(new byte[] {(byte) chunk, 0});
            port.readFully(image, received, chunk);
            received += chunk;
        }
        write(new byte[] {0, 0, 1, 0});
        majorVersion = image[52] & 0xFF;
        minorVersion = image[56] & 0xFF;
        live.copyFrom(flash);
        log("firmware image received, now v" + majorVersion + "." + minorVersion);
    }

    private int read() throws IOException {
        int data = port.read();
        if (data < 0) {
            throw new IOException("end of stream");
        }
        return data;
    }

    private void write(byte[] data) throws IOException {
        port.write(data);
        log("-> " + hex(data));
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }

    private static void log(String message) {
        System.out.println("[LD5] " + message);
    }

    public static void main(String[] args) throws Exception {
        Properties git = new Properties();
        try (InputStream in = LD5StandIn.class.getClassLoader().getResourceAsStream("git.properties")) {
            git.load(in);
        }
        String version = System.getProperty("ld5.firmware", git.getProperty("git.closest.tag.name"));
        LD5StandIn standIn = new LD5StandIn(Paths.get(System.getProperty("ld5.link", "/tmp/ttyLD5")),
                Integer.getInteger("ld5.flashSize", 4096),
                Character.getNumericValue(version.charAt(0)), Character.getNumericValue(version.charAt(2)));
        standIn.start();
        Thread.currentThread().join();
    }
}
