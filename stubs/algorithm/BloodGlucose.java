// Stand-in for the sensor maker's CGM algorithm library (package algorithm): one computed reading.
package algorithm;

public class BloodGlucose {
    private final double bg;
    private final double bgo;

    BloodGlucose(double bg, double bgo) {
        this.bg = bg;
        this.bgo = bgo;
    }

    /**
     * Calibrated glucose, mmol/L.
     */
    public double getBG() {
        return bg;
    }

    /**
     * Raw estimate from the current alone, mmol/L.
     */
    public double getBGO() {
        return bgo;
    }
}
