/*
 * Host stand-in (not app code): the reading side of a device's media player. It connects to the
 * http:// data source that a binder hands its player (the binder's local relay socket), reads the
 * HTTP reply header and then the audio bytes. Used by the MediaPlayer and FFmpeg stand-ins.
 */
package stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class StreamSource {
	private final Socket socket;
	private final InputStream in;
	public final String header;

	public StreamSource(String dataSource) throws IOException {
		this(dataSource, new Socket());
	}

	/** Opens on an unconnected socket of the caller's, which another thread may close to abort the open. */
	public StreamSource(String dataSource, Socket socket) throws IOException {
		URI uri = URI.create(dataSource);
		this.socket = socket;
		socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort()));
		OutputStream out = socket.getOutputStream();
		out.write(("GET " + (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()) + " HTTP/1.0\r\nHost: "
				+ uri.getHost() + "\r\n\r\n").getBytes("ISO-8859-1"));
		out.flush();
		in = socket.getInputStream();
		StringBuilder sb = new StringBuilder();
		int c;
		while (!sb.toString().endsWith("\r\n\r\n")) {
			if ((c = in.read()) == -1)
				throw new IOException("stream closed in header");
			sb.append((char) c);
		}
		header = sb.toString();
	}

	/** Reads up to len audio bytes; -1 at the end of the stream or once closed. */
	public int read(byte[] buffer, int off, int len) {
		try {
			return in.read(buffer, off, len);
		} catch (IOException e) {
			return -1;
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
