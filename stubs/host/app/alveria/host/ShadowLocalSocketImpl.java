/*
 * Host stand-in: Robolectric has no native socket behind android.net.LocalSocket ("socket not
 * created"). This shadow of LocalSocketImpl serves the FILESYSTEM namespace with this JDK's
 * Unix-domain channels, so bind, LocalServerSocket(fd), accept, connect and the byte streams work
 * against real socket files, as they do on a device. A device's data folder is short, Robolectric's
 * is long: a socket path past the 107 bytes the kernel takes is reached through a short link to its
 * folder in the temp dir.
 */
package app.alveria.host;

import android.net.LocalSocketAddress;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    /** The channel behind each socket, by its descriptor, which LocalServerSocket(fd) hands on. */
    private static final Map<FileDescriptor, Channel> CHANNELS = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject private Object real;

    private FileDescriptor fd() {
        return ReflectionHelpers.getField(real, "fd");
    }

    private Channel channel() throws IOException {
        FileDescriptor fd = fd();
        Channel channel = fd == null ? null : CHANNELS.get(fd);
        if (channel == null) throw new IOException("socket not created");
        return channel;
    }

    private SocketChannel stream() throws IOException {
        Channel channel = channel();
        if (!(channel instanceof SocketChannel)) throw new IOException("socket not connected");
        return (SocketChannel) channel;
    }

    private static void checkFilesystem(LocalSocketAddress address) throws IOException {
        // Only FILESYSTEM addresses work here; Android's LocalSocket also serves the ABSTRACT and
        // RESERVED namespaces.
        if (address.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM)
            throw new IOException("only FILESYSTEM sockets are served here");
    }

    /** The path itself when short enough, else the same file through a short link to its folder. */
    private static String reachable(String path) throws IOException {
        if (path.length() < 100) return path;
        File file = new File(path);
        Path folder = file.getAbsoluteFile().getParentFile().toPath();
        Path link = Path.of(System.getProperty("java.io.tmpdir"), "alveria-" + Integer.toHexString(folder.hashCode()));
        try {
            Files.createSymbolicLink(link, folder);
        } catch (FileAlreadyExistsException e) {
            if (!Files.readSymbolicLink(link).equals(folder)) throw new IOException("socket link taken: " + link);
        }
        return link.resolve(file.getName()).toString();
    }

    @Implementation
    protected void create(int sockType) throws IOException {
        // The socket type is ignored: a socket here becomes a stream or a server by bind or
        // connect, whereas Android creates a datagram or seqpacket socket when asked.
        if (fd() == null) ReflectionHelpers.setField(real, "fd", new FileDescriptor());
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        checkFilesystem(endpoint);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(reachable(endpoint.getName())));
        CHANNELS.put(fd(), server);
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        // The backlog is ignored here, whereas Android passes it to listen.
        if (!(channel() instanceof ServerSocketChannel)) throw new IOException("socket not bound");
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        Channel server = channel();
        if (!(server instanceof ServerSocketChannel)) throw new IOException("socket not bound");
        SocketChannel client = ((ServerSocketChannel) server).accept();
        FileDescriptor fd = new FileDescriptor();
        ReflectionHelpers.setField(accepted, "fd", fd);
        CHANNELS.put(fd, client);
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        checkFilesystem(address);
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(UnixDomainSocketAddress.of(reachable(address.getName())));
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        CHANNELS.put(fd(), channel);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        SocketChannel channel = stream();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        SocketChannel channel = stream();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) channel.write(buffer);
            }
        };
    }

    @Implementation
    protected int available() {
        // Always 0 here, whereas Android reports the bytes waiting to be read.
        return 0;
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        stream().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        stream().shutdownOutput();
    }

    @Implementation
    public Object getOption(int optID) {
        // Every option reads as 0 here, and setOption drops its value, whereas Android reads and
        // sets the socket's real options.
        return 0;
    }

    @Implementation
    public void setOption(int optID, Object value) {
    }

    @Implementation
    public void close() throws IOException {
        FileDescriptor fd = fd();
        Channel channel = fd == null ? null : CHANNELS.remove(fd);
        if (channel != null) channel.close();
    }
}
