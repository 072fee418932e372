/*
 * Stand-in for the VideoKit library (ffmpeg built into the app as a native library), which
 * can't be had here. It hands the same ffmpeg arguments to the machine's ffmpeg (Debian's,
 * installed by .ci/run) and waits for it.
 */
package processing.ffmpeg.videokit;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class VideoKit {

    /** Runs ffmpeg with args (args[0] is the program name) and returns its exit code. */
    public int process(String[] args) {
        String[] command = Arrays.copyOf(args, args.length);
        command[0] = "ffmpeg";
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "videokit.log"))
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .start();
            return process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
