/*
 * Stand-in for the map and traffic tile renderers (see MapsStandIn): blank placeholder map tiles, and traffic
 * tiles marking the stand-in's incidents that fall in the tile. Web Mercator, 256-pixel tiles.
 */
package standin.maps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Tiles {

    static final int SIZE = 256;
    private static final int LAND = 0xFFEDE9E0;
    private static final int GRID = 0xFFD6D1C4;
    private static final int[] TRAFFIC_COLOURS = {0xFFF5C400, 0xFFF59000, 0xFFE8430F, 0xFFC8102E, 0xFF8E0A1F};

    private static byte[] sMapTile;

    private Tiles() {
    }

    /**
     * Every zoom, x and y gets the same cached blank tile, plain land colour with a one-pixel grid
     * line along its top and left edges, where a real map tile service renders the map content of
     * that tile.
     */
    static synchronized byte[] mapTile() {
        if (sMapTile == null) {
            final int[] pixels = new int[SIZE * SIZE];
            for (int i = 0; i < pixels.length; i++) {
                final int x = i % SIZE;
                final int y = i / SIZE;
                pixels[i] = x == 0 || y == 0 ? GRID : LAND;
            }
            sMapTile = png(pixels);
        }
        return sMapTile;
    }

    /** transparent, with a disc over each incident in the tile; its radius grows with the incident's length */
    static byte[] trafficTile(final int z, final int x, final int y) {
        // The discs come only from the fixed Incidents.ALL list, not from live traffic, so a tile
        // with none of those eight incidents in reach is fully transparent.
        final int[] pixels = new int[SIZE * SIZE];
        for (final Incidents.Incident incident : Incidents.ALL) {
            final double px = pixelX(incident.lon, z) - (double) x * SIZE;
            final double py = pixelY(incident.lat, z) - (double) y * SIZE;
            final double radius = Math.max(5, Math.min(24, incident.length / metersPerPixel(incident.lat, z) / 2));
            if (px < -radius || py < -radius || px > SIZE + radius || py > SIZE + radius) {
                continue;
            }
            final int colour = TRAFFIC_COLOURS[Math.max(0, Math.min(TRAFFIC_COLOURS.length - 1, incident.type))];
            for (int row = (int) Math.max(0, py - radius); row < Math.min(SIZE, py + radius); row++) {
                for (int col = (int) Math.max(0, px - radius); col < Math.min(SIZE, px + radius); col++) {
                    if ((col - px) * (col - px) + (row - py) * (row - py) <= radius * radius) {
                        pixels[row * SIZE + col] = colour;
                    }
                }
            }
        }
        return png(pixels);
    }

    static double pixelX(final double lon, final int zoom) {
        return (lon + 180) / 360 * SIZE * (double) (1L << zoom);
    }

    static double pixelY(final double lat, final int zoom) {
        final double rad = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * SIZE * (double) (1L << zoom);
    }

    static double metersPerPixel(final double lat, final int zoom) {
        return 156543.03392804062 * Math.cos(Math.toRadians(lat)) / (1L << zoom);
    }

    /** an RGBA PNG of SIZE x SIZE ARGB pixels */
    private static byte[] png(final int[] argb) {
        final byte[] raw = new byte[SIZE * (1 + SIZE * 4)];
        int at = 0;
        for (int row = 0; row < SIZE; row++) {
            raw[at++] = 0; // filter: none
            for (int col = 0; col < SIZE; col++) {
                final int p = argb[row * SIZE + col];
                raw[at++] = (byte) (p >> 16);
                raw[at++] = (byte) (p >> 8);
                raw[at++] = (byte) p;
                raw[at++] = (byte) (p >>> 24);
            }
        }
        final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        final ByteArrayOutputStream idat = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(SIZE).putInt(SIZE)
                    .put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void chunk(final ByteArrayOutputStream out, final String type, final byte[] data)
            throws IOException {
        final byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        final CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
