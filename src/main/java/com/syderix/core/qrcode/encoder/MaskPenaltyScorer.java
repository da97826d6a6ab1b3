package com.syderix.core.qrcode.encoder;

import com.google.zxing.qrcode.encoder.ByteMatrix;

/**
 * Each method returns one penalty term for a candidate mask, where 1 is a dark module and 0 a
 * light one; a lower sum is better.
 */
final class MaskPenaltyScorer {
    static int getRunPenalty(ByteMatrix matrix) {
        return countRuns(matrix, true) + countRuns(matrix, false);
    }

    private static int countRuns(ByteMatrix matrix, boolean swap) {
        // With swap set, each line is a row read left to right; without it, each line is a column
        // read top to bottom.
        int rows = swap ? matrix.getHeight() : matrix.getWidth();
        int cols = swap ? matrix.getWidth() : matrix.getHeight();
        byte[][] bytes = matrix.getArray();

        int penalty = 0;
        for (int i = 0; i < rows; ++i) {
            int span = 0;
            // Starting at -1 makes the first cell of each line open a new run, unless a cell
            // itself holds -1.
            byte val = -1;
            for (int j = 0; j < cols; ++j) {
                byte p;
                if (swap) {
                    p = bytes[i][j];
                } else {
                    p = bytes[j][i];
                }
                if (p == val) {
                    ++span;
                } else {
                    // A run of n ≥ 5 equal cells costs n - 2: seven in a row add 3 + 2 = 5.
                    if (span >= 5) {
                        penalty += 3 + (span - 5);
                    }
                    span = 1;  // Include the current bit.
                    val = p;
                }
            }
            // The run that reaches the end of the line is never closed inside the loop, so it is
            // scored here.
            if (span >= 5) {
                penalty += 3 + (span - 5);
            }
        }
        return penalty;
    }

    // Returns true if the given mask pattern applies at the given position.
    static boolean isMaskBitSet(int maskPattern, int x, int y) {
        int temp;
        int intermediate;
        int val;
        // x and y must be non-negative, because Java's % keeps the dividend's sign and would shift
        // the pattern.
        switch (maskPattern) {
            case 0:
                 temp = (y + x) & 0x1;
                 intermediate = temp;
                break;
            case 1: intermediate = (y & 0x1);
                break;
            case 2: intermediate = (x % 3);
                break;
            case 3: intermediate = ((y + x) % 3);
                break;
            case 4: val = ((y / 2) + (x / 3)); intermediate = (val & 0x1);
                break;
            case 5:
                int product = (y * x);
                // This is zero only when both terms are, so the bit is set where x*y is a multiple
                // of 6.
                intermediate = ((product & 0x1) + (product % 3));
                break;
            case 6:
                int xyProduct = (y * x);
                temp = (xyProduct & 0x1) + (xyProduct % 3);
                intermediate = (temp & 0x1);
                break;
            case 7: val = ((((y * x) % 3) + ((y + x) & 0x1))); intermediate = (val & 0x1);
                 break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
        return (intermediate == 0);
    }

    /**
     * The range is [start, end), and indices outside the row count as light, so a pattern at the
     * edge still has a clear side.
     */
    private static boolean isRowClear(byte[] row, int start, int end) {
        for (int i = start; i < end; i++) {
            if (i >= 0 && i < row.length && row[i] == 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean isColumnClear(byte[][] matrix, int col, int start, int end) {
        for (int i = start; i < end; i++) {
            if (i >= 0 && i < matrix.length && matrix[i][col] == 1) {
                return false;
            }
        }
        return true;
    }

    static int getBlockPenalty(ByteMatrix matrix) {
        byte[][] bytes = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;

        // Overlapping 2x2 blocks each count: a 3x3 area of one colour holds 4 blocks and adds 12.
        for (int y = 0; y < height - 1; y++) {
            for (int x = 0; x < width - 1; x++) {
                byte val = bytes[y][x];
                if (val == bytes[y][x + 1] && val == bytes[y + 1][x] && val == bytes[y + 1][x + 1]) {
                    penalty++;
                }
            }
        }

        return penalty * 3;
    }

    // Counts 1:1:3:1:1 patterns that have four light modules on at least one side.
    static int getFinderPenalty(ByteMatrix matrix) {
        byte[][] bytes = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                byte[] row = bytes[y];
                // The bounds test comes first so && stops before reading past the row. The pattern
                // is dark, light, three dark, light, dark.
                if (x + 6 < width && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1 &&
                        (isRowClear(row, x - 4, x) || isRowClear(row, x + 7, x + 11))) {
                    penalty++;
                }
                // Vertical matches are counted apart from horizontal ones, so one spot can score
                // in both directions.
                if (y + 6 < height && bytes[y][x] == 1 && bytes[y + 1][x] == 0 && bytes[y + 2][x] == 1 && bytes[y + 3][x] == 1 && bytes[y + 4][x] == 1 && bytes[y + 5][x] == 0 && bytes[y + 6][x] == 1 &&
                        (isColumnClear(bytes, x, y - 4, y) || isColumnClear(bytes, x, y + 7, y + 11))) {
                    penalty++;
                }
            }
        }
        // Each match costs 40.
        return penalty * 40;
    }

    static int getBalancePenalty(ByteMatrix matrix) {
        byte[][] bytes = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int amount = 0;
        int penalty = 0;

        for (int y = 0; y < height; y++) {
            byte[] line = bytes[y];
            for (int x = 0; x < width; x++) {
                if (line[x] == 1) {
                    amount++;
                }
            }
        }
        // An empty matrix makes sum zero, and the division below then throws ArithmeticException.
        int sum = matrix.getHeight() * matrix.getWidth();

        // Integer division truncates before abs: 260 dark of 441 cells gives (520 - 441) * 10 /
        // 441 = 1, so the penalty is 10.
        int index = Math.abs((amount * 2 - sum) * 10 / sum);
        penalty = index * 10 ;
        return penalty;
    }
}
