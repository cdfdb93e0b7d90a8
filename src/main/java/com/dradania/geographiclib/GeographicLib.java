package com.dradania.geographiclib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 測地計算
 */
public final class GeographicLib {

    private GeographicLib() {
    }

    /**
     * ジオイド高を求める
     *
     * <pre>
     * The grid file is text. Its first six numbers are the south, north, west and east bounds
     * and the latitude and longitude spacing, in degrees. The heights (m) follow row by row from
     * north to south, each row from west to east, with both bounds included. Longitudes are
     * taken modulo 360 from the west bound, so a grid from 0 to 360 covers the globe.
     * The height is interpolated bilinearly between the four surrounding grid points.
     * </pre>
     *
     * @param aGridFile  ジオイド格子ファイル
     * @param aLatitude  緯度 (degree)
     * @param aLongitude 経度 (degree)
     * @return ジオイド高 (m)。ファイルが読めない・範囲外の場合は Double.NaN
     */
    public static double getGeoidHeight(File aGridFile, double aLatitude, double aLongitude) {
        final double[] grid;
        try {
            grid = readNumbers(aGridFile);
        } catch (IOException e) {
            return Double.NaN;
        }
        if (grid.length < 6) {
            return Double.NaN;
        }
        final double south = grid[0];
        final double north = grid[1];
        final double west = grid[2];
        final double east = grid[3];
        final double dLat = grid[4];
        final double dLon = grid[5];
        final int rows = (int) Math.round((north - south) / dLat) + 1;
        final int columns = (int) Math.round((east - west) / dLon) + 1;
        if (rows < 2 || columns < 2 || grid.length < 6 + rows * columns
                || aLatitude < south || aLatitude > north || Double.isNaN(aLongitude)) {
            return Double.NaN;
        }

        double longitude = (aLongitude - west) % 360.0;
        if (longitude < 0) {
            longitude += 360.0;
        }
        if (longitude > east - west) {
            return Double.NaN;
        }

        // Row 0 is the north bound.
        final double y = (north - aLatitude) / dLat;
        final double x = longitude / dLon;
        final int row = Math.min((int) Math.floor(y), rows - 2);
        final int column = Math.min((int) Math.floor(x), columns - 2);
        final double fy = y - row;
        final double fx = x - column;

        final double h00 = grid[6 + row * columns + column];
        final double h01 = grid[6 + row * columns + column + 1];
        final double h10 = grid[6 + (row + 1) * columns + column];
        final double h11 = grid[6 + (row + 1) * columns + column + 1];
        return (h00 * (1 - fx) + h01 * fx) * (1 - fy) + (h10 * (1 - fx) + h11 * fx) * fy;
    }

    private static double[] readNumbers(File aFile) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(aFile), StandardCharsets.US_ASCII))) {
            final StreamTokenizer tokenizer = new StreamTokenizer(reader);
            double[] numbers = new double[256];
            int count = 0;
            while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
                if (tokenizer.ttype != StreamTokenizer.TT_NUMBER) {
                    throw new IOException("Not a number: " + tokenizer.sval);
                }
                if (count == numbers.length) {
                    numbers = Arrays.copyOf(numbers, count * 2);
                }
                numbers[count++] = tokenizer.nval;
            }
            return Arrays.copyOf(numbers, count);
        }
    }
}
