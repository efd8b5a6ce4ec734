import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource pack read whole from the class path. The pack is a sequence of entries, each a UTF
 * name, an int length and that many bytes.
 */
public final class ResourceLoader {

    private String[] names = new String[0];
    private byte[][] datas = new byte[0][];

    /**
     * A missing or broken pack leaves the loader empty, so every lookup misses.
     */
    public ResourceLoader(final String pack, final boolean keepOpen) {
        try {
            final InputStream in = this.getClass().getResourceAsStream(pack);
            final DataInputStream dis = new DataInputStream(in);
            final int count = dis.readInt();
            this.names = new String[count];
            this.datas = new byte[count][];
            for (int i = 0; i < count; ++i) {
                this.names[i] = dis.readUTF();
                this.datas[i] = new byte[dis.readInt()];
                dis.readFully(this.datas[i]);
            }
            dis.close();
        } catch (final Exception ex) {
        }
    }

    public final int findAsset(final String name) {
        for (int i = 0; i < this.names.length; ++i) {
            if (this.names[i] != null && this.names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public final byte[] readBytes(final String name) {
        final int i = this.findAsset(name);
        return i < 0 ? null : this.datas[i];
    }

    public final Image loadImage(final String name) {
        final byte[] data = this.readBytes(name);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public final String readText(final String name) {
        try {
            return new String(this.readBytes(name), "UTF-8");
        } catch (final Exception ex) {
            return "";
        }
    }
}
