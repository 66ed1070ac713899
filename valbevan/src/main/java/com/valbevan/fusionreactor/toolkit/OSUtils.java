package com.valbevan.fusionreactor.toolkit;

import java.io.IOException;
import java.io.InputStream;

/**
 * A set of OS utilities to help with platform specific issues
 * 
 */
public class OSUtils {

    /**
     * Read once at class load; an absent property becomes "" so every platform flag is false
     * rather than throwing.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();
    private static final String OS_ARCH = System.getProperty("os.arch", "").toLowerCase();

    private static final boolean isLinux = OS_NAME.contains("linux");
    private static final boolean isSunOS = OS_NAME.contains("sunos");
    private static final boolean isWindows = OS_NAME.startsWith("win");
    private static final boolean isMacOS = OS_NAME.startsWith("mac");
    private static final boolean isAArch64 = OS_ARCH.startsWith("aarch64");
    /**
     * Apple silicon may report its architecture as "aarch64" or "arm64", so either counts; on such
     * a Mac isAArch64 can also be true.
     */
    private static final boolean isMacArm64 = isMacOS && (isAArch64 || OS_ARCH.startsWith("arm64"));
    
    /**
     * @return true if the platform it windows
     */
    public static boolean isWindows() {
        return isWindows;
    }

    /**
     * @return true if the platform is a mac
     */
    public static boolean isMac() {
        return isMacOS;
    }

    /**
     * @return true if the platform is an apple silicon mac
     */
    public static boolean isMacArm64() {
        return isMacArm64;
    }

    /**
     * This can be sun linux or sun windows etc..
     * 
     * @return true if the platform is SUN
     */
    public static boolean isSun() {
        return isSunOS;
    }

    /**
     * All flavours
     * 
     * @return true if the platform is linux
     */
    public static boolean isLinux() {
        return isLinux;
    }

    /**
     * @return true if the platform is an aarch64 system. This includes any aarch64 Linux system and possibly a MacOSX arm64 system
     */
    public static boolean isAArch64() {
        return isAArch64;
    }

    /**
     * Runs a command and returns the output.
     * 
     * @param args the command to run
     * @return the output of the command
     * @throws IOException if there was an execution error
     */
    public static String runCommand(String[] args) throws IOException {
        Runtime rt = Runtime.getRuntime();
        Process process = rt.exec(args);
        // Both streams are drained on their own threads so a child that fills its stdout or stderr
        // buffer cannot block waitFor.
        RedirectHandler err = new RedirectHandler(process.getErrorStream());
        RedirectHandler in = new RedirectHandler(process.getInputStream());
        err.start();
        in.start();
        // Closing stdin gives the child end of input so it does not wait for data that never
        // comes.
        process.getOutputStream().close();
        boolean success = false;
        int rtn = -1;
        try {
            rtn = process.waitFor();
            success = rtn == 0;
            // Joining makes sure all output is captured before toString, which throws while a
            // handler thread is still alive.
            err.join();
            in.join();
        } catch (InterruptedException ie) {
            // On interrupt the flag is restored and success stays false, so an IOException
            // follows; the toString calls may then throw if the readers are still running.
            Thread.currentThread().interrupt();
        }
        String errStr = err.toString();
        String inStr = in.toString();
        if (!success) {
            // Prefers stderr for the message and falls back to stdout, e.g. "Error:1:no such
            // file".
            if (errStr.trim().length() > 0) {
                throw new IOException("Error:" + rtn + ":" + errStr.trim());
            } else {
                throw new IOException("Error:" + rtn + ":" + inStr.trim());
            }
        }
        return inStr;
    }

    /**
     * Handle a redirect stream
     */
    private static class RedirectHandler extends Thread {
        private final InputStream in;
        private final StringBuilder str = new StringBuilder();

        /**
         * Constructor taking a stream.
         * 
         * @param in the stream
         */
        public RedirectHandler(InputStream in) {
            this.in = in;
            setName("RedirectHandler");
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * Drain the stream.
         */
        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            int i;
            try {
                while ((i = in.read(buffer)) != -1) {
                    // Bytes are decoded with the platform charset per chunk, so a multibyte
                    // character split across reads may be garbled.
                    str.append(new String(buffer, 0, i));
                }
            } catch (IOException e) {
                // Ignore.
            }
        }

        /**
         * Return the collected output from the sub process. This should only be done if the thread is not alive.
         * 
         * @return the captured output
         */
        @Override
        public String toString() {
            if (isAlive())
                throw new RuntimeException("Process is still active");
            return str.toString();
        }
    }

}
