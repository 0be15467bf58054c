/*
 * Host stand-in: under Robolectric, Os.symlink, Os.readlink and Os.kill silently do nothing. This
 * shadow of libcore.io.Linux, on top of Robolectric's own, makes them act on this machine's files
 * and processes, as they do on a device.
 */
package app.alveria.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxLinks extends ShadowLinux {

    @Implementation
    public void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            // Every IOException, such as a missing folder, becomes EEXIST here, whereas Linux
            // reports the matching errno, such as ENOENT.
            throw new ErrnoException("symlink", OsConstants.EEXIST);
        }
    }

    @Implementation
    public String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (IOException | UnsupportedOperationException e) {
            throw new ErrnoException("readlink", OsConstants.EINVAL);
        }
    }

    @Implementation
    public void kill(int pid, int signal) throws ErrnoException {
        try {
            int status = new ProcessBuilder("kill", "-s", Integer.toString(signal), Integer.toString(pid))
                    .redirectErrorStream(true).start().waitFor();
            if (status != 0) throw new ErrnoException("kill", OsConstants.ESRCH);
        } catch (IOException e) {
            throw new ErrnoException("kill", OsConstants.EPERM);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ErrnoException("kill", OsConstants.EINTR);
        }
    }
}
