/*
 * Reads a bundled BMP asset and turns it into a MapData grid of small codes, with rows of zeros
 * added above and below. The headers supply the pixel-data offset, width and height. Rows are then
 * read bottom-up, as BMP stores them, and each byte is translated through a fixed table and
 * written into the grid from its last row upward. The horizontal origin is set to the centre
 * column, and the vertical origin to the row of a fixed northern latitude plus the top padding.
 * Any read failure is logged and gives null.
 */
package com.dradania.casiomap;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class MapModelLoader {

    private static final String TAG = "WorldMapView";

    private static final double DEG2RAD = Math.PI / 180;

    private static final String MAP_IMG_FILE = "tz_world_per25.bmp";

    /**
     * 地図データファイルを読み込んで、MapModel データを生成する。
     * @param context コンテキスト
     * @param padding 上下に付加する Padding（ピクセル）
     * @return MapModel データ
     */
    public static MapData loadMapModelData(Context context, int padding) {
        // Each call opens and parses the asset again; nothing is cached.
        return new DefaultMapModelLoader(context).load(padding);
    }

    private interface MapModelLoaderImpl {
        MapData load(int paddintTop);
    }

    private static class DefaultMapModelLoader implements MapModelLoaderImpl {

        /** 地図データ上限の緯度（高さ計算用） */
        private static final int NORTH_LIMIT_DEG = 75;
        private static final double NORTH_LIMIT_RAD = NORTH_LIMIT_DEG * DEG2RAD;

        private final Context mContext;

        public DefaultMapModelLoader(Context context) {
            mContext = context;
        }

        /**
         * Every skip and read below depends on the exact layout of a 14-byte BMP file header
         * followed by a 40-byte info header, so changing any step shifts every later field.
         */
        @Override
        public MapData load(int paddingTop) {
            MapData result = null;
            InputStream in = null;
            try {
                in = mContext.getAssets().open(MAP_IMG_FILE);
                // BMP ヘッダーを読み取り
                in.skip(10);
                int offset = readInt32(in);
                // Skips the info-header size field to reach width and then height, both
                // little-endian 32-bit values.
                in.skip(4);
                int width = readInt32(in);
                int height = readInt32(in);

                // 分かっている北側の緯度上限に対応する Y 位置を求める
                // Mercator 投影の角度 (45 + NORTH_LIMIT_DEG / 2 度) のラジアン値
                double latitude = 1.439896632895322;
                // Applies MapModel's Mercator formula to the northern limit. Since MapModel
                // computes y = h - width/(2π)*log(tan), the limit projects to row paddingTop, the
                // first image row, and latitude 0 projects to row h.
                int h = paddingTop + (int) (width / (2 * Math.PI) * Math.log(Math.tan(latitude)));

                // ヘッダーからピクセルデータ開始位置までスキップ
                in.skip(2 + 2 + 4 + 4 + 4 + 4 + 4 + 4);
                // Skips whatever lies between the headers and the pixel data, such as a colour
                // table, using the offset read earlier.
                in.skip(offset - 14/*BitmapFileHeaderSize*/ - 40/*BitmapInfoHeaderSize*/);
                Log.d(TAG, "load bitmap");
                Log.d(TAG, "  size: " + width + " x " + height);

                // データ生成
                height = height + paddingTop * 2;
                result = new MapData(width, height);
                int pos, x, y;
                byte[] line = new byte[width];
                byte[] map = result.mMap;

                // BMP の行は下から格納されているので、下端の行から書き込む。
                // 上下の padding 領域は 0 で埋める。
                int startPos;
                int endPos;
                final int endY = height - 1 - paddingTop;
                // BMP rows are padded to a multiple of 4 bytes, so width 1001 skips 3 bytes after
                // each row and width 1000 skips none.
                final int bmpWidthAlign = (4 - (width % 4)) % 4;
                for (y = 0 ; y < height ; y++) {
                    // y counts rows in file order, bottom first, so startPos walks the grid from
                    // its last row upward; y 0 writes row height-1.
                    startPos = (height - 1 - y) * width;
                    // Padding rows read nothing from the file, so the middle rows read exactly as
                    // many rows as the image height.
                    if ((y < paddingTop) || (endY < y)) {
                        Arrays.fill(map, startPos, startPos + width, (byte) 0);
                    } else {
                        int readLen = 0;
                        // read may return fewer bytes than asked, so the loop runs until the row
                        // is full. End of stream is an error that drops the whole map.
                        while (readLen < line.length) {
                            int r = in.read(line, readLen, line.length - readLen);
                            if (r < 0) {
                                throw new IOException("unexpected end of map data");
                            }
                            readLen += r;
                        }
                        in.skip(bmpWidthAlign);
                        endPos = startPos + line.length;
                        for (x = 0 ; startPos < endPos ; startPos++, x++) {
                            map[startPos] = getMark(line[x]);
                        }
                    }
                }
                // The centre column stands for longitude 0 in MapModel's projection.
                result.mOriginX = width / 2;
                result.mOriginY = h;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "failed to load map file");
                result = null;
            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException e) { /*nop*/ }
                }
            }
            return result;
        }

        /**
         * Maps the listed byte values to codes 1 through 42 and every other byte to 0, which
         * MapModel treats as empty. Constants above 0x7f are cast to byte, so they match the
         * negative values Java bytes hold.
         */
        private static byte getMark(byte value) {
            byte result = 0;
            switch (value) {
                case (byte) 0xd0:
                    result = (byte) 1;
                    break;
                case (byte) 0xd4:
                    result = (byte) 2;
                    break;
                case (byte) 0xd8:
                    result = (byte) 3;
                    break;
                case (byte) 0xdc:
                    result = (byte) 4;
                    break;
                case (byte) 0xe0:
                    result = (byte) 5;
                    break;
                case (byte) 0xe4:
                    result = (byte) 6;
                    break;
                case (byte) 0xe8:
                    result = (byte) 7;
                    break;
                case (byte) 0xec:
                    result = (byte) 8;
                    break;
                case (byte) 0xf0:
                    result = (byte) 9;
                    break;
                case (byte) 0xf4:
                    result = (byte) 10;
                    break;
                case (byte) 0xf8:
                    result = (byte) 11;
                    break;
                case (byte) 0xfc:
                    result = (byte) 12;
                    break;
                case (byte) 0x04:
                    result = (byte) 13;
                    break;
                case (byte) 0x08:
                    result = (byte) 14;
                    break;
                case (byte) 0x0c:
                    result = (byte) 15;
                    break;
                case (byte) 0x10:
                    result = (byte) 16;
                    break;
                case (byte) 0x14:
                    result = (byte) 17;
                    break;
                case (byte) 0x18:
                    result = (byte) 18;
                    break;
                case (byte) 0x1c:
                    result = (byte) 19;
                    break;
                case (byte) 0x20:
                    result = (byte) 20;
                    break;
                case (byte) 0x24:
                    result = (byte) 21;
                    break;
                case (byte) 0x28:
                    result = (byte) 22;
                    break;
                case (byte) 0x2c:
                    result = (byte) 23;
                    break;
                case (byte) 0x30:
                    result = (byte) 24;
                    break;
                case (byte) 0x34:
                    result = (byte) 25;
                    break;
                case (byte) 0x38:
                    result = (byte) 26;
                    break;
                case (byte) 0x3c:
                    result = (byte) 27;
                    break;
                case (byte) 0xda:
                    result = (byte) 28;
                    break;
                case (byte) 0xee:
                    result = (byte) 29;
                    break;
                case (byte) 0xf2:
                    result = (byte) 30;
                    break;
                case (byte) 0x12:
                    result = (byte) 31;
                    break;
                case (byte) 0x16:
                    result = (byte) 32;
                    break;
                case (byte) 0x1a:
                    result = (byte) 33;
                    break;
                case (byte) 0x1b:
                    result = (byte) 34;
                    break;
                case (byte) 0x1e:
                    result = (byte) 35;
                    break;
                case (byte) 0x27:
                    result = (byte) 36;
                    break;
                case (byte) 0x2a:
                    result = (byte) 37;
                    break;
                case (byte) 0x2e:
                    result = (byte) 38;
                    break;
                case (byte) 0x32:
                    result = (byte) 39;
                    break;
                case (byte) 0x36:
                    result = (byte) 40;
                    break;
                case (byte) 0x37:
                    result = (byte) 41;
                    break;
                case (byte) 0x26:
                    result = (byte) 42;
                    break;
                default:
                    result = 0;
            }
            return result;
        }

        /**
         * Builds the value little-endian, least significant byte first, as BMP stores its
         * integers. Bytes 54, 4, 0, 0 give 54 + 4*256 = 1078.
         */
        private static int readInt32(InputStream in) throws IOException {
            int result = 0;
            // Fewer than four reported available bytes count as missing data and throw, which ends
            // the whole load as a failure.
            if (in.available() < 4) {
                throw new IOException("data not found");
            } else {
                byte[] data = new byte[4];
                in.read(data, 0, data.length);
                result = ((int) data[0] & 0xFF);
                result += ((int) data[1] & 0xFF) << 8;
                result += ((int) data[2] & 0xFF) << 16;
                result += ((int) data[3] & 0xFF) << 24;
            }
            return result;
        }
    }
}
