/*
 * Reads entries from a folder on the class path by joining the pack name and the entry name with
 * no separator, so one of them must carry the slash. readBytes serves loadImage and readText, and
 * each call opens and closes its own stream.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource pack: the folder of that name on the class path, whose files are its entries.
 */
public final class ResourceLoader {

    private final String pack;

    public ResourceLoader(final String pack, final boolean keepOpen) {
        this.pack = pack;
    }

    /**
     * 0 when the pack holds the entry, -1 when it does not.
     */
    public final int findAsset(final String name) {
        // getResourceAsStream gives null for a missing entry, so close throws and the catch
        // answers -1.
        final InputStream in = this.getClass().getResourceAsStream(this.pack + name);
        try {
            in.close();
            return 0;
        } catch (final Exception ex) {
            return -1;
        }
    }

    /**
     * A missing entry gives null.
     */
    public final byte[] readBytes(final String name) {
        try {
            final InputStream in = this.getClass().getResourceAsStream(this.pack + name);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            // Reads to the end of the stream in 1 KB chunks; a missing entry throws on the null
            // stream and gives null.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (final Exception ex) {
            return null;
        }
    }

    public final Image loadImage(final String name) {
        final byte[] data = this.readBytes(name);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public final String readText(final String name) {
        try {
            // A missing entry passes null bytes to new String, which throws, so the result is the
            // empty string.
            return new String(this.readBytes(name), "UTF-8");
        } catch (final Exception ex) {
            return "";
        }
    }
}
