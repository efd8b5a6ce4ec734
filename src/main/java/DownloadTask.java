/*
 * Sends three game counters to a game-centre page over HTTP on a background thread and keeps the
 * response bytes in data. startDownload builds the URL from GameScreen.counters and starts the
 * thread. run calls download, which reads the body one byte at a time and reports each stage to
 * the game screen through notifyProgress. The fields url, data and progress are shared between the
 * calling thread and the download thread.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class DownloadTask extends Thread {

    public String url;
    /**
     * Holds the last whole percent that was reported, so a progress event goes out only when the
     * percent changes.
     */
    private int progress;
    /**
     * Filled by the download thread. It is set to null when a non-200 code appears while the body
     * is being read.
     */
    public byte[] data;
    /**
     * When true, the request goes to gateway with an X-Online-Host header that names centre. When
     * false, the request goes straight to centre.
     */
    public static boolean useIntranet = true;
    // the system property gamecenter (host:port) points both routes at another game centre
    static String gateway = System.getProperty("gamecenter", "10.0.0.172");
    static String centre = System.getProperty("gamecenter", "203.0.113.10:8080");

    public final void startDownload() {
        if (DownloadTask.useIntranet) {
            // The counters are read here, on the caller's thread, when the URL is built.
            this.url = new StringBuffer().append("http://").append(gateway).append("/gamecenter/night2.jsp?type=1&gameid=6&val1=").append(GameScreen.counters[0]).append("&val2=").append(GameScreen.counters[1]).append("&val3=").append(GameScreen.counters[2]).toString();
        } else {
            this.url = new StringBuffer().append("http://").append(centre).append("/gamecenter/night2.jsp?type=1&gameid=6&val1=").append(GameScreen.counters[0]).append("&val2=").append(GameScreen.counters[1]).append("&val3=").append(GameScreen.counters[2]).toString();
        }
        this.progress = 0;
        new Thread(this).start();
    }

    public final void run() {
        try {
            // An IOException raised while the finally block closes the stream or connection is
            // dropped here.
            this.download(this.url);
        } catch (final IOException ex) {
        }
    }

    private void download(final String address) throws IOException {
        HttpConnection connection = null;
        InputStream in = null;
        // Start is reported before connecting, so listeners get code 0 even when the open fails.
        notifyProgress(0, 0);
        this.progress = 0;
        try {
            (connection = (HttpConnection) Connector.open(address)).setRequestProperty("Connection", "Close");
            if (DownloadTask.useIntranet) {
                connection.setRequestProperty("X-Online-Host", centre);
            }
            in = connection.openInputStream();
            // A non-200 answer fails even when its body is empty.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            // With no Content-Length, getLength returns -1 and a 512-byte buffer is used instead.
            int length = (int) connection.getLength();
            if (length < 0) {
                length = 512;
            }
            this.data = new byte[length];
            int received = 0;
            int read;
            // If the stream ends before length bytes have arrived, the rest of data stays zero.
            while ((read = in.read()) != -1) {
                if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    in.close();
                    connection.close();
                    this.data = null;
                    notifyProgress(3, 101);
                    return;
                }
                this.data[received] = (byte) read;
                // Reading stops at length bytes, even if the stream holds more.
                if (++received >= length) {
                    break;
                }
                // With length 512, bytes 1 to 5 all give 0 percent and send nothing. The sixth
                // byte gives 1 percent and is reported.
                if (received * 100 / length == this.progress) {
                    continue;
                }
                this.progress = received * 100 / length;
                notifyProgress(2, received * 100 / length);
            }
            this.progress = 100;
            notifyProgress(2, this.progress);
            notifyProgress(1, 0);
        } catch (final Exception ex) {
            ex.printStackTrace();
            notifyProgress(3, 101);
        } finally {
            // If the open failed, in or connection is still null, so failure is reported again
            // here. Code 3 can therefore arrive more than once.
            if (in != null) {
                in.close();
            } else {
                notifyProgress(3, 101);
            }
            if (connection != null) {
                connection.close();
            } else {
                notifyProgress(3, 101);
            }
            System.gc();
        }
    }

    /**
     * Only the code reaches onDownloadStatus: 0 for start, 2 for progress, 1 for done and 3 for
     * failure. The percentage is dropped.
     */
    private static void notifyProgress(final int status, final int percent) {
        MainMidlet.screen.onDownloadStatus(status);
    }
}
