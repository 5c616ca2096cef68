package ru.galtatra.dccontrol.Utils;

import java.io.File;
import java.io.IOException;

import ru.galtatra.util.logging.Log;

/**
 * Starts an outside program.
 */
public class RunCommand {

    /**
     * @param environment "name=value" entries, or null for this process's environment
     * @param folder      the working folder, or null for this process's
     * @param wait        whether to wait for the program to end
     * @return the program, or null when it could not start
     */
    public static Process runCommand(String[] command, String[] environment, File folder, boolean wait) {
        try {
            Process process = Runtime.getRuntime().exec(command, environment, folder);
            if (wait) {
                process.waitFor();
            }
            return process;
        } catch (IOException | InterruptedException e) {
            Log.getInstance().e("Run " + String.join(" ", command), e);
            return null;
        }
    }
}
